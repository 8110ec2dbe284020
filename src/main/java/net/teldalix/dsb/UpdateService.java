package net.teldalix.dsb;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import net.teldalix.dsb.application.ConfApp;

/**
 * This is a service is used to execute the update task of the Malware Protector of the DSB SDK engine in background service
 */
public class UpdateService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("UPDATE","START SERVICE FOR SEARCH FOR UPDATES MALWARE PROTRECTOR MODULE");
        // Cancels the alarm that started this service before updating. update() schedules a new
        // one if automatic updates are on.
        stopUpdateBackgroundService(this);
        DSB.sdk(this).update();
        // If the process is killed, the service is not recreated. Only a new start or alarm runs
        // it again.
        return START_NOT_STICKY;
    }

    /**
     *Cancels the scheduling of the update task
     * @param myContext Context context of the application
     */

    public void stopUpdateBackgroundService(Context myContext) {
        AlarmManager alarmManager = (AlarmManager)myContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = PendingIntent.getService(myContext, ConfApp.REQUEST_CODE_UPDATE,new Intent(myContext, UpdateService.class), 0);
        intent.cancel();
        alarmManager.cancel(intent);
    }
}
