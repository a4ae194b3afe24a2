/*
 * Connects Unity scripts to the Play in-app review flow through one static instance bound to the
 * current Unity activity. connect must run first, and request fetches and stores a ReviewInfo,
 * reporting "i" on success or "n" on failure. launch then uses the stored ReviewInfo and reports
 * "c" or "f", or reports "f" at once if none is stored. Every reply goes through UnitySendMessage
 * to the configured GameObject method, and all work runs on the UI thread only while the activity
 * exists and is not finishing.
 */
package com.welletec.gametech;

import android.app.Activity;

import androidx.annotation.Keep;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;

@Keep
public final class InAppReview {
    private static InAppReview gInstance;

    /**
     * A weak reference, so this instance does not keep a destroyed activity alive.
     */
    private final WeakReference<Activity> mActivityRef;
    private final ReviewManager mReviewManager;
    private final String mGameObjectName;
    private final String mCallbackFunction;
    /**
     * Written by request's completion listener and taken by launch, so every access locks the
     * instance.
     */
    private ReviewInfo mReviewInfo;

    private InAppReview(Activity activity, ReviewManager reviewManager, String gameObjectName, String callbackFunction) {
        mActivityRef = new WeakReference<>(activity);
        mReviewManager = reviewManager;
        mGameObjectName = gameObjectName;
        mCallbackFunction = callbackFunction;
    }

    @Keep
    public static void connect(String gameObjectName, String callbackFunction) {
        var activity = UnityPlayer.currentActivity;

        // With no activity, connect leaves any previous instance in place.
        if (activity == null) {
            return;
        }

        var reviewManager = ReviewManagerFactory.create(activity);
        gInstance = new InAppReview(activity, reviewManager, gameObjectName, callbackFunction);
    }

    @Keep
    public static void disconnect() {
        gInstance = null;
    }

    @Keep
    public static void launch() {
        // A local copy keeps this call on one instance even if disconnect clears the field
        // meanwhile.
        var self = gInstance;

        if (self == null) {
            return;
        }

        self.runOnUiThreadIfActivityNotFinished(() -> {
            ReviewInfo reviewInfo;

            // Reads and clears the stored ReviewInfo in one step, so each one is launched at most
            // once and a second launch reports "f".
            synchronized (self) {
                reviewInfo = self.mReviewInfo;
                self.mReviewInfo = null;
            }

            if (reviewInfo == null) {
                self.sendMessage("f");
                return;
            }

            self.mReviewManager.launchReviewFlow(self.mActivityRef.get(), reviewInfo)
                    .addOnCompleteListener(task -> self.sendMessage(task.isSuccessful() ? "c" : "f"));
        });
    }

    @Keep
    public static void request() {
        var self = gInstance;

        if (self == null) {
            return;
        }

        self.runOnUiThreadIfActivityNotFinished(() -> self.mReviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                synchronized (self) {
                    self.mReviewInfo = task.getResult();
                }

                self.sendMessage("i");
            } else {
                self.sendMessage("n");
            }
        }));
    }

    private void runOnUiThreadIfActivityNotFinished(Runnable runnable) {
        var activity = mActivityRef.get();

        if (activity == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            // The activity is checked again because it may be collected or finishing by the time
            // the posted task runs.
            var activity2 = mActivityRef.get();

            if (activity2 == null || activity2.isFinishing()) {
                return;
            }

            runnable.run();
        });
    }

    private void sendMessage(String message) {
        UnityPlayer.UnitySendMessage(mGameObjectName, mCallbackFunction, message);
    }
}
