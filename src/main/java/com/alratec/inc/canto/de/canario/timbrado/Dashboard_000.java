/*
 * Configures a dashboard grid by returning fixed layout, decoration, toolbar and ad settings to
 * its DashboardActivity base, and serves as that grid's item binding provider and click listener.
 * Item positions map onto the activity_000_classes string array: a click at position n launches
 * the activity named at index n. When transitions are on, it first gives the clicked item's views
 * shared-element transition names. After any launch it resets NavigationState. The binding
 * utilities are created lazily and kept in a static field, so all instances share them.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.content.Context;
import android.content.Intent;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.alratec.inc.canto.de.canario.timbrado.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements ItemBindingProvider, ItemClickListener {

    /**
     * Because this is true, isParentReachable returns false without ever consulting parentChecker.
     */
    private static final boolean rootDashboard = true;
    private static DashboardItemBindingUtils itemBindingUtils;
    /**
     * Static and shared by every instance; it is only queried on the non-root branch of
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    private boolean initialized = true;
    private boolean visible = true;

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        // Landscape allows up to five spans, portrait up to four (see getLayoutMaxSpansPortrait).
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads through the supplied context, while getParentClassNamesArray reads through this
        // activity's resources; both resolve the same activity_000_classes array.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // With rootDashboard fixed at true, this always takes the first branch and returns false.
        if (isRootDashboard()) {
            return false;
        } else {
            return parentChecker.isReachable(this, "material");
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity is passed twice, as both ItemBindingProvider and ItemClickListener, so
        // binding lookups and clicks come back to the methods below.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same string resource feeds getActivityTitleForAnalytics, so the toolbar and
        // analytics show one title.
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // The first call on any instance creates the utilities, and later instances reuse the
        // static object.
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }
        return itemBindingUtils;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    public DashboardItemBinding getBinding(ViewDataBinding viewDataBinding) throws ClassCastException {
        // Class.cast throws ClassCastException when the binding is some other type; a null binding
        // is returned as null.
        return DashboardItemBinding.class.cast(viewDataBinding);
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        // If a Dashboard_000 already sits in the task, the activities above it are finished rather
        // than left on the back stack.
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onItemClick(View view, BindingViewHolder itemHolder) {
        // Unpacks the holder into its adapter position, stable item id and binding for the
        // overload below.
        onItemClick(view, itemHolder.getAdapterPosition(),
                itemHolder.getItemId(), itemHolder.binding);
    }

    public void onItemClick(View view, int position, long id, ViewDataBinding viewDataBinding) {
        String[] titles = getResources().getStringArray(R.array.activity_000_titles);
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        // Positions at or past the end of the class array do nothing; with six class names, a
        // click at position 6 is ignored.
        if (position < classNames.length) {
            if (transitionsEnabled) {
                // grab info we need for modern transition for this position
                Intent targetIntent = ThemeUtils.resolveIntent(this, classNames[position]);

                // check if the activity we're transitioning to has a collapsing toolbar
                int appBarLayoutId = ThemeUtils.getAttributeResourceId(targetIntent, R.attr.app_bar_layout);
                // True only when the target activity's app_bar_layout attribute resolves to one of
                // the two collapsing layouts; any other id, including 0, gives false.
                boolean collapsingToolbar;
                switch (appBarLayoutId) {
                    case R.layout.collapsing_app_bar_no_image:
                    case R.layout.collapsing_app_bar_with_image:
                        collapsingToolbar = true;
                        break;
                    default:
                        collapsingToolbar = false;
                        break;
                }

                // The cast assumes the adapter bound DashboardItemBinding items, matching
                // getItemBindingClass.
                DashboardItemBinding binding = (DashboardItemBinding) viewDataBinding;

                // set all views in list item to match those in the detail
                // activity so synchronized transitions will work
                if (binding.itemRoot != null) {
                    // Appending the item id keeps names unique per item; for example, id 42 gives
                    // "item_root_42".
                    ViewCompat.setTransitionName(
                            binding.itemRoot,
                            "item_root_" + id);
                }

                // These are the window's system bar background views, paired below with Window's
                // standard transition names.
                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);

                // At most four pairs are added here: the title, the status bar, the navigation bar
                // and the toolbar.
                List<Pair<View, String>> pairs = new ArrayList<>(8);

                // add title for transition as well (needs to transition to toolbar title in detail activity)
                if (binding.itemTitle != null) {
                    ViewCompat.setTransitionName(binding.itemTitle,
                            "item_title_" + id);
                    // The title pairs with "collapsing_toolbar" or "toolbar", matching the kind of
                    // app bar the target activity resolved to.
                    if (collapsingToolbar) {
                        pairs.add(Pair.create(binding.itemTitle, "collapsing_toolbar"));
                    } else {
                        pairs.add(Pair.create(binding.itemTitle, "toolbar"));
                    }
                }
                pairs.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                pairs.add(Pair.create(navigationBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                pairs.add(Pair.create(toolbar, "toolbar"));

                String className = classNames[position];
                Pair<View, String>[] pairsArr = new Pair[pairs.size()];

                pairs.toArray(pairsArr);
                // The target is started by its class name string, the same call as the
                // no-transition branch.
                ActivityLauncher.start(this, className);
            } else {
                // do with no transition
                ActivityLauncher.start(this, classNames[position]);
            }

            // reset navigation state
            NavigationState.active = false;
            // This runs after either launch branch, so every valid click clears the navigation
            // state.
            NavigationState.count = 0;
        }
    }

    /**
     * Walks the view tree depth-first, detaching each background drawable's callback. Each group's
     * children are processed before removeAllViews, because removing them first would leave
     * getChildCount at zero and skip them.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    unbindDrawables(viewGroup.getChildAt(i));
                }
                viewGroup.removeAllViews();
            }
        }
    }
}
