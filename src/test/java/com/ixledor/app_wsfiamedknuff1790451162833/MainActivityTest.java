/*
 * Launches MainActivity on a fixed phone-sized xxhdpi configuration and checks its title and the
 * expected labels. It then draws the whole window into a bitmap and writes it as a PNG under
 * target.
 */
package com.ixledor.app_wsfiamedknuff1790451162833;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixledor.generatedapp.GameScreen;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: launches MainActivity as Android's launcher would and saves what the window shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainActivityTest {

    @Test
    public void launchShowsGameScreenAndWritesScreenshot() throws Exception {
        // setup() takes the activity through create, start and resume, so the decor view is laid
        // out before it is measured and drawn below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Fia med knuff", activity.getTitle().toString());
        View root = activity.getWindow().getDecorView();
        for (String text : new String[] {"Din tur! (Du (Röd))", "Slå tärning", "Du (Röd)",
                "Dator 1 (Blå)", "Dator 2 (Gul)", "Dator 3 (Grön)"}) {
            // The label itself is the failure message, so a failure names the text that found no
            // exact match.
            assertNotNull(text, GameScreen.findText(root, text));
        }

        // Relies on the decor view already having a size; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The directory is created first because FileOutputStream fails when its parent directory
        // is missing.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
