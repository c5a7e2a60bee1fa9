package com.alratec.inc.canto.de.canario.timbrado;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Only the decode format is changed, and the builder is otherwise left as passed in.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer full-color ARGB_8888 bitmaps when decoding images
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
