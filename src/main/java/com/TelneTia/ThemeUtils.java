package com.TelneTia;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public class ThemeUtils {

    /**
     * The resource id that a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour a theme attribute gives, or -1 when the theme does not set it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return -1;
        if (value.resourceId != 0) return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        return value.data;
    }

    public static Context getThemedContext(Context context, int theme) {
        return theme == 0 ? context : new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * The theme's accent colour, or primaryColor where the theme has none.
     */
    public static int getAccentColor(Context context, int primaryColor) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.colorAccent, value, true)
            ? resolveColor(context, R.attr.colorAccent) : primaryColor;
    }
}
