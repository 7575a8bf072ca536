package com.fenrevan.bestsongmomoland2018;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {
    /** The theme resource an attribute of the context's theme points at, or 0. */
    public static int getThemeResourceId(Context context, int attribute) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attribute, value, false) ? value.data : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The color of the theme's controls in their normal state. */
    public static int getControlColor(Context context) {
        return getColorAttribute(context, android.R.attr.textColorPrimary);
    }

    /** The active color at half its opacity. */
    public static int getInactiveControlColor(Context context, int activeColor) {
        return Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /** A color attribute of the theme, or 0 when the theme has none. */
    public static int getColorAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attribute, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }
}
