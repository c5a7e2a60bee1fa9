/*
 * Resolves theme attributes either from a context's theme or from the manifest theme of one of
 * this app's activities, and derives readable colours from a background colour. The Intent
 * overload of getAttributeResourceId uses the static appContext, which is set only by
 * resolveIntent. resolveIntent must therefore run before that overload is called.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups: attribute values of a theme and the control colours that suit a toolbar theme.
 */
public class ThemeUtils {
    /**
     * Application context of the last resolveIntent call, through which
     * getAttributeResourceId(Intent, int) reads the target activity's theme.
     */
    private static Context appContext;

    /**
     * An intent for the named activity class of this app.
     */
    public static Intent resolveIntent(Context context, String className) {
        appContext = context.getApplicationContext();
        return new Intent().setClassName(context, className);
    }

    /**
     * The resource id the context's theme gives the attribute, or 0 if it gives none.
     */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references, so resourceId is the final resource and not
        // another attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The resource id the theme of the intent's activity (made by resolveIntent) gives the
     * attribute, or 0.
     */
    public static int getAttributeResourceId(Intent intent, int attr) {
        try {
            // getThemeResource gives the activity's own theme, or the application theme when the
            // activity sets none.
            int theme = appContext.getPackageManager().getActivityInfo(intent.getComponent(), 0).getThemeResource();
            return getAttributeResourceId(new ContextThemeWrapper(appContext, theme), attr);
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest gives 0, the same result as an attribute the
            // theme does not define.
            return 0;
        }
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The success result is ignored. For an undefined attribute, value.data keeps the 0 of a
        // new TypedValue, which is transparent black.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * The background colour (colorPrimary) of the given toolbar theme laid over the context's theme.
     */
    public static int getThemePrimaryColor(Context context, int themeResId) {
        return getAttributeColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * Black or white, whichever reads better on the background.
     */
    public static int getForegroundColor(int background) {
        // Uses a luminance cut at 0.5: white (1.0) gets black text, and pure blue (about 0.07)
        // gets white text.
        return ColorUtils.calculateLuminance(background) > 0.5 ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * The colour halfway between the background and the given colour: still readable on the
     * background, but less prominent.
     */
    public static int getContrastColor(int background, int color) {
        // Mixes each channel equally, so a black background with white gives a mid grey.
        return ColorUtils.blendARGB(background, color, 0.5f);
    }
}
