package com.callevio.khotablharamayinaqwa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad network, whose SDK cannot be had here: it shows no ad and leaves the ad container empty.
 */
public class AdManager {
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
