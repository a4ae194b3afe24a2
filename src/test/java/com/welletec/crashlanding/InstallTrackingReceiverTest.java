/*
 * Sends the Play Store install-referrer broadcast through the app and reads back what each
 * receiver stored. Tenjin's receiver must keep the referrer under "referrer" in "tenjin_referrer",
 * and Adjust must have it somewhere in its raw_referrers string. A broadcast with no referrer
 * extra must leave raw_referrers unset.
 */
package com.welletec.crashlanding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void referrerBroadcastReachesBothReceivers() {
        send(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));

        assertEquals("utm_source=ads", context.getSharedPreferences("tenjin_referrer", Context.MODE_PRIVATE).getString("referrer", null));
        // contains, not equals: the check only requires the referrer to appear inside Adjust's
        // stored string.
        assertTrue(adjustReferrers().contains("utm_source=ads"));
    }

    @Test
    public void broadcastWithoutReferrerLeavesAdjustStoreWithoutIt() {
        send(new Intent("com.android.vending.INSTALL_REFERRER"));

        assertFalse(context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).contains("raw_referrers"));
    }

    private void send(Intent intent) {
        // Adjust keeps the referrer from an AsyncTask: run it at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the receivers before the preferences
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String adjustReferrers() {
        // The empty default makes the contains check fail, rather than throw, when nothing was
        // stored.
        return context.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).getString("raw_referrers", "");
    }
}
