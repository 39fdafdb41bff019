package com.brirato.niceeyesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Starts the app the way the launcher does: the MAIN/LAUNCHER activity of the package. */
    static ActivityHome launchHome() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        return (ActivityHome) Robolectric.buildActivity(launcher.asSubclass(ActivityHome.class), launch).setup().get();
    }

    @Test
    public void launcherStartsHomeWithBackgroundAndWiredButtons() throws Exception {
        ActivityHome home = launchHome();
        assertNotNull(((ImageView) home.findViewById(R.id.imageViewHome)).getDrawable());

        int[] buttons = {R.id.buttonCamera, R.id.buttonGallery, R.id.buttonSample};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            // each source first asks for the storage permission under its own request code
            assertEquals(1001 + i, shadowOf(home).getLastRequestedPermission().requestCode);
        }
    }
}
