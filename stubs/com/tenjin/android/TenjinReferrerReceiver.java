// Stand-in for Tenjin's install referrer receiver: it keeps the referrer in the app's preferences.
package com.tenjin.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TenjinReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null)
            context.getSharedPreferences("tenjin_referrer", Context.MODE_PRIVATE).edit().putString("referrer", referrer).apply();
    }
}
