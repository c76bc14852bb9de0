package com.callevio.khotablharamayinaqwa;

import android.content.Context;

/**
 * The title a screen falls back to when it has nothing better to name, such as in share text: the app's label.
 */
public final class DefaultTitles {
    private DefaultTitles() {
    }

    public static int getDefaultTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getDefaultTitle(Context context, int id) {
        return id > 0
                ? context.getString(id)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
