/*
 * Static helpers that read the app label's string resource id from ApplicationInfo and turn such
 * an id into text.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.Context;

final class AppNameHelper {
    private AppNameHelper() {
    }

    /**
     * The string id of the app's name, as the manifest gives it.
     */
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
