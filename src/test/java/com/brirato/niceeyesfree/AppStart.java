/*
 * Launches Home through HomeTest and lets queued main-thread work finish. It then lays out and
 * draws the whole window at a fixed phone size into a bitmap, which it saves as a PNG file.
 */
package com.brirato.niceeyesfree;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this host (README): launches ActivityHome as the launcher does and renders its
 * screen to target/screens/home.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ActivityHome home = HomeTest.launchHome();
        // Runs the queued main-thread tasks, so posted updates appear in the drawing.
        ShadowLooper.idleMainLooper();
        View decor = home.getWindow().getDecorView();
        int w = 1080, h = 1920;
        // With no real window, nothing measures or lays out the decor view, so both are done by
        // hand at exactly 1080 by 1920 pixels before drawing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(screen));
        File out = new File("target/screens/home.png");
        out.getParentFile().mkdirs();
        FileOutputStream stream = new FileOutputStream(out);
        screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Home screen rendered to " + out.getAbsolutePath());
    }
}
