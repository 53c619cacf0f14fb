package com.raltemex.ceramahustadzpopuleroffline;

import android.content.Context;

/**
 * Display settings for grid layouts, read from resources.
 */
public final class DisplayUtils
{
	private DisplayUtils()
	{
	}
	
	public static boolean isColumnLayoutEnabled(Context context)
	{
		// The value comes from resources, so it can differ by configuration qualifiers.
		return context.getResources().getBoolean(R.bool.column_layout_enabled);
	}
	
	/**
	 * @return The preferred width of the whole grid, in pixels
	 */
	public static int getPreferredGridWidth(Context context)
	{
		// The size is converted to whole pixels, and a nonzero size gives at least 1.
		return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
	}
}
