/*
 * Checks that the column grid layout manager derives its span count from the RecyclerView's width,
 * whether it is set before or after the view's first layout. It also checks that the count stays
 * the same when both views are detached and reattached. The main looper is idled for a second
 * after each change so layout passes run.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void spanCountFitsPreferredColumnWidthAndStays() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView laidOutFirst = new RecyclerView(activity);
        RecyclerView attachedFirst = new RecyclerView(activity);
        ColumnGridLayoutManager afterLayout = new ColumnGridLayoutManager(activity, 2);
        ColumnGridLayoutManager beforeLayout = new ColumnGridLayoutManager(activity, 2);

        // Both views are 1100 px wide. One gets its manager before the first layout pass, the
        // other only after it.
        root.addView(laidOutFirst, new FrameLayout.LayoutParams(1100, 100));
        attachedFirst.setLayoutManager(beforeLayout);
        root.addView(attachedFirst, new FrameLayout.LayoutParams(1100, 100));
        layout();
        laidOutFirst.setLayoutManager(afterLayout);
        layout();

        // 600 px preferred over 2 columns is 300 per column: 4 columns of 275 px are closest
        assertEquals(4, afterLayout.getSpanCount());
        assertEquals(4, beforeLayout.getSpanCount());

        root.removeView(laidOutFirst);
        root.removeView(attachedFirst);
        // Views are reattached with the parent's default layout params, and the counts must not
        // change.
        root.addView(laidOutFirst);
        root.addView(attachedFirst);
        layout();
        assertEquals(4, afterLayout.getSpanCount());
        assertEquals(4, beforeLayout.getSpanCount());
    }
}
