/*
 * Starts an activity named by its class name, using the intent that ThemeUtils.resolveIntent
 * builds for it.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.Activity;

/**
 * Starts activities by class name.
 */
public class ActivityLauncher {
    public static void start(Activity activity, String className) {
        activity.startActivity(ThemeUtils.resolveIntent(activity, className));
    }
}
