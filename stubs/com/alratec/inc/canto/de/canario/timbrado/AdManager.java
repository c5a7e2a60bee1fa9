package com.alratec.inc.canto.de.canario.timbrado;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad network here, so no banner is loaded and the ad
 * layout stays empty.
 */
public class AdManager {
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void resumeAds() {
    }
}
