/*
 * Starts whatever activity the manifest marks as the launcher and lets AppHost run every service
 * it starts. It then checks the finished screen: the toolbar title, the titles of the laid-out
 * rows, the idle state of the play controls and the colours they take from the theme. The printed
 * lines and the PNG are for a person to look at; only the asserts decide the outcome.
 */
package com.dalvito.migosnewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start (README): opens the app as Android's launcher does, prints the screen's title
 * and rows, and saves a screenshot to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void theLauncherOpensThePlaylistWithItsControlsAndColours() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // setup runs create, start, post-create, resume and visible, so whatever the screen starts
        // while coming up is queued before host.run delivers it.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.run();

        CharSequence title = ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle();
        System.out.println(title);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only rows attached as children are read, so the equality check against all track titles
        // below holds only while every row fits on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
            System.out.println("  " + titles.get(i) + " - " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_description)).getText());
        }
        View root = screen.getWindow().getDecorView();
        // Drawn at the decor view's laid-out size; native graphics mode is what gives the bitmap
        // real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Relative to the directory the tests run in.
        new File("target").mkdirs();
        try (OutputStream out = new FileOutputStream("target/app-start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertEquals("Migos New Songs", title.toString());
        assertEquals(Arrays.asList(screen.getResources().getStringArray(R.array.Audio256406_track_titles)), titles);
        ImageButton play = screen.findViewById(R.id.play);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // the toolbar theme's control colour on the controls, the toolbar's colour behind them
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), play.getColorFilter());
        assertEquals(0xFF3F51B5, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
    }
}
