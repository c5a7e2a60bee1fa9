/*
 * Keeps direct references to the tile's root, image and title views, each found once by id.
 * inflate creates the tile without attaching it, so a RecyclerView can add it. The binding hooks
 * do nothing because the layout declares no variables.
 */
package com.alratec.inc.canto.de.canario.timbrado.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alratec.inc.canto.de.canario.timbrado.AspectRatioImageView;
import com.alratec.inc.canto.de.canario.timbrado.R;

/**
 * Binding of the dashboard tile layout (R.layout.dashboard_item). It has no variables: the
 * tile's data is set through its views.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final View itemRoot;
    public final AspectRatioImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(View root) {
        // Passes no binding component and zero local field ids, so there is nothing observable to
        // watch.
        super(null, root, 0);
        itemRoot = root.findViewById(R.id.item_root);
        itemImage = (AspectRatioImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, false));
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    /**
     * Together with the empty executeBindings, this makes executePendingBindings do no view work.
     */
    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returns false for every id, telling callers that the layout does not know the variable.
        return false;
    }
}
