/*
 * A Glide module that sets the preferred bitmap decode format to ARGB_8888 when Glide is built,
 * and registers no extra components.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer full-color ARGB_8888 bitmaps when decoding images
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
