/*
 * Launches Audio519005 through Host as the launcher does and checks the state the screen opens in.
 * It checks the action bar title and the visible controls, then one recycler row per entry of the
 * shipped title array with its matching description. Last it checks that no track is shown, both
 * times read 0:00, play is shown and pause gone, and the ad container is empty.
 */
package com.Alnonor.Williams.Songs;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host, with its media and
     * AsyncTask settings in place before launch.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleControlsAndOneRowPerShippedTrack() {
        // launch runs setup and then hands every started service its intent, so the rows and the
        // service state are settled before the checks.
        Audio519005 screen = host.launch().get();
        Resources res = screen.getResources();
        View root = screen.getWindow().getDecorView();
        assertEquals(screen.getString(R.string.Audio519005_activity_title), screen.getActionBar().getTitle());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());

        String[] titles = res.getStringArray(R.array.Audio519005_track_titles);
        String[] descriptions = res.getStringArray(R.array.Audio519005_track_descriptions);
        ViewGroup rows = screen.findViewById(R.id.recycler);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows.getChildAt(i), R.id.item_title));
            assertEquals(descriptions[i], text(rows.getChildAt(i), R.id.item_description));
        }

        assertEquals(screen.getString(R.string.no_track), text(root, R.id.track_title));
        assertEquals("0:00", text(root, R.id.time_current));
        assertEquals("0:00", text(root, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
    }
}
