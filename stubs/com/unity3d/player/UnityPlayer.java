// Stand-in for the Unity engine's player view, which is not rebuilt here: a plain FrameLayout that
// records the activity and logs what the game would be sent.
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(ContextWrapper contextwrapper) {
        super(contextwrapper);
        if (contextwrapper instanceof Activity)
            currentActivity = (Activity) contextwrapper;
    }

    /**
     * Logs the message under the tag "Unity" as "gameObject.method: message".
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
