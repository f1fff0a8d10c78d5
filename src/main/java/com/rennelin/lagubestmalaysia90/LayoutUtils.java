/*
 * Reads two grid layout values from the app's resources.
 */
package com.rennelin.lagubestmalaysia90;

import android.content.Context;

/**
 * Layout settings of the app's screens, from its resources.
 */
public final class LayoutUtils {
    /**
     * No instances are made; only the static methods are used.
     */
    private LayoutUtils() {}

    // Whether grids fit their column count to their width.
    public static boolean adjustsColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adjusts_columns);
    }

    // The width, in pixels, that a grid's base column count fills.
    public static int getBaseGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.base_grid_width);
    }
}
