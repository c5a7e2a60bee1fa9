/*
 * Builds a dashboard screen after the base activity's onCreate. It sizes a grid from the
 * subclass's layout settings, optionally spaces the tiles and sets a background, then fills the
 * grid with the subclass's adapter and class names. Every setting comes from the abstract getters
 * and is read once per onCreate, so the column count follows the orientation the activity was
 * created in.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Base of the dashboards: a grid of tiles, one per class name, laid out by the subclass's settings.
 */
public abstract class DashboardActivity extends AndromoActivity {
    protected boolean transitionsEnabled;

    protected abstract boolean isRootDashboard();

    protected abstract int getLayoutStyle();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getShowAdsOnDashboard();

    public abstract String[] getClassNamesArray(Context context);

    protected abstract DashboardAdapter createAdapter();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract boolean isHiddenActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True from API 21, where activity transitions exist.
        transitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int columns = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            // as many spans of the minimum size as the width holds, within the orientation's limits
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
            // Width in dp divided by the minimum tile size: 1080 px at density 3 is 360 dp, and a
            // 120 dp minimum gives 3 spans.
            int spans = (int) (metrics.widthPixels / metrics.density / getLayoutMinSpanSize());
            // The cap is applied first and the floor last, so the minimum span count wins when it
            // is larger than the orientation's maximum.
            columns = Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
        }

        // R.id.recycler must already be in the content view, or the calls below fail.
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        if (getDecorationType() == 1) {
            // The decoration size is in dp, so 4 dp at density 2.5 gives 10 px; every tile gets it
            // on all four sides, so the gap between two tiles is twice the outer margin.
            final int space = Math.round(getDecorationSize() * metrics.density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        if (getBackgroundImageEnabled()) {
            recyclerView.setBackgroundResource(getBackgroundImageDrawableId());
        }

        DashboardAdapter adapter = createAdapter();
        adapter.setItems(getClassNamesArray(this));
        recyclerView.setAdapter(adapter);
    }
}
