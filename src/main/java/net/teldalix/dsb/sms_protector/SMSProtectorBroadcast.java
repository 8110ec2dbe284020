package net.teldalix.dsb.sms_protector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.io.File;

import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSProtectorBroadcast extends BroadcastReceiver {

    final SmsManager sms = SmsManager.getDefault();
    private SharedPreferences preferences;

    /**
     * The receiver instance itself is the tag object passed to ESLog.
     */
    private Object TAG = this;

    public void onReceive(Context context, Intent intent) {

        // The PDU parsing, the preference reads and the inbox query all run on a new thread per
        // broadcast rather than on the thread that calls onReceive.
        MessageThread messageThread = new MessageThread(intent,
                context);
        messageThread.start();

    }

    public class MessageThread extends Thread {

        Intent intent;
        Context context;

        private MessageThread(Intent intent, Context context) {
            this.intent = intent;
            this.context = context;
        }

        @Override
        public void run() {
            preferences = context.getSharedPreferences(
                    "dsb_preferences", Context.MODE_PRIVATE);

            try {
                String senderNum;
                String message;

                Object[] pdus = null;
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    pdus = (Object[]) bundle.get("pdus");
                }
                // The sender comes from the first PDU. A long message arrives split into several
                // PDUs, and its body is their texts joined in order.
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus[0]);
                // The display address is used for filter matching and saving; the raw originating
                // address is only used for the log line.
                senderNum = sms.getDisplayOriginatingAddress();
                message = sms.getMessageBody().toString();
                for (int i = 1; i < pdus.length; i++) {
                    message += SmsMessage.createFromPdu((byte[]) pdus[i]).getMessageBody();
                }

                String address = sms.getOriginatingAddress();



                ESLog.sdk(context).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(2), "SMS received address:" + address, true);

                JSONArray array = new JSONArray();

                String arrayjson = preferences.getString(
                        "Numberfilter", null);

                // Without a stored filter list, no message is saved at all.
                if (arrayjson != null) {
                    array = new JSONArray(arrayjson);
                    for (int j = 0; j < array.length(); j++) {

                        JSONObject object = (JSONObject) array.get(j);
                        // Matching uses exact string equality, so a number stored with a different
                        // prefix or spacing does not match. A number listed twice calls
                        // saveMessage twice for the same SMS.
                        if (senderNum.equals(object
                                .getString("Numberfilter"))) {
                            saveMessage(senderNum, message, context);
                        }
                    }
                } else {
                    Log.e("SmsReceiver", "no set filter numbers");

                }
            } catch (Exception e) {
                // Any failure, such as a bundle without pdus or malformed filter JSON, is logged
                // here and the SMS is skipped.
                Log.e("SmsReceiver", "Exception smsReceiver" + e);

            }
        }
    }

    public void saveMessage(String senderNum, String message, Context context) {
		try {
// Gives the new message time to appear in the inbox before it is queried.
Thread.sleep(1000);
			Uri inboxUri = Uri.parse("content://sms/inbox");
			// Columns are read by index: 0 is _id, 2 is address, 4 is date and 5 is body. Only
			// rows whose address equals the matched filter number are returned.
			Cursor c = context.getContentResolver().query(inboxUri, new String[] { "_id", "thread_id", "address","person", "date", "body" }, "address = ?" , new String[] {senderNum}, null);

			int idsmsdetect;
			String address;
			long timestampMillis;
			String body;
			try {
				// If the query returns no rows, getInt throws, the outer catch logs the error, and
				// nothing is stored.
				c.moveToFirst();
				idsmsdetect = c.getInt(0);
				address = c.getString(2);
				timestampMillis = c.getLong(4);
				body = c.getString(5);
				// importSMSinbox(true): the sender's other inbox SMS not secured yet are secured as well.
				File dir = context.getDir(preferences.getString("license_key", SMSProtectorPreferences.DIRDEFAULT), Context.MODE_PRIVATE);
				// Walks the rows after the first one and re-reads the flag on each pass; when the
				// flag is false, no other rows are stored.
				while (preferences.getBoolean(SMSProtectorPreferences.SAVEALLMESSAGE, false) && c.moveToNext()) {
					if (!new File(dir, String.valueOf(c.getLong(4))).exists()) {
						JSONObject other = new JSONObject();
						other.put("IDMESSAGE", c.getInt(0));
						other.put("TimestampMillis", c.getLong(4));
						other.put("OriginatingAddress", c.getString(2));
						other.put("MessageBody", c.getString(5));
						other.put("Visibility", true);
						new SMSProtectorController(context).storeSecuredSMS(other);
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
    		
            // The first row must carry the same address and body as the received SMS; otherwise
            // this message is not stored, though rows from the loop above may already have been.
            if(address.equals(senderNum) && body.equals(message))
            {
                JSONObject item = new JSONObject();

                try {

                    item.put("IDMESSAGE", idsmsdetect);
                    item.put("TimestampMillis",
                            timestampMillis);
                    item.put("OriginatingAddress",
                            senderNum);
                    item.put("MessageBody", message);
                    item.put("Visibility", true);


                    SMSProtectorController controller = new SMSProtectorController(
                            context);
                    controller.storeSecuredSMS(item);




                    // Sent only after the message is stored, so SMSListActivity reloads only when
                    // there is something new.
                    Intent msgrcv = new Intent("Msg");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            msgrcv);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
		} catch (Exception e) {
			Log.d("SMS_SECURITY_API", "Error scanMessage: " + e.getMessage());
		}
              
    }


}
