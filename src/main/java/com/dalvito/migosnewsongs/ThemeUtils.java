/*
 * Reads colours and resource ids from a context's theme, each through a single-attribute lookup
 * that falls back to a given value when the theme leaves the attribute unset.
 */
package com.dalvito.migosnewsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the context's theme gives attr, or -1 when the theme has none.
     */
    public static int getThemeColor(Context context, int attr) {
        return getThemeColor(context, attr, -1);
    }

    private static int getThemeColor(Context context, int attr, int fallback) {
        // One attribute, so the colour is at index 0; recycle in finally returns the TypedArray
        // even if getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    /**
     * The resource (such as a style) the theme's attr refers to, or 0 when it has none.
     */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows an attribute that points to another attribute until a resource is
        // reached; an unresolved attr gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // The given theme applies to views inflated through the returned wrapper; the context
        // passed in keeps its own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's colour for controls in their normal state, or -1 when it has none.
     */
    public static int getControlColor(Context context) {
        return getThemeColor(context, R.attr.colorControlNormal);
    }

    /**
     * The theme's accent colour, or fallback when it has none.
     */
    public static int getAccentColor(Context context, int fallback) {
        return getThemeColor(context, R.attr.colorAccent, fallback);
    }
}
