/*
 * Shows the stored secured messages in a ListView and keeps the list up to date. The ListView,
 * adapter, message list, context and controller are static, so the static removesms called from
 * CustomListAdapter rows can reach them. Both removal and the local "Msg" broadcast reload the
 * whole list from the controller and install a new adapter. onCreate must have run before
 * removesms is called.
 */
package net.teldalix.dsb.sms_protector;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;

import java.util.List;

public class SMSListActivity extends Activity {

    /**
     * Static so that removesms can reach them; each onCreate overwrites them, so they always point
     * at the most recently created instance.
     */
    static ListView list;
    static CustomListAdapter adapter;
    static List<SMSObject> ListMessage;
    private static Context myContext;
    public static SMSProtectorController controller;
    NotificationManager mNotificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myContext = this;

        Display display = getWindowManager().getDefaultDisplay();

        int width = getDisplaySize(display).x;
        int height = getDisplaySize(display).y;

        LinearLayout content = new LinearLayout(myContext);
        content.setMinimumWidth(width);
        content.setMinimumHeight(height);

        TableLayout.LayoutParams contentParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT);

        content.setOrientation(LinearLayout.VERTICAL);
        list = new ListView(myContext);

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 0);
        params.setMargins(20, 20, 20, 20);
        params.weight=1;

        list.setLayoutParams(params);

        controller = new SMSProtectorController(myContext);

        ListMessage = controller.getListMessage(false);
        // This first adapter gets the application context; later rebuilds pass myContext, which is
        // this activity.
        adapter = new CustomListAdapter(this.getApplicationContext(), ListMessage);

        list.setAdapter(adapter);

        setContentView(list, contentParams);

        // Registered here and unregistered in onDestroy. SMSProtectorBroadcast.saveMessage sends
        // "Msg" after storing a message, and that triggers the reload below.
        LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter("Msg"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        super.onDestroy();
    }

    /**
     * Deletes through the controller, then reads the list again so the removed row disappears; the
     * new adapter recomputes positions and ids.
     */
    public static void removesms(SMSObject sms){
        controller.deleteMessage(sms);

        ListMessage = controller.getListMessage(false);
        adapter = new CustomListAdapter(myContext, ListMessage);
        list.setAdapter(adapter);

    }

    private BroadcastReceiver onNotice = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Exceptions are only printed, so a failed reload leaves the previous list on screen.
            try {

                ListMessage = controller.getListMessage(false);
                adapter = new CustomListAdapter(myContext, ListMessage);
                list.setAdapter(adapter);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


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
}
