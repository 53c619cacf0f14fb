/*
 * A test helper that registers with the local broadcast manager when it is constructed and keeps
 * every matching intent in arrival order. Tests read the intents back with last and must
 * unregister the log themselves.
 */
package com.raltemex.ceramahustadzpopuleroffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions, in the order they arrive.
 */
class BroadcastLog extends BroadcastReceiver {
    final List<Intent> intents = new ArrayList<>();

    BroadcastLog(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With the default category listed, intents that carry it, or carry no category at all,
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /** The last broadcast of the action, or null. */
    Intent last(String action) {
        // Scans from the end, so the newest matching broadcast wins.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (intents.get(i).getAction().equals(action)) {
                return intents.get(i);
            }
        }
        return null;
    }
}
