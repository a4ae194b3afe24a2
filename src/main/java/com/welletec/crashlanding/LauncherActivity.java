/*
 * Entry activity that stores the launching intent's extras in a static AtomicReference for other
 * code to read. It then opens the splash screen in a cleared new task, or simply finishes when it
 * is not the task root.
 */
package com.welletec.crashlanding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;

import io.voodoo.splashscreenunity.SplashscreenActivity;

import java.util.concurrent.atomic.AtomicReference;

public class LauncherActivity extends Activity {
    @Keep
    public static AtomicReference<Bundle> intentExtras = new AtomicReference<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set on every create, so a later launch replaces earlier extras.
        intentExtras.set(getIntent().getExtras());

        if (isTaskRoot()) {
            // Start the splash screen only when this activity is the task root.
            Intent intent = new Intent(this, SplashscreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else finish();
    }
}
