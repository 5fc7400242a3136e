package com.dorrinex.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

//Retrieve InstallReferrer and store it in the "sourcetracking" preferences
public class DorrinexReferralReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Touching the extras forces them to unparcel, so a bad payload fails here
                extras.containsKey(null);
            }
        } catch (Exception e) {
            Log.e("Dorrinex", "Referral - Security error");
            // An unreadable extras bundle ends here, and nothing is stored.
            return;
        }

        String action = intent.getAction();

        // Only the Play Store install-referrer broadcast is handled. Other actions are logged and
        // ignored.
        if (!"com.android.vending.INSTALL_REFERRER".equals(action)) {
            Log.e("Dorrinex", "Referral - Bad action");
        } else {
            // For any referrer value, we want to use it.

            String referrer = intent.getStringExtra("referrer");

            String dorrinexTrackingCampaign = "";
            // A null or empty referrer is stored as an empty string.
            if (referrer == null || referrer.length() == 0) {
                referrer = "";
            }

            try {
                // For example, "utm_source%3Dabc" decodes to "utm_source=abc".
                dorrinexTrackingCampaign = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.w("Dorrinex", "Referral - Unable to decode referrer");
                // Java always supports UTF-8, so this branch is only a guard.
                dorrinexTrackingCampaign = "malformed";
            }

            SharedPreferences sp = context.getSharedPreferences("sourcetracking", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("referrer", dorrinexTrackingCampaign);
            // commit writes synchronously and replaces any earlier referrer.
            editor.commit();
        }
    }
}
