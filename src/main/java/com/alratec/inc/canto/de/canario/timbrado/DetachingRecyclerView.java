/*
 * A RecyclerView that swaps its adapter for null whenever it is detached from a window, so its
 * item views are recycled; the three constructors pass straight through to RecyclerView.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Recycle all views on detach, to get rid of any image references
        this.swapAdapter(null, true);
    }
}
