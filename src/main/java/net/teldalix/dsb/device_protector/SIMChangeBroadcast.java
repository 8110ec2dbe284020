/*
 * Receives a SIM state broadcast and acts only when the extra "ss" reads "LOADED". It then records
 * the loaded SIM as a JSONObject keyed by SimInfoObject constants and passes it to
 * DeviceProtectorController.saveSIM. Below API 22 it reads the single SIM through TelephonyManager
 * and records slot "0". From API 22 on it walks the active subscriptions and records only the one
 * whose slot index matches the intent's "slot" extra. validValue stores empty or missing text as
 * "unknown", and exceptions inside either branch are caught and logged.
 */
package net.teldalix.dsb.device_protector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SIMChangeBroadcast extends BroadcastReceiver {

    /**
     * Nothing is recorded unless the intent carries extras and "ss" equals "LOADED". Any other SIM
     * state string is ignored.
     */
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String state = extras.getString("ss");
            if (state.equals("LOADED")) {
                // LOLLIPOP_MR1 is API 22. Older devices have no per-slot subscription list, so
                // only the default SIM can be read there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    try {
                        TelephonyManager telephoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        int simState = telephoneMgr.getSimState();
                        // Only SIM_STATE_READY leads to a save. Absent, network-locked, PIN- and
                        // PUK-locked states, and any state not listed here, fall through without
                        // recording anything.
                        switch (simState) {
                            case (TelephonyManager.SIM_STATE_ABSENT):
                                break;
                            case (TelephonyManager.SIM_STATE_NETWORK_LOCKED):
                                break;
                            case (TelephonyManager.SIM_STATE_PIN_REQUIRED):
                                break;
                            case (TelephonyManager.SIM_STATE_PUK_REQUIRED):
                                break;
                            case (TelephonyManager.SIM_STATE_READY):
                                DeviceProtectorController myController = DeviceProtectorController.getInstance(context);
                                JSONObject sim_obj = new JSONObject();
                                sim_obj.put(SimInfoObject.LINE_NUMBER, validValue(telephoneMgr.getLine1Number()));
                                // The serial number skips validValue. org.json's put removes the
                                // key when the value is null, so a missing serial leaves the entry
                                // out instead of storing "unknown".
                                sim_obj.put(SimInfoObject.SIM_SERIAL_NUMBER, telephoneMgr.getSimSerialNumber());
                                sim_obj.put(SimInfoObject.SUBSCRIBER_ID, validValue(telephoneMgr.getSubscriberId()));
                                sim_obj.put(SimInfoObject.DEVICE_SOFTWARE_VERSION, validValue(telephoneMgr.getDeviceSoftwareVersion()));
                                sim_obj.put(SimInfoObject.NETWORK_COUNTRY_ISO, validValue(telephoneMgr.getNetworkCountryIso()));
                                sim_obj.put(SimInfoObject.NETWORK_OPERATOR_NAME, validValue(telephoneMgr.getNetworkOperatorName()));
                                sim_obj.put(SimInfoObject.NETWORK_OPERATOR_CODE, validValue(telephoneMgr.getNetworkOperator()));
                                sim_obj.put(SimInfoObject.VOICE_MAIL, validValue(telephoneMgr.getVoiceMailAlphaTag()));
                                sim_obj.put(SimInfoObject.VOICE_MAIL_NUMBER, validValue(telephoneMgr.getVoiceMailNumber()));
                                // The legacy API exposes no slot index, so every snapshot from
                                // this branch is tagged as slot "0".
                                sim_obj.put(SimInfoObject.SLOT, "0");
                                // The time stamp is in milliseconds since the epoch, taken when
                                // the snapshot is built.
                                sim_obj.put(SimInfoObject.TIME_STAMP, System.currentTimeMillis());
                                myController.saveSIM(sim_obj);
                                break;
                        }
                    } catch (Exception e) {
                        Log.d("SIM", e.getMessage());
                    }

                } else {
                    try {
                        SubscriptionManager mSubscriptionManager = SubscriptionManager.from(context);
                        List<SubscriptionInfo> sil = mSubscriptionManager.getActiveSubscriptionInfoList();

                        if (sil != null) {
                            for (SubscriptionInfo subscriptionInfo : sil) {
                                // Bundle.getInt returns 0 when "slot" is absent, so such a
                                // broadcast matches the subscription in slot 0. For example,
                                // slot=1 saves only the SIM in the second slot.
                                if (subscriptionInfo.getSimSlotIndex() == extras.getInt("slot")) {
                                    DeviceProtectorController myController = DeviceProtectorController.getInstance(context);
                                    JSONObject sim_obj = null;
                                    try {
                                        sim_obj = new JSONObject();
                                        sim_obj.put(SimInfoObject.LINE_NUMBER, validValue(subscriptionInfo.getNumber()));
                                        sim_obj.put(SimInfoObject.SIM_SERIAL_NUMBER, subscriptionInfo.getIccId());
                                        // The subscription id is stored under SUBSCRIBER_ID; for
                                        // example, id 3 becomes "3".
                                        sim_obj.put(SimInfoObject.SUBSCRIBER_ID, validValue(String.valueOf(subscriptionInfo.getSubscriptionId())));
                                        // Fields with no SubscriptionInfo counterpart pass "",
                                        // which validValue turns into "unknown".
                                        sim_obj.put(SimInfoObject.DEVICE_SOFTWARE_VERSION, validValue(""));
                                        sim_obj.put(SimInfoObject.NETWORK_COUNTRY_ISO, validValue(subscriptionInfo.getCountryIso()));
                                        // String.valueOf turns a null carrier name into the text
                                        // "null", which validValue does not replace.
                                        sim_obj.put(SimInfoObject.NETWORK_OPERATOR_NAME, validValue(String.valueOf(subscriptionInfo.getCarrierName())));
                                        // getMnc returns an int, so the stored code is just the
                                        // network code without country code or leading zeros; for
                                        // example, 01 becomes "1".
                                        sim_obj.put(SimInfoObject.NETWORK_OPERATOR_CODE, validValue(String.valueOf(subscriptionInfo.getMnc())));
                                        sim_obj.put(SimInfoObject.VOICE_MAIL, validValue(""));
                                        sim_obj.put(SimInfoObject.VOICE_MAIL_NUMBER, validValue(""));
                                        sim_obj.put(SimInfoObject.SLOT, String.valueOf(subscriptionInfo.getSimSlotIndex()));
                                        sim_obj.put(SimInfoObject.TIME_STAMP, System.currentTimeMillis());
                                        myController.saveSIM(sim_obj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Sim", "Exception read sim" + e);
                    }
                }
            }
        }
    }


    /**
     * Maps null and "" to "unknown" and returns any other text unchanged, so "Vodafone" stays
     * "Vodafone" while "" becomes "unknown".
     */
    private String validValue(String value) {
        if (value == null || value.equals("")) {
            return "unknown";
        } else {
            return value;
        }
    }
}
