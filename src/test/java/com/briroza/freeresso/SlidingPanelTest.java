/*
 * Inflates activity_player into plain Activities to check the now-playing panel. Its VISIBLE state
 * is saved from one view hierarchy and restored into a second, and a click on the first panel
 * starts a 500 ms animation that leaves it GONE.
 */
package com.briroza.freeresso;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The now-playing panel: a tap fades it out, and its visibility outlives a recreation. */
@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {
    @Test
    public void tapFadesThePanelOutAndStateKeepsItsVisibility() {
        // A plain Activity keeps PlayerActivity's own logic out, so only the layout and the panel
        // view are tested.
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        first.setContentView(R.layout.activity_player);
        View panel = first.findViewById(R.id.now_playing);
        panel.setVisibility(View.VISIBLE);
        SparseArray<Parcelable> state = new SparseArray<>();
        // State is saved before the click, so it carries VISIBLE into the second hierarchy.
        first.getWindow().getDecorView().saveHierarchyState(state);

        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        second.setContentView(R.layout.activity_player);
        second.getWindow().getDecorView().restoreHierarchyState(state);
        assertEquals(View.VISIBLE, second.findViewById(R.id.now_playing).getVisibility());

        panel.performClick();
        assertEquals(500, panel.getAnimation().getDuration());
        // Idling 600 ms on the main looper, past the 500 ms duration, lets the animation finish
        // before the visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());
    }
}
