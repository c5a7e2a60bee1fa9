/*
 * Feeds dashboard tiles to a RecyclerView. Each holder wraps an inflated tile binding, and clicks
 * go to the listener together with that holder. Binding is handed by position to whatever
 * ItemBindingUtils the provider returns, so the class names only set how many tiles there are.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alratec.inc.canto.de.canario.timbrado.databinding.DashboardItemBinding;

/**
 * Tiles of a dashboard, one per class name. The provider binds each tile, the listener gets its
 * clicks, and the tile images take the given aspect ratio ("width:height").
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private final ItemBindingProvider bindingProvider;
    private final ItemClickListener clickListener;
    private final String aspectRatio;
    private String[] classNames = new String[0];

    public DashboardAdapter(ItemBindingProvider bindingProvider, ItemClickListener clickListener, String aspectRatio) {
        this.bindingProvider = bindingProvider;
        this.clickListener = clickListener;
        this.aspectRatio = aspectRatio;
        setHasStableIds(true);
    }

    public void setItems(String[] classNames) {
        // Keeps the given array itself and redraws every tile.
        this.classNames = classNames;
        notifyDataSetChanged();
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BindingViewHolder holder = new BindingViewHolder(
                DashboardItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent));
        // Set once per holder; the listener gets the holder, so it can read the tile's current
        // position at the moment of the click.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        bindingProvider.getItemBindingUtils().bind(holder.binding, position, aspectRatio);
    }

    /**
     * Positions serve as the stable ids declared in the constructor, so an item keeps its id only
     * while the order of the names stays the same.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return classNames.length;
    }
}
