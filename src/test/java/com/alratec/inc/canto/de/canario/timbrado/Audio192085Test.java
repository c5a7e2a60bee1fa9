package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio192085Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private ActivityController<Audio192085> controller;
    private Audio192085 screen;

    /**
     * Opens the screen from dashboard tile 3, as the app starts it, and lets its services run.
     */
    private void open() throws Exception {
        Dashboard_000 dashboard = Robolectric.setupActivity(Dashboard_000.class);
        RecyclerView tiles = dashboard.findViewById(R.id.recycler);
        tiles.findViewHolderForAdapterPosition(2).itemView.performClick();
        controller = Robolectric.buildActivity(Audio192085.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        screen = controller.get();
        support.drive();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String rowTitle(int position) {
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void opensWithItsTrackListExpandedByTheManager() throws Exception {
        open();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Lesson C", rowTitle(2));
        assertTrue(screen.getFileStreamPath("Audio192085_playlist.json").exists());
    }
}
