// Stand-in for the publisher's splash activity: it opens the game screen and finishes.
package io.voodoo.splashscreenunity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welletec.crashlanding.MainActivity;

public class SplashscreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
