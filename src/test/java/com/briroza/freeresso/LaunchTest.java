/*
 * Resolves the package's launcher intent through the package manager and loads its activity class
 * by name. It launches that activity through Host and waits until the station list shows three
 * rows. It then checks the class and the count, prints the visible texts depth-first and renders
 * the decor view to a PNG.
 */
package com.briroza.freeresso;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android does: the launcher intent of the package, its activity, and the
 * services it asks for. Prints the texts on the screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test
    public void launcherShowsTheStationsOfItsPlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Host host = new Host();
        Activity activity = host.launch(launcher, launch);
        RecyclerView stations = (RecyclerView) activity.findViewById(R.id.station_list);
        // The result is not asserted here; if the wait times out, the assertion two lines down
        // reports the actual count.
        host.runUntil(() -> stations.getChildCount() == 3);

        assertEquals(PlayerActivity.class, launcher);
        assertEquals(3, stations.getChildCount());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // NATIVE graphics mode makes draw produce real pixels. The bitmap takes the laid-out size
        // of the decor view, and writing it needs the target directory to exist.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.shutdown();
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so the recursion prints only
        // what is visible, parents before children.
        if (view instanceof TextView && view.isShown()) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
