/*
 * Gets the clicked view and its holder, which carries the item's binding.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.view.View;

/**
 * Receives clicks on a list's items.
 */
public interface ItemClickListener {
    void onItemClick(View view, BindingViewHolder itemHolder);
}
