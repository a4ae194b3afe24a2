/*
 * Fans one received broadcast out to two third-party referrer receivers, so a single registered
 * receiver feeds both tracking libraries.
 */
package com.welletec.crashlanding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.tenjin.android.TenjinReferrerReceiver;

public class InstallTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A fresh instance is made for each library on every broadcast, and Tenjin's receiver runs
        // before Adjust's.
        new TenjinReferrerReceiver().onReceive(context, intent);
        new AdjustReferrerReceiver().onReceive(context, intent);
    }
}
