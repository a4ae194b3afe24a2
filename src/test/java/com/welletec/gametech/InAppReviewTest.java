/*
 * Exercises InAppReview's static request and launch calls and collects what they send to the game.
 * UnityPlayer.UnitySendMessage writes each message to the log under the "Unity" tag, and
 * messages() reads them back. Before connect and after disconnect, nothing is sent. While
 * connected, each call reports one letter to "Review.OnReview". One test has no review manager,
 * and the other provides Play Core's FakeReviewManager.
 */
package com.welletec.gametech;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.welletec.crashlanding.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppReviewTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void withoutPlayStoreRequestFailsAndLaunchFails() {
        InAppReview.request();
        InAppReview.launch();
        // Before connect, neither call sends anything.
        assertEquals(List.of(), messages());

        InAppReview.connect("Review", "OnReview");
        InAppReview.request();
        // With no review manager, request answers "n" and launch answers "f".
        assertEquals(List.of("Review.OnReview: n"), messages());
        InAppReview.launch();
        assertEquals(List.of("Review.OnReview: n", "Review.OnReview: f"), messages());

        InAppReview.disconnect();
        InAppReview.request();
        InAppReview.launch();
        // After disconnect the count stays at 2, so neither call added a message.
        assertEquals(2, messages().size());
    }

    @Test
    public void withReviewManagerRequestThenLaunchCompletesOnce() {
        try (MockedStatic<ReviewManagerFactory> factory = Mockito.mockStatic(ReviewManagerFactory.class)) {
            // The factory is mocked only around connect, so the review manager must be created
            // there; request and launch still use it afterwards.
            factory.when(() -> ReviewManagerFactory.create(any())).thenReturn(new FakeReviewManager(activity));
            InAppReview.connect("Review", "OnReview");
        }
        InAppReview.request();
        assertEquals(List.of("Review.OnReview: i"), messages());
        InAppReview.launch();
        assertEquals(List.of("Review.OnReview: i", "Review.OnReview: c"), messages());
        InAppReview.launch();
        // A second launch with no new request answers "f", so a completed request serves one
        // launch.
        assertEquals(List.of("Review.OnReview: i", "Review.OnReview: c", "Review.OnReview: f"), messages());
    }

    private static List<String> messages() {
        // Idling first delivers messages posted to the main looper. The log builds up over the
        // whole test, so every check sees all earlier messages too.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            messages.add(item.msg);
        return messages;
    }
}
