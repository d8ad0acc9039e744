/*
 * Checks that the station list's item decoration adds top padding to the row at adapter position
 * 1, and after that row is clicked, a second padding plus the theme's list-divider height. It also
 * checks that the row below gets bottom padding and row 0 gets nothing. It then draws the
 * decoration into a bitmap and reads single pixels to place the divider.
 */
package com.briroza.freeresso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The station list's decoration: a divider and padding above the station last tapped. */
@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {
    /**
     * Native graphics mode makes Canvas drawing write real pixels, which the alpha checks at the
     * end read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectedStationGetsTheDividerOffset() {
        Host host = new Host();
        PlayerActivity activity = host.launch(PlayerActivity.class, null);
        RecyclerView stations = (RecyclerView) activity.findViewById(R.id.station_list);
        // findViewHolderForAdapterPosition returns null for rows not yet laid out, so the offsets
        // and clicks below need all three rows first.
        assertTrue(host.runUntil(() -> stations.getChildCount() == 3));
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The expected divider height comes from the theme's listDivider drawable, so the
        // assertion follows the theme; recycle releases the TypedArray.
        TypedArray theme = activity.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
        int divider = theme.getDrawable(0).getIntrinsicHeight();
        theme.recycle();
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, 1);

        assertEquals(new Rect(0, padding, 0, 0), offsets(decoration, stations, 1));
        stations.findViewHolderForAdapterPosition(1).itemView.performClick();
        // After the click, the top offset is padding + padding + divider: with padding 16 and
        // divider 2 it is 34.
        assertEquals(new Rect(0, 2 * padding + divider, 0, 0), offsets(decoration, stations, 1));
        assertEquals(new Rect(0, 0, 0, padding), offsets(decoration, stations, 2));
        assertEquals(new Rect(0, 0, 0, 0), offsets(decoration, stations, 0));

        // The divider is drawn in the space reserved above the selected station, not under it.
        Bitmap bitmap = Bitmap.createBitmap(stations.getWidth(), stations.getHeight(), Bitmap.Config.ARGB_8888);
        decoration.onDraw(new Canvas(bitmap), stations, new RecyclerView.State());
        int top = stations.findViewHolderForAdapterPosition(1).itemView.getTop();
        // The pixel one above the row's top must be painted and the pixel at its top must be
        // transparent, so the divider ends exactly at the row's edge.
        assertTrue(Color.alpha(bitmap.getPixel(stations.getWidth() / 2, top - 1)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(stations.getWidth() / 2, top)));
        host.shutdown();
    }

    /**
     * Runs getItemOffsets on a fresh zeroed Rect for the bound row at the position, with an empty
     * State.
     */
    private static Rect offsets(SelectiveDividerItemDecoration decoration, RecyclerView stations, int position) {
        Rect offsets = new Rect();
        View station = stations.findViewHolderForAdapterPosition(position).itemView;
        decoration.getItemOffsets(offsets, station, stations, new RecyclerView.State());
        return offsets;
    }
}
