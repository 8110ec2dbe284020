/*
 * Gives a host app one entry point. Configuration is written to the private "dsb_preferences"
 * SharedPreferences, and message operations go to an SMSProtectorController built with the same
 * context. SMSProtectorBroadcast reads the filter list stored under "Numberfilter" from these same
 * preferences whenever an SMS arrives, so changes apply to later messages.
 */
package net.teldalix.dsb.sms_protector;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSProtectorAPI {

    private Context myContext;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private SMSProtectorController controller;


    public SMSProtectorAPI(Context mContext) {

        this.myContext = mContext;
        this.preferences = this.myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();

        this.controller = new SMSProtectorController(mContext);

    }


    /**
     * Each number becomes the object {"Numberfilter": number} inside a JSON array stored under the
     * same key. For example, {"123","456"} is stored as
     * [{"Numberfilter":"123"},{"Numberfilter":"456"}]. A null argument stores an empty array, so
     * no sender matches afterwards.
     */
    public void configureSMSFilterNumbers(String[] listnumber) {

        JSONArray numbersfilter = new JSONArray();

        if (listnumber != null) {

            for (int i = 0; i < listnumber.length; i++) {


                JSONObject item = new JSONObject();

                try {
                    item.put("Numberfilter", listnumber[i]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                numbersfilter.put(item);
            }

            this.editor.putString("Numberfilter", numbersfilter.toString());
            // commit writes synchronously, so the receiver sees the new list as soon as this
            // method returns.
            this.editor.commit();

        } else {

            this.editor.putString("Numberfilter", numbersfilter.toString());
            this.editor.commit();


        }


    }

    public void displaySecuredSMS() {

        Intent intent = new Intent(myContext, SMSListActivity.class);
        // NEW_TASK lets this start from a non-activity context such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.myContext.startActivity(intent);

    }

    public void scanInboxSMS() {
        this.controller.scanMessage();
    }

    /**
     * drawableId is a drawable resource id; this class only stores the three values and never
     * reads them back.
     */
    public void configureRogueSMSNotification(int drawableId, String title, String message) {
        this.editor.putInt(SMSProtectorPreferences.SMS_ICON_NOTIFICATION, drawableId);
        this.editor.putString("sms_title_notification", title);
        this.editor.putString("sms_message_notification", message);
        this.editor.commit();

    }

    public List<SMSObject> getAllSecuredSMS()
    {
        List<SMSObject> list = new ArrayList<SMSObject>();
        list = this.controller.getListMessage(false);
        return list;
    }

    public  List<SMSObject> getscanMessagelist()
    {
        List<SMSObject> list = new ArrayList<SMSObject>();
        list = this.controller.getscanMessagelist();
        return list;
    }

    public void importSMSinbox(Boolean check)
    {
        // Stored under the key SaveallMessage; nothing in this class reads it back.
        this.editor.putBoolean("SaveallMessage", check);
        this.editor.commit();
    }

    public void deleteSecuredSMS(SMSObject sms)
    {
        this.controller.deleteMessage(sms);
    }

    public void deleteAllSecuredSMS()
    {
        this.controller.deleteAllMessage();
    }




}
