/*
 * Launches Dashboard_000 under Robolectric and checks its toolbar title, its four tiles, what
 * tapping a tile starts and the share action. Glide loads the tile images off the main thread, so
 * start waits for every visible tile to receive its drawable before any test asserts on the views.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Dashboard000Test {
    /** Starts the app's launcher activity and waits until Glide has put every tile's image. */
    static Dashboard_000 start() throws InterruptedException {
        Dashboard_000 activity = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.item_image);
            // Polls each tile up to 200 times at 20 ms intervals, about 4 s in all, idling the
            // main looper so that Glide's result posted back to it is applied. A tile still
            // without an image after that is left as it is, and later assertions on it fail.
            for (int wait = 0; image.getDrawable() == null && wait < 200; wait++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return activity;
    }

    @Test
    public void startsOnTheDashboardWithItsTiles() throws Exception {
        Dashboard_000 activity = start();
        assertEquals(activity.getString(R.string.Dashboard_000_activity_title), activity.toolbar.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // Exactly four children are laid out, and they are matched against the first four entries
        // of activity_000_titles.
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
            // the placeholder, cropped by Glide to the tiles' 16:9
            Drawable image = ((ImageView) list.getChildAt(i).findViewById(R.id.item_image)).getDrawable();
            // Checking both sides makes a missing crop fail, not just a wrong width.
            assertEquals(320, image.getIntrinsicWidth());
            assertEquals(180, image.getIntrinsicHeight());
        }
    }

    @Test
    public void tappingATileStartsItsScreenAndResetsNavigation() throws Exception {
        Dashboard_000 activity = start();
        // NavigationState is set to non-default values first, so that the reset done by the tap
        // can be observed.
        NavigationState.active = true;
        NavigationState.count = 3;
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The tile at adapter position 2 must start the activity whose class name is at index 2 of
        // activity_000_classes.
        assertEquals(activity.getResources().getStringArray(R.array.activity_000_classes)[2], started.getComponent().getClassName());
        assertFalse(NavigationState.active);
        assertEquals(0, NavigationState.count);
    }

    @Test
    public void shareActionSendsTheAppsShareText() throws Exception {
        Dashboard_000 activity = start();
        // Runs the share item's handler as a menu tap would; the next started activity must be an
        // ACTION_SEND carrying app_share_text.
        activity.toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.app_share_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
