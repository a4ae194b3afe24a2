/*
 * Extends the Unity player activity so that, after the base setup, a splash screen is posted onto
 * the player view and appears after a short delay, using a studio logo loaded from the app's
 * assets.
 */
package com.welletec.crashlanding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import io.voodoo.splashscreen.VoodooSplashScreen;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends UnityPlayerActivity {

    private static final boolean HAS_STUDIO_LOGO = true;
    private static final boolean DISABLE_SPLASH_SCREEN = false;
    /**
     * The delay is 300 ms, counted from when onCreate posts the task.
     */
    private static final long START_SPLASH_SCREEN_DELAY_MILLIS = 150 * 2;
    private static final String STUDIO_LOGO = "studio.png";
    private static final String VOODOO_SAUCE_VERSION = "4.3.2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both flags are constants, so with these values the splash is always scheduled.
        if (HAS_STUDIO_LOGO && !DISABLE_SPLASH_SCREEN) {
            showSplashScreen();
        }
    }

    private void showSplashScreen() {
        mUnityPlayer.postDelayed(new Runnable() {
            @Override
            public void run() {
                Drawable studioLogo = null;
                // If the asset cannot be opened or decoded, the exception is ignored and
                // studioLogo stays null, and that null is still passed to show.
                try (InputStream studioLogoStream = getAssets().open(STUDIO_LOGO)) {
                    studioLogo = Drawable.createFromStream(studioLogoStream, null);
                } catch (IOException ex) {
                }

                VoodooSplashScreen.show(mUnityPlayer, studioLogo, VOODOO_SAUCE_VERSION);
            }
        }, START_SPLASH_SCREEN_DELAY_MILLIS);
    }
}
