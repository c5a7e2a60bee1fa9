/*
 * Base for the app's screens. onCreate runs the subclass's setContentView, then installs the
 * layout's toolbar as the action bar when the subclass enables one, with the up arrow set from
 * isParentReachable. One second later onDelayedAdLoad runs unless the screen is finishing, and
 * onPostCreate passes a plain toolbar colour to onToolbarSwatchReady. The menu's share item sends
 * app_share_text, and home closes the screen.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: sets the content view, the toolbar with its up and share actions, and
 * tells the subclass when the toolbar colour is known and when to load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds before onDelayedAdLoad runs; 1000 means one second after onCreate.
     */
    private static final long AD_LOAD_DELAY = 1000;

    /**
     * Assigned in onCreate when isToolbarEnabled is true; it stays null when the toolbar is
     * disabled or missing from the layout, so onPostCreate then skips the colour callback.
     */
    protected Toolbar toolbar;

    /**
     * Checks whether an activity can navigate up to its parent: its class must be one of the
     * parent's entries and the parent's style must run on this device ("material" needs API 21).
     */
    public static class ActivityHelper {
        /**
         * Only the "material" style has an API check; any other style, null included, goes
         * straight to the class test, which needs a subclass of this base whose own
         * getParentClassNamesArray lists its own class name.
         */
        public boolean isReachable(Activity activity, String style) {
            if ("material".equals(style) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
            }
            return activity instanceof AndromoActivity && Arrays.asList(
                    ((AndromoActivity) activity).getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected boolean isShareActionEnabled() {
        return false;
    }

    /**
     * Called once the toolbar colour is known. A value of -1 means none.
     */
    protected void onToolbarSwatchReady(int swatchColor, int secondColor) {
    }

    /**
     * Called a moment after the screen is created, so ads load after the content.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, since findViewById finds nothing until the subclass
        // has set its layout.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }

        // Posted to the decor view so it runs on the main thread 1000 ms later; isFinishing skips
        // the ad load if the screen was closed in the meantime.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the screen's views exist now; the controls take the toolbar's colour
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            // Only a ColorDrawable background gives a colour; gradients, images or no background
            // send no callback, and the second colour is always -1 here.
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }

    /**
     * Adds the share action when asked to; the screens that share something else pass false.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shareAction) {
        if (shareAction) {
            inflater.inflate(R.menu.share_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // the parent started this screen, so it lies beneath it in the task
                finish();
                return true;
            case R.id.share:
                // The text comes from the app_share_text resource; the intent is started directly,
                // without a chooser wrapper.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_share_text));
                startActivity(sendIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
