package net.teldalix.dsb;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import net.teldalix.dsb.application.ConfApp;
import net.teldalix.dsb.application.HttpsConnectionHelper;
import net.teldalix.dsb.connection_protector.ConnectionController;
import net.teldalix.dsb.connection_protector.ConnectionProtectorAPI;
import net.teldalix.dsb.device_protector.DeviceProtectorAPI;
import net.teldalix.dsb.device_protector.DeviceProtectorController;
import net.teldalix.dsb.device_protector.properties.DeviceDynamicPropertiesController;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.UsernameController;
import net.teldalix.dsb.licensing.events.EventSenderController;
import net.teldalix.dsb.malware_protector.MalwareProtectorAPI;
import net.teldalix.dsb.malware_protector.analyzer.MalwareAnalyzerController;
import net.teldalix.dsb.sms_protector.SMSProtectorAPI;
import net.teldalix.dsb.web_protector.WebProtectorAPI;
import net.teldalix.dsb.web_protector.antiphishing.AntiphishingController;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

/**
 * Entry point of the SDK. One shared instance holds the protector APIs and the "dsb_preferences"
 * store, which keeps both the settings and the update-running flag.
 */
public class DSB {

    public DeviceProtectorAPI DEVICE_PROTECTOR_API;
    public MalwareProtectorAPI MALWARE_PROTECTOR_API;
    public WebProtectorAPI WEB_PROTECTOR_API;
    public SMSProtectorAPI SMS_PROTECTOR_API;
    public ConnectionProtectorAPI CONNECTION_PROTECTOR_API;

    /**
     * The tag is this instance itself, passed to ESLog as the source of each log line.
     */
    private Object TAG=this;
    private Context myContext;
    private static volatile DSB INSTANCE = null;
    private LicensingController licensingController;
    private EventSenderController eventSender;
    private UpdateListener updateListener;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    /**
     * Only the context from the first call is kept. Later calls return the existing instance and
     * ignore their context.
     */
    public static DSB sdk(Context context) {
        createInstance(context);
        return INSTANCE;
    }

