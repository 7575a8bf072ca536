package com.fenrevan.bestsongmomoland2018;

import android.content.Context;

public class ColorHelper {
    /** The theme's primary color. */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.getColorAttribute(context, android.R.attr.colorPrimary);
    }

    /** What the app is called, for texts that name it; the theme color does not change it. */
    public static String getDisplayText(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
