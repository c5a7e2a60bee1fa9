/*
 * Binds a two-track playlist to PlaylistAdapter inside a RecyclerView laid out at a fixed size. It
 * checks that only the current track's row shows the state icon, that a Paused state shows the
 * pause drawable, and that tapping a row reports its position. The test class itself acts as the
 * adapter's click listener and context menu builder.
 */
package com.alratec.inc.canto.de.canario.timbrado;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuBuilder {
    /**
     * Stays -1 until a row click reports a position.
     */
    private int clicked = -1;

    @Override
    public void onItemClick(int position) {
        clicked = position;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
    }

    @Test
    public void showsThePausedStateOnTheCurrentTracksRowOnly() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistBuilder("Audio192090/test", "Test")
                .addTracks(new String[]{"a.wav", "b.wav"}, new String[]{"A", "B"}, new String[]{"first", "second"},
                        new String[]{"asset", "asset"}).build();
        // Index 1 with a Paused state means row 1, titled "B", must show the pause icon.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new PlaylistAdapter(context, this, this, playlist, R.layout.audio_list_row_audio192090));
        // Measuring and laying out at exactly 480 by 800 makes RecyclerView create and bind its
        // rows; without this, getChildAt would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View current = recycler.getChildAt(1);
        ImageView state = (ImageView) current.findViewById(R.id.row_state);
        assertEquals("B", ((TextView) current.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.ic_pause_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
        // The non-current row hides its icon as INVISIBLE rather than GONE, so it keeps the icon's
        // space.
        assertEquals(View.INVISIBLE, recycler.getChildAt(0).findViewById(R.id.row_state).getVisibility());
        current.performClick();
        // The click on row 1's view must reach onItemClick with adapter position 1.
        assertEquals(1, clicked);
    }
}