    private static void createInstance(Context context) {

        // The outer check lets callers skip the lock once the instance exists. The inner check
        // stops two threads that passed the outer one from both constructing it.
        if (INSTANCE == null) {
            synchronized (DSB.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DSB(context);
                }
            }
        }
    }

    private DSB(Context context) {
        this.myContext=context;
        // All settings live in this private preferences file. One editor is reused, and every
        // write in this class commits synchronously.
        preferences=this.myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
        editor=preferences.edit();
        licensingController=new LicensingController(myContext);
        // Controllers and APIs are built eagerly, so the first sdk call pays for all of them.
        eventSender=EventSenderController.getInstance(myContext);
        DEVICE_PROTECTOR_API=new DeviceProtectorAPI(myContext);
        MALWARE_PROTECTOR_API=new MalwareProtectorAPI(myContext);
        WEB_PROTECTOR_API=new WebProtectorAPI(myContext);
        SMS_PROTECTOR_API=new SMSProtectorAPI(myContext);
        CONNECTION_PROTECTOR_API=new ConnectionProtectorAPI(myContext);
    }

    /**
     * Downloads cloud properties on a background thread, then stores the key and runs the rest of
     * start-up on the main thread.
     */
    public void init(final String licenseKey) {
        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(2), "start method", true);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // This finishes before onPostExecute begins, so every start-up step below runs
                // after the download.
                DeviceDynamicPropertiesController.getInstance(myContext).downloadCloudProperties();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The key is stored before update() is called, so its background task can read it
                // back from "license_key".
                editor.putString("license_key", licenseKey);
                // Clears the update-running flag, so a flag left true by an interrupted earlier
                // run cannot block this update.
                editor.putBoolean("success_update", false);
                // Reset on every start. Nothing in this class sets it to true.
                editor.putBoolean("malware_scanning_ongoing", false);
                editor.commit();
                // Updating on init is on unless setUpdateOnInit(false) was stored.
                boolean startUpdating = preferences.getBoolean("start_update", true);
                AntiphishingController.getInstance(myContext).initDSBBlockPage();
                if (startUpdating) {
                    update();
                }
                // The web analyzer service is started only on API level 22 and below.
                if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP_MR1){
                    AntiphishingController.getInstance(myContext).startWebAnalyzerService();
                }
                ConnectionController.getInstance(myContext).downloadCertificatesTask();
                ConnectionController.getInstance(myContext).downloadConnectionBlockingRulesTask();
                // Uses the key passed to init, not the stored one.
                eventSender.sentDailyRunEvent(licenseKey,true,false,false);
            }
        }.execute();

        // Runs at once on the calling thread, before the background download finishes.
        DEVICE_PROTECTOR_API.verifySIMChange();
    }

    /**
     * This method allows to change the version of the DSB SDK component
     * @param version String version of the SDK component
     */
    public void changeDSBVersion(String version) {
        // Committed synchronously. Nothing in this class reads the stored version back.
        editor.putString("dsb_version", version);
        editor.commit();
    }

    /**
     * This method allows to update the signatures of the MALWARE PROTECTOR and WEB PROTECTOR modules of the DSB SDK,
     * also allows to scan the device based if user scanning device is in the preferences enabled.
     */
    public void update() {
        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(2), "start update", true);
        // "success_update" works as a running flag: doInBackground sets it true and onPostExecute
        // sets it false. A call made while the flag is true only logs and returns false.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The listener may be null. This runs before doInBackground starts.
                if(updateListener!=null){
                    updateListener.onPreUpdate();
                }
            }

            @Override
            protected void onPostExecute(Boolean allowMalwareScan) {
                // onPostUpdate fires even when the work was skipped because the flag was already
                // set.
                super.onPostExecute(allowMalwareScan);
                if(updateListener!=null){
                    updateListener.onPostUpdate();
                }
                ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(1), "Enable Automatic Malware scanning:"+allowMalwareScan, true);
                // True only if the license check returned a response and "scan_malware" is set.
                if(allowMalwareScan)
                    MalwareAnalyzerController.getInstance(myContext).scanMalware();
                // Resets the running flag after every task, whether the task did the work or
                // skipped it.
                editor.putBoolean("success_update", false);
                editor.commit();
                ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(1), "finish update", true);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean allowMalwareScan=false;
                // true means an update is in progress, not that one succeeded.
                boolean updateRunning = preferences.getBoolean("success_update", false);
                if (!updateRunning) {
                    editor.putBoolean("success_update", true);
                    editor.commit();
                    // Rescheduling is on unless setAutomaticUpdateEnabled(false) stored false.
                    boolean automaticUpdates = preferences.getBoolean("automatic_update", true);
                    // Null if init has never stored a key. The value is passed to
                    // licenseValidation as it is.
                    String licenseKey = preferences.getString("license_key", null);
                    String currentLicenseResponse=licensingController.licenseValidation(licenseKey);
                    // A null response skips the blacklist updates, the install event and the
                    // device scan. The app check, pending events and rescheduling below still run.
                    if(currentLicenseResponse!=null) {
                        MalwareAnalyzerController.getInstance(myContext).updateMalwareBlackList(currentLicenseResponse);
                        AntiphishingController.getInstance(myContext).updateBrowsingBlackList(currentLicenseResponse);
                        // "first_run" is cleared after sending, so the install event goes out only
                        // on the first run that gets a license response.
                        if (isFirstRun()) {
                            ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(1), "First Run", true);
                            eventSender.sendInstallEvent(licensingController.getChainLicenseKey());
                            editor.putBoolean("first_run", false);
                            editor.commit();
                        }
                        allowMalwareScan=preferences.getBoolean("scan_malware", false);
                        // The device scan defaults to on, while "scan_malware" above defaults to
                        // off.
                        boolean allowDeviceScan=preferences.getBoolean("allow_device_scan_on_init", true);
                        ESLog.sdk(DSB.this.myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(1), "Enable Device Scan Status:"+allowDeviceScan, true);
                        if(allowDeviceScan)
                            DEVICE_PROTECTOR_API.scanDeviceStatus();
                    }
                    // Runs whether or not the license check returned a response.
                    boolean checkAppStatus=preferences.getBoolean("automatic_app_status_scan", true);
                    ESLog.sdk(DSB.this.myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(1), "Enable Check App Integriy:"+checkAppStatus, true);
                    if(checkAppStatus)
                        DeviceProtectorController.getInstance(myContext).checkApp(false);
                    // Pending events are sent on every update that is not skipped, licensed or
                    // not.
                    eventSender.sendAllPendingEvents();
                    ESLog.sdk(DSB.this.myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(1), "Enable Automatic update:"+automaticUpdates, true);
                    // Each run schedules only the next one, so automatic updates continue as a
                    // chain of single alarms.
                    if (automaticUpdates) {
                        scheduleUpdateBackgroundService();
                    }
                }else{
                    ESLog.sdk(DSB.this.myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(2), "Update task already running", true);
                }

                return allowMalwareScan;
            }
        }.execute();
    }

    private void scheduleUpdateBackgroundService() {
        // Value in milliseconds. The default of 7200000 ms is 2 hours.
        long updateInterval=preferences.getLong("update_interval", ConfApp.DEFAULT_UPDATE_INTERVAL);
        Log.d("UPDATE","programming next update");
        AlarmManager am = (AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);
        // Uses request code 2001 with an UpdateService intent. Cancelling must build the same pair
        // to match this PendingIntent.
        PendingIntent op = PendingIntent.getService(myContext, ConfApp.REQUEST_CODE_UPDATE, new Intent(myContext, UpdateService.class), 0);
        // ELAPSED_REALTIME counts from boot and does not wake the device. This is a single alarm,
        // and on API 19 and above its timing may be inexact.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + updateInterval, op);
    }

    private boolean isFirstRun() {
        // true until update() stores false after sending the install event.
        return preferences.getBoolean("first_run", true);
    }

    /**
     * This method allows enabling that each time the SDK is initialized,
     * it also updates the signatures of the malware and attempts phishing of the WEB PROTECTOR module.
     * By default each time the SDK is initialized the signatures will be update.
     * @param enable Boolean to enable the feature
     */
    public void setUpdateOnInit(boolean enable) {
        // Read by init() as "start_update", so the change takes effect on the next init.
        editor.putBoolean("start_update", enable);
        editor.commit();
    }

    /**
     * This method establishes a callback to inform whenever the pre- and post-updated of the component DSB are.
     * @param updateListener UpdateListener callback
     */
    public void setUpdateListener(UpdateListener updateListener) {
        // Read by update tasks, which check for null, so passing null removes the callbacks.
        this.updateListener = updateListener;
    }

    /**
     * This method allows to set if the events monitored by the components of the DSB will be sent.
     * @param enable Allows to establish if you want to submit the events.
     */
    public void setEventsReportingEnabled(boolean enable) {
        editor.putBoolean("submit_events", enable);
        editor.commit();
    }

    /**
     * This method allows to enable the automatic search of updates DSB.
     * By default the automatic search enabled every 2 hours.
     * @param enable Allows to establish if you want to enable the automatic search for updates of DSB
     */
    public void setAutomaticUpdateEnabled(boolean enable) {
        // Enabling starts UpdateService right away, which runs an update. Disabling cancels the
        // pending alarm and stops the service.
        if(enable)
            launchAutomaticUpdates();
        else
            stopAutomaticUpdates();
        // update() reads this flag and reschedules only when it is true.
        editor.putBoolean("automatic_update", enable);
        editor.commit();
    }

    private void launchAutomaticUpdates() {
        Intent service=new Intent(myContext,UpdateService.class);
        myContext.startService(service);
    }

    private void stopAutomaticUpdates() {
        Log.d("UPDATE","Stoping automatic updates");
        AlarmManager alarmManager = (AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);
        Intent service=new Intent(myContext,UpdateService.class);
        // Same request code and intent as scheduleUpdateBackgroundService, so this matches the
        // scheduled alarm.
        PendingIntent intent = PendingIntent.getService(myContext, ConfApp.REQUEST_CODE_UPDATE, service, 0);
        intent.cancel();
        alarmManager.cancel(intent);
        myContext.stopService(service);
    }

    /**
     * This method allows configure the update interval of the automatic search for updates DSB.
     * By default the automatic search enabled every 2 hours.
     * @param updateIntervalInMillis Update Interval in milliseconds
     */
    public void setAutomaticUpdateInterval(long updateIntervalInMillis) {
        // Stored in milliseconds. It applies when the next alarm is scheduled, not to one already
        // set.
        editor.putLong("update_interval", updateIntervalInMillis);
        editor.commit();
    }

    /**
     * This method allows obtain the identifier of information API DSB.
     * @return KEY information API DSB .
     */
    public String getInformationAPI(){
        String informationAPI_ID = eventSender.getInformationAPI_ID();
        return informationAPI_ID;
    }

    /**
     * This method allows obtain the identifier of the device.
     * @return Device ID
     */
    public String getDeviceID(){
        String deviceID = eventSender.getDeviceID();
        return deviceID;
    }

    /**
     * Passed straight to HttpsConnectionHelper. DSB keeps no reference to it.
     */
    public void setBlockedConnectionListener(BlockedConnectionListener blockedConnectionListener){

        HttpsConnectionHelper.getInstance(myContext).setBlockedConnectionListener(blockedConnectionListener);

    }

    /**
     * publicKeyID and cipher are passed through unchanged to UsernameController.
     */
    public void setEventReportingUsername(String username, int publicKeyID, boolean cipher){
        UsernameController.getInstance(myContext).setUsername(username, publicKeyID, cipher);
    }

}
