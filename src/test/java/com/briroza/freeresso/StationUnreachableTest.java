/*
 * Reuses StationScreenTest's list of screens without its boolean. Each screen is launched with no
 * radio process started here, row 1 is tapped, and the test waits for the unable_to_get_track_info
 * toast.
 */
package com.briroza.freeresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;

/** Every station screen with no radio on localhost:8000: the toast, and no track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationUnreachableTest {
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        Collection<Object[]> screens = new ArrayList<>();
        // Only the class is kept, because this constructor takes a single argument.
        for (Object[] screen : StationScreenTest.screens()) screens.add(new Object[] { screen[0] });
        return screens;
    }

    private final Class<? extends PlayerActivity> screen;

    public StationUnreachableTest(Class<? extends PlayerActivity> screen) {
        this.screen = screen;
    }

    @Test
    public void unreachableStationShowsTheToast() {
        Host host = new Host();
        PlayerActivity activity = host.launch(screen, null);
        RecyclerView stations = (RecyclerView) activity.findViewById(R.id.station_list);
        assertTrue(host.runUntil(() -> stations.getChildCount() == 3));
        stations.findViewHolderForAdapterPosition(1).itemView.performClick();
        // With nothing answering, the tap must end in a toast rather than a dialog of track info.
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        host.shutdown();
    }
}
