/*
 * Binds a tile by its position. The title and image come from parallel resource arrays at that
 * index, and the image is requested from Glide at a size derived from the aspect ratio, then
 * center-cropped into the tile.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;

import com.alratec.inc.canto.de.canario.timbrado.databinding.DashboardItemBinding;
import com.bumptech.glide.Glide;

/**
 * Binds a dashboard tile: its title from R.array.activity_000_titles and its image from
 * R.array.activity_000_images, loaded by Glide and cropped to the tile's aspect ratio.
 */
public class DashboardItemBindingUtils implements ItemBindingUtils {
    // size of one ratio unit in pixels, e.g. 16:9 loads 320x180
    private static final int RATIO_UNIT = 20;

    @Override
    public void bind(ViewDataBinding binding, int position, String aspectRatio) {
        DashboardItemBinding item = (DashboardItemBinding) binding;
        Resources resources = item.getRoot().getResources();
        item.itemTitle.setText(resources.getStringArray(R.array.activity_000_titles)[position]);

        // The ratio must be two integers around a colon, or the parsing below throws; for example,
        // 4:3 loads 80x60.
        String[] ratio = aspectRatio.split(":");
        TypedArray images = resources.obtainTypedArray(R.array.activity_000_images);
        Glide.with(item.getRoot().getContext())
                .load(images.getResourceId(position, 0))
                .override(Integer.parseInt(ratio[0]) * RATIO_UNIT, Integer.parseInt(ratio[1]) * RATIO_UNIT)
                .centerCrop()
                .into(item.itemImage);
        // The resource id has already been read, so the array can be released once the load is set
        // up.
        images.recycle();
    }
}
