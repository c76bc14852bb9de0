package com.callevio.khotablharamayinaqwa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme for the screens' toolbar and controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    public static int getResourceAttribute(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    // The colour of active controls and text: the theme's primary text colour.
    public static int getPrimaryColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    // The active colour faded by the theme's disabled alpha.
    public static int deriveInactiveColor(Context themed, int activeColor) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return (Math.round(Color.alpha(activeColor) * alpha) << 24) | (activeColor & 0xFFFFFF);
    }
}
