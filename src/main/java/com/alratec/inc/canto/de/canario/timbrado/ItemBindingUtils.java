/*
 * The aspect ratio is a "width:height" string used to size the item's image.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.databinding.ViewDataBinding;

/**
 * Fills an item's binding with the data of its position.
 */
public interface ItemBindingUtils {
    void bind(ViewDataBinding binding, int position, String aspectRatio);
}
