/*
 * Shows one SMS in full, built from intent extras: the sender in bold, the body, and the timestamp
 * with its time of day. When the extra sms_id or sms_id_no is non-zero, the screen was opened from
 * a notification. In that case the notification with that id is cancelled and a green or red
 * header is shown above the message. When sms_id is set, a second block under a red heading shows
 * the message held in SMSProtectorPreferences.SMS_OBJ. The activity calls finish whenever it is
 * paused, stopped or destroyed.
 */
package net.teldalix.dsb.sms_protector;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SMSActivity extends Activity {
    private Context context;
    NotificationManager mNotificationManager;
    ListView list;
    List<SMSObject> ListMessage;
    public SMSProtectorController controller;
    CustomListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // The address, timestamp and body extras must always be supplied, because the bundle is
        // used without a null check.
        Bundle bundle = getIntent().getExtras();

        final String OriginatingAddress = bundle.getString("OriginatingAddress");
        final long TimestampMillis = bundle.getLong("TimestampMillis");
        final String MessageBody = bundle.getString("MessageBody");

        // Both ids default to 0, which means no notification: nothing is cancelled and no header
        // is added. If both ids are set, sms_id takes precedence and sms_id_no is ignored.
        final int idnotify = bundle.getInt("sms_id", 0);
        final int idnotifyno = bundle.getInt("sms_id_no", 0);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // requestWindowFeature has to run before setContentView, which is only called at the end
        // of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        TableLayout.LayoutParams contentParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);

        Display display = getWindowManager().getDefaultDisplay();
        int width = getDisplaySize(display).x;
        int height = getDisplaySize(display).y;

        // The minimum width follows the screen, but the minimum height is fixed at 600 pixels
        // whatever the screen height.
        content.setMinimumWidth(width);
        content.setMinimumHeight(600);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(width, height);
        params.setMargins(10, 10, 10, 10);

        String currentLanguage = getResources().getConfiguration().locale.getLanguage();

        if(idnotify != 0 ){
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification that led here, using the id it was posted with, so it does
            // not stay in the shade.
            mNotificationManager.cancel(idnotify);


            TextView textview = new TextView(context);

            if (currentLanguage.equalsIgnoreCase("es"))
                textview.setText("SMS original");
            else
                textview.setText("SMS original");

            textview.setTextColor(Color.GREEN);
            textview.setTextSize(20);
            textview.setPadding(20,100,0,30);

            content.addView(textview);

        } else  if(idnotifyno != 0 ){
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(idnotifyno);


            TextView textview = new TextView(context);

            // Only the wording depends on the language; the red colour marks this branch apart
            // from the green header above.
            if (currentLanguage.equalsIgnoreCase("es"))
                textview.setText("SMS Sospechoso");
            else
                textview.setText("Rogue SMS Detected");

            textview.setTextColor(Color.RED);
            textview.setTextSize(20);
            textview.setPadding(20,100,0,30);

            content.addView(textview);


        }




        LinearLayout principal = new LinearLayout(context);
        principal.setOrientation(LinearLayout.HORIZONTAL);
        // The sender row is fixed at 60 pixels high; the same params object is reused for the
        // second sender row in the sms_id block.
        TableLayout.LayoutParams parLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, 60);
        parLayoutParams.setMargins(20,30,0,0);
        principal.setLayoutParams(parLayoutParams);

        principal.setGravity(Gravity.LEFT);

        final TextView textview = new TextView(context);

        textview.setTypeface(Typeface.DEFAULT_BOLD);
        textview.setTextSize(14);

        textview.setText(OriginatingAddress);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.LEFT);


        layout.addView(textview);

        principal.addView(layout);



        content.addView(principal);

        TextView textview2 = new TextView(context);
        textview2.setText(MessageBody);
        // params is replaced here and then shared by the body and timestamp views, and by the
        // stored message's body and timestamp views, so all four get the same margins.
        params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(20, 30, 0, 0);
        textview2.setLayoutParams(params);

        content.addView(textview2);

        TextView textviewtime = new TextView(context);

        textviewtime.setLayoutParams(params);
        textviewtime.setText(getDate(TimestampMillis));



        content.addView(textviewtime);




        // Only the sms_id path shows the stored message, and it reads
        // SMSProtectorPreferences.SMS_OBJ directly, so that static must hold a message before this
        // screen is opened with sms_id.
        if(idnotify != 0 ){

            final TextView textviewfinal = new TextView(context);
            if (currentLanguage.equalsIgnoreCase("es"))
                textviewfinal.setText("SMS alterado");
            else
                textviewfinal.setText(SMSProtectorPreferences.SMS_TITLE_FINAL_EN);

            textviewfinal.setPadding(20,100,0,30);
            textviewfinal.setTextColor(Color.RED);
            textviewfinal.setTextSize(20);

            content.addView(textviewfinal);







            LinearLayout principalFinal = new LinearLayout(context);
            principalFinal.setOrientation(LinearLayout.HORIZONTAL);
            principalFinal.setLayoutParams(parLayoutParams);

            principalFinal.setGravity(Gravity.LEFT);

            TextView textviewa = new TextView(context);
            textviewa.setText(SMSProtectorPreferences.SMS_OBJ.OriginatingAddress);
            textviewa.setTypeface(Typeface.DEFAULT_BOLD);
            textviewa.setTextSize(14);

            LinearLayout layouta = new LinearLayout(context);
            layouta.setOrientation(LinearLayout.HORIZONTAL);
            layouta.setGravity(Gravity.LEFT);


            layouta.addView(textviewa);

            principalFinal.addView(layouta);



            content.addView(principalFinal);




            // Each assignment to textviewa creates a new view, so the address, body and timestamp
            // views added earlier all stay in the layout.
            textviewa = new TextView(context);
            textviewa.setText(SMSProtectorPreferences.SMS_OBJ.MessageBody);


            textviewa.setLayoutParams(params);
            content.addView(textviewa);



            textviewa = new TextView(context);

            textviewa.setLayoutParams(params);
            textviewa.setText(getDate(SMSProtectorPreferences.SMS_OBJ.TimestampMillis));



            content.addView(textviewa);



        }


        // contentParams asks for the full window in both directions.
        setContentView(content, contentParams);
    }

    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
    private static Point getDisplaySize(final Display display) {

        final Point point = new Point();
        try {
            display.getSize(point);
        } catch (java.lang.NoSuchMethodError ignore) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }

        return point;
    }

    private String getDate(long time){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        // Unlike the list row, this pattern includes 24-hour time to the second.
        String date = DateFormat.format("dd-MM-yyyy HH:mm:ss", cal).toString();
        return date;
    }

    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        finish();
    }
}
