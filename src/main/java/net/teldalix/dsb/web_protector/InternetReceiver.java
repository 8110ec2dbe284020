/*
 * Starts or stops the web analyzer through the shared AntiphishingController, based on
 * connectivity broadcasts. When the broadcast carries a connected network state and protection is
 * enabled in "dsb_preferences", the analyzer is started. When the broadcast carries the
 * no-connectivity flag, the analyzer is stopped whatever the setting.
 */
package net.teldalix.dsb.web_protector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.teldalix.dsb.web_protector.antiphishing.AntiphishingController;

public class InternetReceiver extends BroadcastReceiver {

    private SharedPreferences preferences;
    private AntiphishingController antiphishingHelper;

    public InternetReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.preferences=context.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
        this.antiphishingHelper = AntiphishingController.getInstance(context);

        // A missing flag counts as enabled, because the default is true.
        boolean webProtectorEnable = preferences.getBoolean(WebProtectorPreferences.WEB_PROTECTOR_ENABLE_SP, true);

        if(intent.getExtras() != null) {
            NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if(ni!=null && ni.getState() == NetworkInfo.State.CONNECTED && webProtectorEnable) {
                Log.d("RECEIVER","SI INTERNET");
                validateUpdate(context);
            }
        }
        // This check is separate from the connected branch, so a broadcast that carries both a
        // connected state and the no-connectivity flag starts the analyzer and then stops it.
        if(intent.getExtras() != null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE))
        {
            Log.d("RECEIVER","NO INTERNET");
            antiphishingHelper.stopWebAnalyzerService();
        }
    }

    private void validateUpdate(Context context) {
        boolean firstUpdateSuccessful = true;
        if (firstUpdateSuccessful) {
            antiphishingHelper.startWebAnalyzerService();
        }
    }

}
