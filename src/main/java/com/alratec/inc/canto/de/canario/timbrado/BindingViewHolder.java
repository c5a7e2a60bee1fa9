/*
 * Wraps a data binding as a RecyclerView holder whose item view is the binding's root, so adapters
 * reach the bound views directly.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * Holds a list item's binding.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
