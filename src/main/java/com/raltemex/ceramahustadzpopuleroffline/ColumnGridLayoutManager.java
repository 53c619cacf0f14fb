package com.raltemex.ceramahustadzpopuleroffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager implementation that provides a <code>spanCount</code> property
 * that is calculated based on a preferred column width and the recycler view's
 * width.
 */
@SuppressWarnings("unused")
public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<>(view);
		
		// The span count asked for in setSpanCount() is kept as the smallest column count to try,
		// and the computed count is passed to super only.
		super.setSpanCount(calculateSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler rv)
	{
		super.onDetachedFromWindow(view, rv);
		this.recyclerViewRef = new WeakReference<>(null);
	}

	protected final int calculateSpanCount(int spanCount)
	{
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null)
		{
			return spanCount;
		}

		// A width of 0 means no layout has happened yet; the current span count is returned for
		// now and the listener computes the real one after layout.
		if (recyclerView.getWidth() == 0)
		{
			// Not laid out yet: recalculate once the layout is known
			recyclerView.getViewTreeObserver()
				.addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
		}
		else
		{
			Context context = recyclerView.getContext();
			
			if (DisplayUtils.isColumnLayoutEnabled(context))
			{
				// Search up to nine column counts, starting at spanCount, for the one whose
				// column width is closest to the preferred column width
				
				final int viewWidth = recyclerView.getWidth();
				// Example: preferred width 600 with spanCount 2 gives a target of 300; on an
				// 1100-wide view, 4 columns of 275 are chosen over 2 columns of 550 and 3 columns
				// of 366, the first being 25 away against 66.
				final int bestColumnWidth = DisplayUtils.getPreferredGridWidth(context) / spanCount;
				
				int prevColumnWidthDiff = Integer.MAX_VALUE;
				int columnWidth, columnWidthDiff,
					bestSpanCount = spanCount, smallestColumnWidthDiff = Integer.MAX_VALUE;
				
				for (int i = 0; i < 9; ++i)
				{
					columnWidth = viewWidth / (spanCount + i);
					columnWidthDiff = Math.abs(columnWidth - bestColumnWidth);
					
					if (columnWidthDiff < smallestColumnWidthDiff)
					{
						bestSpanCount = spanCount + i;
						smallestColumnWidthDiff = columnWidthDiff;
					}
					else if (columnWidthDiff > prevColumnWidthDiff)
					{
						// The difference is growing again, so no better column count will follow
						break;
					}
					
					prevColumnWidthDiff = columnWidthDiff;
				}

				return bestSpanCount;
			}
		}

		return spanCount;
	}

	protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		public SpanLayoutListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			// The listener removes itself before recalculating, so it runs only once per
			// registration and setSpanCount() does not keep triggering layouts.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
		}
	}
}
