/*
 * Sets up the game screen in two steps. First it opens the app's own APK and asks
 * NativeLibraryUnpacker whether native libraries must be unpacked; if they must, it points the
 * class loader at the directory that comes back. Only then does it build a
 * UnityPlayerWithInputAgent with a new InputAgent, make it the whole content view and give it
 * focus.
 */
package com.welletec.crashlanding;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.welletec.app.NativeLibraryUnpacker;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The native library workaround runs before any player exists.
        try (ZipFile apk = new ZipFile(getApplicationInfo().sourceDir)) {
            File directory = new NativeLibraryUnpacker(apk).prepareWorkaround(this);
            // prepareWorkaround returns null when no unpacking is needed, as the unpacker test
            // sees at the default SDK level, and in that case the class loader is left as it is.
            if (directory != null)
                NativeLibraryUnpacker.applyClassLoaderPatch((BaseDexClassLoader) getClassLoader(), directory);
        } catch (IOException | ReflectiveOperationException ex) {
            // A failure to read the APK or to patch the loader ends onCreate with an unchecked
            // exception before any player is created.
            throw new RuntimeException(ex);
        }

        mUnityPlayer = new UnityPlayerWithInputAgent(this, new InputAgent());
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }
}
