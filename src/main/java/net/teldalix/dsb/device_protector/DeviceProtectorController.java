/*
 * Collects app and device status, samples sensors and battery into preferences and append-only log
 * files, takes a location fix, sends nested JSON scans in the background, and tracks SIM changes
 * with an encrypted history. startPrimaryDeviceSensors starts the listeners and the battery
 * receiver. They write face-down, proximity, plug, battery level and latitude/longitude into the
 * "dsb_preferences" store, and append throttled lines to position_log.txt and battery_log.txt.
 * newScanDeviceStatus gathers analytics objects, turns them into JSON and sends them; a successful
 * send deletes both log files. verifySIMChange compares each slot's SIM serial with an encrypted
 * stored copy and calls saveSIM, which updates the per-slot record, appends to the history and
 * notifies a registered listener. All writers share one SharedPreferences file through a single
 * editor.
 */
package net.teldalix.dsb.device_protector;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import net.teldalix.dsb.application.EncryptHelper;
import net.teldalix.dsb.application.UtilHelper;
import net.teldalix.dsb.device_protector.analytics.DeviceNetworkAnalytics;
import net.teldalix.dsb.device_protector.analytics.DeviceSensorsAnalytics;
import net.teldalix.dsb.device_protector.analytics.DeviceSystemAnalytics;
import net.teldalix.dsb.device_protector.analytics.status.AppStatus;
import net.teldalix.dsb.device_protector.analytics.status.BatteryInfo;
import net.teldalix.dsb.device_protector.analytics.status.DeviceLocation;
import net.teldalix.dsb.device_protector.analytics.status.DeviceNetwork;
import net.teldalix.dsb.device_protector.analytics.status.DeviceSensors;
import net.teldalix.dsb.device_protector.analytics.status.DeviceStatus;
import net.teldalix.dsb.device_protector.analytics.status.DeviceSystem;
import net.teldalix.dsb.device_protector.analytics.status.NetworkInterfaces;
import net.teldalix.dsb.device_protector.analytics.status.Position;
import net.teldalix.dsb.device_protector.analytics.status.ScreenResolutions;
import net.teldalix.dsb.device_protector.analytics.status.SoftKeyBoard;
import net.teldalix.dsb.device_protector.analytics.status.StorageMemory;
import net.teldalix.dsb.device_protector.analytics.status.VersionSystem;
import net.teldalix.dsb.device_protector.antipharming.AntipharmingHelper;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.events.EventSenderController;
import net.teldalix.dsb.web_protector.antiphishing.WebUtilsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared controller for status collection. getInstance hands out one lazily created instance, but
 * the constructor is public, so other instances can exist, each with its own editor on the same
 * preferences file.
 */
@SuppressLint("NewApi")
public class DeviceProtectorController {
    /**
     * volatile is required for the double-checked locking in createInstance; without it another
     * thread could see a non-null reference to an object whose fields are not yet visible.
     */
    private static volatile DeviceProtectorController INSTANCE = null;

    /**
     * Context given at construction, used for every system service, package query and file path;
     * the static instance keeps it reachable for the life of the process.
     */
    private Context myContext;
    private AntipharmingHelper antipharmingHelper;
    private LicensingController licensingController;
    private EventSenderController eventSender;
    private SharedPreferences preferences;
    /**
     * Single editor shared by the sensor listeners, the battery receiver, the location listeners
     * and the SIM code. Puts made by one of them are written by whichever commit runs next.
     */
    private SharedPreferences.Editor editor;
    private SensorManager sensorManager;
    /**
     * Both managers come from the same LOCATION_SERVICE; one is used for GPS updates, the other
     * for network updates.
     */
    LocationManager mlocManager;
    LocationManager mlocManager2;

    /**
     * Listeners for the GPS and network providers; each removes both registrations on the first
     * fix.
     */
    PrimaryLocationListener mlocListener;
    SecondLocationListener mlocListener2;

    /**
     * Only the context passed on the first call is used; contexts passed on later calls are
     * ignored once INSTANCE exists.
     */
    public static DeviceProtectorController getInstance(Context myContext) {
        createInstance(myContext);
        return INSTANCE;
    }

    /**
     * The outer null check skips the lock once the instance exists. The inner check, taken under
     * the class lock, stops two threads that both saw null from each building an instance.
     */
    private static void createInstance(Context myContext) {
        if (INSTANCE == null) {
            synchronized (DeviceProtectorController.class) {
                if (INSTANCE == null)
                    INSTANCE = new DeviceProtectorController(myContext);
            }
        }
    }

    // ----------------------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------------------
    public DeviceProtectorController(Context context){
        // The context must be set first, because every helper and service built below is created
        // from it.
        myContext = context;

        //Inicialize
        licensingController = new LicensingController(myContext);
        antipharmingHelper = new AntipharmingHelper(myContext);
        eventSender = EventSenderController.getInstance(myContext);
        // Private preferences file; checkApp opens the same name again, so both reads see the same
        // values.
        preferences = myContext.getSharedPreferences("dsb_preferences",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        sensorManager = (SensorManager) myContext
                .getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Delegates to AntipharmingHelper and returns its answer unchanged.
     */
    public boolean isHostInfected(){
        return antipharmingHelper.isHostInfected();
    }

    /**
     * Sends nothing when the app is signed with the debug certificate. With send true it always
     * sends the app status. With send false it sends only when the value stored under key "1.0" is
     * missing or differs from versionCode. This method reads that key but never writes it.
     */
    public void checkApp(boolean send) {
        if (!isDebuggable(myContext)) {
            // app is not in debug mode
            PackageInfo pInfo;
            try {
                AppStatus app = new AppStatus();
                JSONObject jsonStatus = new JSONObject();
                // Flags 0 are enough here because only name, label, path and version fields are
                // read, not signatures.
                pInfo = myContext.getPackageManager().getPackageInfo(
                        myContext.getApplicationInfo().packageName, 0);
                app.appName = pInfo.applicationInfo.loadLabel(
                        myContext.getPackageManager()).toString();
                app.packageName = myContext.getApplicationInfo().packageName;
                app.path = pInfo.applicationInfo.sourceDir;
                // The signature field holds the value UtilHelper.getHashSHA256 returns for the
                // installed APK path, not the signing certificate.
                app.signature = UtilHelper
                        .getHashSHA256(app.path);
                app.versionCode = String.valueOf(pInfo.versionCode);
                app.versionName = pInfo.versionName;
                // A JSONException is only printed, so a partly filled object can still be sent
                // below.
                try {
                    jsonStatus.put(AppStatus.SIGNATURE, app.signature);
                    jsonStatus.put(AppStatus.APPNAME, app.appName);
                    jsonStatus.put(AppStatus.PACKAGENAME,
                            app.packageName);
                    jsonStatus.put(AppStatus.OS, "Android");
                    jsonStatus.put(AppStatus.PATH, app.path);
                    jsonStatus.put(AppStatus.VERSIONCODE,
                            app.versionCode);
                    jsonStatus.put(AppStatus.VERSIONNAME,
                            app.versionName);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!send)
                {
                    SharedPreferences prefs;
                    prefs = myContext.getSharedPreferences(
                            "dsb_preferences", myContext.MODE_PRIVATE);
                    // Example: stored "12" and versionCode 13 give "12" != "13", so an event is
                    // sent. Stored "13" sends nothing. Nothing stored reads as "-1" and sends.
                    String version = prefs.getString(
                            "1.0", "-1");
                    if (version.equals("-1")) {
                        senAppStatusEvent(jsonStatus.toString(),
                                app.versionCode);
                        return;
                    } else {
                        if (!version.equals(app.versionCode)) {
                            senAppStatusEvent(jsonStatus.toString(),
                                    app.versionCode);
                        }
                        return;
                    }
                } else
                    senAppStatusEvent(jsonStatus.toString(), app.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Subject name of the default debug signing certificate made by the Android build tools.
     * isDebuggable compares each signing certificate's subject against it.
     */
    private static final X500Principal DEBUG_DN = new X500Principal(
            "CN=Android Debug,O=Android,C=US");

    /**
     * Returns true when any signing certificate's subject equals DEBUG_DN. Returns false if there
     * are no signatures, the package cannot be found or a certificate cannot be parsed.
     */
    private boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            // GET_SIGNATURES is needed; without it pinfo.signatures is not filled in.
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            for (int i = 0; i < signatures.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(
                        signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf
                        .generateCertificate(stream);
                // X500Principal.equals compares the distinguished names, not their exact string
                // spelling.
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                Log.i("STATUS", "debug mode = " + debuggable);
                // Breaking on the first match keeps true; without it a later non-debug certificate
                // would overwrite the result with false.
                if (debuggable)
                    break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return debuggable;
    }

    // ****************************************************************************
    // Functions managing device status scan
    // ****************************************************************************

    public void startPrimaryDeviceSensors() {

        // ------ accelerometer -------
        List<Sensor> sensorList = sensorManager.getSensorList(
                Sensor.TYPE_ACCELEROMETER);
        // Registers accelerometer and proximity listeners when those sensors exist, the battery
        // receiver, and GPS plus network location updates, then sets primary_sensor_active. Each
        // call registers another set. Nothing in this class sets the flag back to false.
        Sensor sensorAccelerometer = null;
        // Devices without an accelerometer skip this block entirely; only the first sensor of the
        // type is used.
        if (sensorList.size() > 0) {
            sensorAccelerometer = sensorList.get(0);
            SensorEventListener accelerometerListener = new SensorEventListener() {
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                public void onSensorChanged(SensorEvent event) {
                    // values[0..2] are acceleration in m/s² along x, y and z, with gravity
                    // included.
                    float x = event.values[0];
                    float y = event.values[1];
                    float z = event.values[2];

                    // If z is close to -9.8 then device is face down
                    boolean isFaceDown = (z > -10.5 && z < -9.5) ? true: false;
                    // Writing only on a change avoids a commit on every event at the fastest
                    // sensor rate.
                    if (preferences.getBoolean(
                            "face_down", false) != isFaceDown) {
                        editor.putBoolean(
                                "face_down",
                                isFaceDown);
                        editor.commit();
                    }

                    // Read the interval for checking device sensors
                    long current_time_ms = System.currentTimeMillis();
                    // A missing key reads as 0, so the first event after install always logs.
                    long next_device_status_interval_a = preferences
                            .getLong(
                                    "next_device_status_interval_a",
                                    0);
                    // Example: interval 60000 ms and an event at time 1000 log a line and store
                    // 61000 as the next time. Events before 61000 skip logging, but still update
                    // face_down above.
                    if (current_time_ms >= next_device_status_interval_a) {
                        long device_status_interval_ms = preferences.getLong(
                                "check_device_interval",
                                DeviceProtectorPreferences.DEFAULT_CHECK_DEVICE_INTERVAL);
                        // calculate next logging time
                        editor.putLong(
                                "next_device_status_interval_a",
                                (current_time_ms + device_status_interval_ms));

                        // Log position and proximity status
                        boolean proximitySensorStatus = preferences
                                .getBoolean(
                                        "proximity_active",
                                        false);
                        long position_time_log = current_time_ms;
                        // Line format is time|x|y|z|proximity, for example
                        // "5000|0.1|0.2|-9.8|true". The proximity value is the last state stored
                        // by the proximity listener.
                        String posLog = String.valueOf(position_time_log) + "|"
                                + String.valueOf(x) + "|" + String.valueOf(y)
                                + "|" + String.valueOf(z) + "|"
                                + String.valueOf(proximitySensorStatus);
                        appendLog(posLog, 0);
                        // The commit persists the new next-log time. Without it, getLong would
                        // keep returning the old time and every event would append a line.
                        editor.commit();

                    }

                }
            };
            // Delivery runs at the fastest rate; only logging is throttled by the stored next-log
            // time.
            sensorManager.registerListener(accelerometerListener,
                    sensorAccelerometer, SensorManager.SENSOR_DELAY_FASTEST,
                    null);
        }

        // ----- proximity -------
        sensorList = sensorManager
                .getSensorList(Sensor.TYPE_PROXIMITY);
        Sensor sensorProximity = null;

        if (sensorList.size() > 0) {
            sensorProximity = sensorList.get(0);
            SensorEventListener proximityListener = new SensorEventListener() {
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                public void onSensorChanged(SensorEvent event) {
                    float x = event.values[0];
                    boolean proximitySensorIsActive;
                    // Only an exact 0 counts as near; any other reading, such as the sensor's
                    // maximum range, counts as far.
                    if (x == 0) {
                        // Proximity detected
                        proximitySensorIsActive = true;
                    } else {
                        // Proximity not detected
                        proximitySensorIsActive = false;
                    }
                    if (preferences.getBoolean(
                            "proximity_active",
                            false) != proximitySensorIsActive) {
                        editor.putBoolean(
                                "proximity_active",
                                proximitySensorIsActive);
                        editor.commit();
                    }
                }
            };
            sensorManager.registerListener(proximityListener, sensorProximity,
                    SensorManager.SENSOR_DELAY_FASTEST, null);
        }

        // ----- battery status ------
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once and then every change.
        myContext.registerReceiver(this.receiverBatteryStatus, ifilter);

        editor.putBoolean("primary_sensor_active", true);
        editor.commit();

        // Obtener la posicion
        mlocListener = new PrimaryLocationListener();
        mlocListener2 = new SecondLocationListener();
        mlocManager = (LocationManager) myContext
                .getSystemService(Context.LOCATION_SERVICE);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                mlocListener);

        mlocManager2 = (LocationManager) myContext
                .getSystemService(Context.LOCATION_SERVICE);
        mlocManager2.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener2);

    }

    /**
     * Throttled like the accelerometer log, but with its own next_device_status_interval_b key, so
     * battery and position logging run on separate schedules.
     */
    private final BroadcastReceiver receiverBatteryStatus = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent paramIntent) {
            long current_time_ms = System.currentTimeMillis();
            long next_device_status_interval_b = preferences
                    .getLong(
                            "next_device_status_interval_b", 0);
            if (current_time_ms >= next_device_status_interval_b) {
                long device_status_interval_ms = preferences.getLong(
                        "check_device_interval",
                        DeviceProtectorPreferences.DEFAULT_CHECK_DEVICE_INTERVAL);
                // calculate next logging time
                editor.putLong(
                        "next_device_status_interval_b",
                        (current_time_ms + device_status_interval_ms));

                // These extra names match the BatteryManager EXTRA_LEVEL, EXTRA_PLUGGED and
                // EXTRA_SCALE keys; missing extras read as 0.
                int level = paramIntent.getIntExtra("level", 0);
                int plugged = paramIntent.getIntExtra("plugged", 0);
                int scale = paramIntent.getIntExtra("scale", 0);

                // plugged is 0 on battery and nonzero for any power source, so any charger type
                // counts as plugged.
                boolean isPlugged = (plugged != 0) ? true : false;
                if (preferences.getBoolean(
                        "is_plugged", false) != isPlugged) {
                    editor.putBoolean("is_plugged",
                            isPlugged);
                }

                int batteryLevel;
                // Converts to a percentage. With scale 50 and level 45, 100*45/50 gives 90.
                // Integer division truncates, so level 1 with scale 3 gives 33.
                if (scale == 100) {
                    batteryLevel = level; // Then working correctly...
                } else {
                    batteryLevel = 100 * level / scale;
                }

                if (preferences.getInt("battery_level",
                        0) != batteryLevel) {
                    editor.putInt("battery_level",
                            batteryLevel);
                }
                // Line format is time|plugged|level, for example "5000|true|90".
                String batteryLog = String.valueOf(current_time_ms) + "|"
                        + String.valueOf(isPlugged) + "|"
                        + String.valueOf(batteryLevel);
                appendLog(batteryLog, 1);
                // One commit writes the next-log time, is_plugged and battery_level together.
                editor.commit();

            }
        }
    };

    /**
     * Runs on an AsyncTask. It sends the string with the single chain license key only when
     * submit_events is true, which is the default when the key is missing.
     */
    public void sendDeviceStatusEvent(final String status) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                String chainLicense = licensingController.getChainLicenseKey();
                boolean subimEvents = preferences.getBoolean(
                        "submit_events", true);
                if (subimEvents) {
                    eventSender.sendDeviceStatusEvent(chainLicense, status);
                }
                return null;
            }
        }.execute();
    }

    /**
     * typeLog 0 appends to position_log.txt and 1 to battery_log.txt under the DSB files
     * directory; this class passes only those two values.
     */
    private void appendLog(String text, int typeLog) {
        String filePath = null;
        if (typeLog == 0)
            filePath = "/position_log.txt";
        else if (typeLog == 1)
            filePath = "/battery_log.txt";

        File logFile = new File(
                WebUtilsHelper.getDSBFilesDir(myContext) + filePath);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedWriter buf = null;
        try {
            // BufferedWriter for performance, true to set append to file flag
            buf = new BufferedWriter(new FileWriter(logFile,
                    true));
            buf.append(text);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (buf != null) {
                    buf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the GPS fix as strings under Latitud and Longitud, then removes the updates of both
     * managers so a single fix is kept.
     */
    public class PrimaryLocationListener implements LocationListener {

        public void onLocationChanged(Location loc) {
            editor.putString("Latitud",
                    String.valueOf(loc.getLatitude()));
            editor.commit();
            editor.putString("Longitud",
                    String.valueOf(loc.getLongitude()));
            editor.commit();

            // Any Throwable from removing updates is only printed, so the stored coordinates stay
            // and the callback returns normally.
            try {
                mlocManager.removeUpdates(mlocListener);
                mlocManager = null;
                mlocManager2.removeUpdates(mlocListener2);
                mlocListener2 = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Provider state changes are ignored; only location fixes matter here.
         */
        public void onProviderDisabled(String provider) { /* NOTHING */
        }

        public void onProviderEnabled(String provider) { /* NOTHING */
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            /* NOTHING */
        }
    }

    /**
     * This class defines what to do when a new location is detected.
     */
    public class SecondLocationListener implements LocationListener {

        /**
         * Same handling as PrimaryLocationListener, for fixes from the network provider; whichever
         * listener fires first writes the position.
         */
        public void onLocationChanged(Location loc) {
            editor.putString("Latitud",
                    String.valueOf(loc.getLatitude()));
            editor.commit();
            editor.putString("Longitud",
                    String.valueOf(loc.getLongitude()));
            editor.commit();

            try {
                mlocManager.removeUpdates(mlocListener);
                mlocManager = null;
                mlocManager2.removeUpdates(mlocListener2);
                mlocListener2 = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public void onProviderDisabled(String provider) { /* NOTHING */
        }

        public void onProviderEnabled(String provider) { /* NOTHING */
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            /* NOTHING */
        }
    }

    /**
     * Combines the system, network and sensors objects under their tags and returns the string. It
     * returns null if building fails, and newScanDeviceStatus then sends nothing.
     */
    private String buildDeviceScanStatusJson(DeviceStatus device) {
        DeviceSystem deviceSystem = device.deviceSystem;
        DeviceNetwork network = device.network;
        DeviceSensors sensors = device.sensors;
        JSONObject deviceSystemJSON = buildDeviceSystemJson(deviceSystem);
        JSONObject networkJSON = buildDeviceNetworkJson(network);
        JSONObject sensorsJSON = buildDeviceSensorsJson(sensors);
        String json = null;
        try {
            // build final JSONObject to send
            JSONObject jsonStatus = new JSONObject();
            jsonStatus.put(DeviceStatus.SYSTEM_TAG, deviceSystemJSON);
            jsonStatus.put(DeviceStatus.NETWORK_TAG, networkJSON);
            jsonStatus.put(DeviceStatus.SENSORS_TAG, sensorsJSON);
            json = jsonStatus.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Every nested field is read inside the try. A null sub-object throws, the exception is
     * printed, and whatever was put so far is returned.
     */
    private JSONObject buildDeviceSystemJson(DeviceSystem deviceSystem) {

        VersionSystem version = deviceSystem.version;
        StorageMemory deviceInternalStorage = deviceSystem.internalStorage;
        StorageMemory deviceExternalStorage = deviceSystem.externalStorage;
        ScreenResolutions resolution = deviceSystem.resolution;
        SoftKeyBoard activeSoftKeyBoard = deviceSystem.activeSoftKeyBoard;

        // Created before the try so a non-null object is always returned, even when empty.
        JSONObject deviceSystemJSON = new JSONObject();
        try {
            // build Version System JSONObject item
            JSONObject versionSystemJSON = new JSONObject();
            versionSystemJSON.put(VersionSystem.VERSION_NUMBER_TAG,
                    version.versionNumber);
            versionSystemJSON.put(VersionSystem.VERSION_NAME_TAG,
                    version.versionName);
            versionSystemJSON.put(VersionSystem.PENDING_UPDATE_TAG,
                    version.pendingUpdate);
            versionSystemJSON.put(VersionSystem.MODEL_TAG, version.model);
            versionSystemJSON.put(VersionSystem.MANUFACTURER_TAG,
                    version.manufacturer);

            // build Internal Storage JSONObject item
            JSONObject internalStorageJSON = new JSONObject();
            internalStorageJSON.put(StorageMemory.ALL_MEMORY_TAG,
                    deviceInternalStorage.allMemory);
            internalStorageJSON.put(StorageMemory.FREE_MEMORY_TAG,
                    deviceInternalStorage.freeMemory);
            internalStorageJSON.put(StorageMemory.CONSUMED_MEMORY_TAG,
                    deviceInternalStorage.consumedMemory);

            // build External Storage JSONObject item
            JSONObject externalStorageJSON = new JSONObject();
            externalStorageJSON.put(StorageMemory.ALL_MEMORY_TAG,
                    deviceExternalStorage.allMemory);
            externalStorageJSON.put(StorageMemory.FREE_MEMORY_TAG,
                    deviceExternalStorage.freeMemory);
            externalStorageJSON.put(StorageMemory.CONSUMED_MEMORY_TAG,
                    deviceExternalStorage.consumedMemory);

            // build Screen Resolutions JSONObject
            JSONObject resolutionJSON = new JSONObject();
            resolutionJSON.put(ScreenResolutions.WIDTH_TAG, resolution.width);
            resolutionJSON.put(ScreenResolutions.HEIGHT_TAG, resolution.height);

            // build Active Soft Keyborad JSONObject
            JSONObject activeSoftKeyboardJSON = new JSONObject();
            activeSoftKeyboardJSON.put(SoftKeyBoard.APP_NAME_TAG,
                    activeSoftKeyBoard.appName);
            activeSoftKeyboardJSON.put(SoftKeyBoard.PACKAGE_NAME_TAG,
                    activeSoftKeyBoard.packageName);
            activeSoftKeyboardJSON.put(SoftKeyBoard.PATH_TAG,
                    activeSoftKeyBoard.path);
            activeSoftKeyboardJSON.put(SoftKeyBoard.SIGNATURE_TAG,
                    activeSoftKeyBoard.signature);

            // Sub-objects are attached only after all of them are built. If, say,
            // activeSoftKeyBoard is null, the exception occurs earlier and the returned object has
            // no keys.
            deviceSystemJSON.put(DeviceSystem.VERSION_TAG, versionSystemJSON);
            deviceSystemJSON.put(DeviceSystem.INTERNAL_STORAGE_TAG,
                    internalStorageJSON);
            deviceSystemJSON.put(DeviceSystem.EXTERNAL_STORAGE_TAG,
                    externalStorageJSON);
            deviceSystemJSON
                    .put(DeviceSystem.RESOLUTION_TAG, resolutionJSON);
            deviceSystemJSON.put(DeviceSystem.ACTIVE_SOFTKEYBOARD_TAG,
                    activeSoftKeyboardJSON);
            deviceSystemJSON
                    .put(DeviceSystem.ROOTED_TAG, deviceSystem.rooted);
            deviceSystemJSON.put(DeviceSystem.UNKNOWN_SOURCES_ENABLE_TAG,
                    deviceSystem.unknownSourcesEnable);
            deviceSystemJSON
                    .put(DeviceSystem.DEBUG_MODE_ENABLE_TAG, deviceSystem.debugModeEnable);
            deviceSystemJSON.put(DeviceSystem.LOGIN_PIN_ENABLE_TAG,
                    deviceSystem.loginPinEnable);
            deviceSystemJSON.put(DeviceSystem.HAS_FINGERPRINT_FEATURE_TAG,
                    deviceSystem.hasFingerprintFeature);
            deviceSystemJSON.put(DeviceSystem.AUTOMATIC_BLOCKING_ENABLE_TAG,
                    deviceSystem.automaticBlockingEnable);
            deviceSystemJSON.put(DeviceSystem.AUTOMATIC_DATE_ENABLE_TAG,
                    deviceSystem.automaticDateEnable);
            deviceSystemJSON.put(DeviceSystem.IS_SIMULATOR_TAG,
                    deviceSystem.isSimulator);
            deviceSystemJSON.put(DeviceSystem.IS_VIRTUAL_MACHINE_TAG,
                    deviceSystem.isVirtualMachine);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return deviceSystemJSON;
    }

    /**
     * Builds location and interface flags, then adds connection and carrier. A null deviceLocation
     * or networkInterfaces throws and leaves networkJSON empty.
     */
    private JSONObject buildDeviceNetworkJson(DeviceNetwork network) {
        JSONObject networkJSON = new JSONObject();
        DeviceLocation deviceLocation = network.deviceLocation;
        NetworkInterfaces networkInterfaces = network.networkInterfaces;

        try {
            // build Device Location JSONObject item
            JSONObject deviceLocationJSON = new JSONObject();
            deviceLocationJSON.put(DeviceLocation.LATITUDE_TAG,
                    deviceLocation.latitude);
            deviceLocationJSON.put(DeviceLocation.LONGITUDE_TAG,
                    deviceLocation.longitude);

            // build Network Interfaces JSONObject item
            JSONObject networkInterfacesJSON = new JSONObject();
            networkInterfacesJSON.put(NetworkInterfaces.WIFI_TAG,
                    networkInterfaces.wifi);
            networkInterfacesJSON.put(NetworkInterfaces.CARRIER_NETWORK_TAG,
                    networkInterfaces.carrierNetwork);
            networkInterfacesJSON.put(NetworkInterfaces.BLUETOOTH_TAG,
                    networkInterfaces.bluetooth);
            networkInterfacesJSON.put(NetworkInterfaces.NFC_TAG,
                    networkInterfaces.nfc);
            networkInterfacesJSON.put(NetworkInterfaces.TELEPHONY_TAG,
                    networkInterfaces.telephony);
            networkInterfacesJSON.put(NetworkInterfaces.SMS_TAG,
                    networkInterfaces.sms);
            networkInterfacesJSON.put(NetworkInterfaces.VPN_TAG,
                    networkInterfaces.vpn);

            // Sub-objects are attached only after both are built, as in buildDeviceSystemJson.
            networkJSON.put(DeviceNetwork.DEVICE_LOCATION_TAG,
                    deviceLocationJSON);
            networkJSON.put(DeviceNetwork.NETWORK_INTERFACES_TAG,
                    networkInterfacesJSON);
            networkJSON
                    .put(DeviceNetwork.CONNECTION_TAG, network.connection);
            networkJSON.put(DeviceNetwork.CARRIER_TAG, network.carrier);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return networkJSON;
    }

    /**
     * Turns the battery and position log arrays into JSON arrays of objects. A null array throws
     * inside the try, and the object is returned with whatever keys it already has.
     */
    private JSONObject buildDeviceSensorsJson(DeviceSensors sensors) {
        JSONObject sensorsJSON = new JSONObject();

        BatteryInfo[] logBattery = sensors.deviceBatteryLog;
        Position[] logPosition = sensors.devicePositionLog;
        try {
            // build Device Battery Log JSONObject item
            JSONArray deviceBatteryLogJSON = new JSONArray();

            // One JSON object per battery entry, in array order.
            for (int i = 0; i < logBattery.length; i++) {
                JSONObject itemBatteryDescription = new JSONObject();
                itemBatteryDescription.put(BatteryInfo.DATE_TAG,
                        logBattery[i].date);
                itemBatteryDescription.put(BatteryInfo.LEVEL_TAG,
                        logBattery[i].level);
                itemBatteryDescription.put(BatteryInfo.DATE_TAG,
                        logBattery[i].date);
                itemBatteryDescription.put(BatteryInfo.PLUGGED_TAG,
                        logBattery[i].plugged);
                deviceBatteryLogJSON.put(itemBatteryDescription);
            }

            // build the Device Position Log JSONObject item
            JSONArray devicelogPosition = new JSONArray();
            // One JSON object per position entry, with time, proximity and the three axis
            // readings.
            for (int i = 0; i < logPosition.length; i++) {
                JSONObject itemlogPosition = new JSONObject();
                itemlogPosition
                        .put(Position.DATE_TAG, logPosition[i].date);
                itemlogPosition.put(Position.PROXIMITY_TAG,
                        logPosition[i].proximity);
                itemlogPosition.put(Position.X_TAG, logPosition[i].x);
                itemlogPosition.put(Position.Y_TAG, logPosition[i].y);
                itemlogPosition.put(Position.Z_TAG, logPosition[i].z);
                devicelogPosition.put(itemlogPosition);
            }

            sensorsJSON.put(DeviceSensors.DEVICE_BATTERY_LOG_TAG,
                    deviceBatteryLogJSON);
            sensorsJSON.put(DeviceSensors.DEVICE_POSITION_LOG_TAG,
                    devicelogPosition);
            sensorsJSON.put(DeviceSensors.IS_DEVICE_FACEDOWN_TAG,
                    sensors.isDeviceFaceDown);

            // Both returns hand back the same object; after an exception it is returned partly
            // filled.
            return sensorsJSON;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sensorsJSON;
    }

    /**
     * Collects every value on the calling thread through the analytics singletons. Only the send
     * is moved to a background task.
     */
    public void newScanDeviceStatus() {
        DeviceSystem deviceSystem = new DeviceSystem();
        deviceSystem.version = DeviceSystemAnalytics.getInstance(myContext).getDeviceVersionInfo();
        deviceSystem.internalStorage = DeviceSystemAnalytics.getInstance(myContext).getInternalStorage();
        StorageMemory deviceExternalStorage = DeviceSystemAnalytics.getInstance(myContext).getExternalStorage();
        // External storage is assigned only when analytics returns a value; otherwise the field
        // keeps its DeviceSystem default.
        if (deviceExternalStorage != null) {
            deviceSystem.externalStorage = deviceExternalStorage;
        }
        deviceSystem.resolution = DeviceSystemAnalytics.getInstance(myContext).getResolution();
        deviceSystem.screenIsOn = DeviceSystemAnalytics.getInstance(myContext).screenIsOn();
        deviceSystem.rooted = DeviceSystemAnalytics.getInstance(myContext).isPhoneRooted();
        deviceSystem.unknownSourcesEnable = DeviceSystemAnalytics.getInstance(myContext).isEnableUnknownSource();
        deviceSystem.debugModeEnable = DeviceSystemAnalytics.getInstance(myContext).isEnableDebugg();
        deviceSystem.loginPinEnable = DeviceSystemAnalytics.getInstance(myContext).deviceLocked();
        deviceSystem.automaticBlockingEnable = DeviceSystemAnalytics.getInstance(myContext).screenOffAutomaticEnable();
        deviceSystem.automaticDateEnable = DeviceSystemAnalytics.getInstance(myContext).automaticTimeEnable();
        deviceSystem.isSimulator = DeviceSystemAnalytics.getInstance(myContext).checkIsEmulator(sensorManager);
        deviceSystem.isVirtualMachine = DeviceSystemAnalytics.getInstance(myContext).checkIsEmulator(sensorManager);
        deviceSystem.activeSoftKeyBoard = DeviceSystemAnalytics.getInstance(myContext).getCurrentActiveSoftKeyBoard();

        DeviceNetwork network = new DeviceNetwork();
        network.connection = DeviceNetworkAnalytics.getInstance(myContext).getWifiDescription();
        network.carrier = DeviceNetworkAnalytics.getInstance(myContext).getCarrier();
        network.deviceLocation = DeviceNetworkAnalytics.getInstance(myContext).getDeviceLoacation();
        network.networkInterfaces = DeviceNetworkAnalytics.getInstance(myContext).getNetworkStatus();
        DeviceStatus state = new DeviceStatus();
        state.deviceSystem = deviceSystem;
        state.network = network;
        // Sensor data comes from DeviceSensorsAnalytics, not from the listeners in this class.
        state.sensors = DeviceSensorsAnalytics.getInstance(myContext).getDeviceSensors();


        // Collection always happens, but JSON is built and sent only when submit_events is true,
        // which is the default when the key is missing.
        boolean subimEvents = preferences.getBoolean(
                "submit_events", true);

        if (subimEvents)
        {
            String scanStatusJson = buildDeviceScanStatusJson(state);
            if (scanStatusJson != null)
                sendDeviceStatusEventJson(scanStatusJson);
        }
    }

    /**
     * Sends with the array of license keys in the background. onPostExecute runs on the main
     * thread and deletes both log files only when the send reports success.
     */
    public void sendDeviceStatusEventJson(final String status) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean send = false;
                ArrayList<String> chainLicense = licensingController
                        .getChainArrayLicenseKey();
                send = eventSender.sendDeviceStatusEventJson(chainLicense,
                        status);
                return send;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A false result leaves both logs in place, so their lines stay on disk for the
                // next scan.
                if (result) {
                    File logFile = new File(
                            WebUtilsHelper.getDSBFilesDir(myContext)
                                    + "/position_log.txt");
                    if (logFile.exists()) logFile.delete();

                    logFile = new File(WebUtilsHelper
                            .getDSBFilesDir(myContext)
                            + "/battery_log.txt");
                    if (logFile.exists()) logFile.delete();
                }
            }


        }.execute();
    }

    /**
     * Fire-and-forget send of the app status with the license key array; the sender's result is
     * not checked.
     */
    public void senAppStatusEvent(final String status, final String versionapp) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ArrayList<String> chainLicense = licensingController
                        .getChainArrayLicenseKey();
                eventSender.sendAppStatus(chainLicense, status, versionapp);

                return null;
            }


        }.execute();
    }

    /**
     * Delegates to the event sender and returns its value unchanged.
     */
    public String getInformationAPI_ID() {
        return eventSender.getInformationAPI_ID();
    }

    /**
     * On API 22 and above it reads every active subscription; below that it reads the one SIM
     * through TelephonyManager as slot "0". Each SIM's serial is compared with the decrypted
     * record stored under SIMCURRENT plus the slot, and saveSIM runs when no record exists or the
     * serial differs.
     */
    public void verifySIMChange() {
        EncryptHelper encryptHelper = new EncryptHelper(myContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SubscriptionManager sm = SubscriptionManager.from(myContext);

                // The list is null when no subscription is active; then nothing is checked.
                List<SubscriptionInfo> sil = sm.getActiveSubscriptionInfoList();

                if (sil != null) {
                    for (SubscriptionInfo subInfo : sil) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // Only the serial and slot skip validValue. The other fields become
                            // "unknown" when empty, so saveSIM and getSIMHistory can read every
                            // key with getString.
                            jsonObject.put(SimInfoObject.LINE_NUMBER, validValue(subInfo.getNumber()));
                            jsonObject.put(SimInfoObject.SIM_SERIAL_NUMBER, subInfo.getIccId());
                            jsonObject.put(SimInfoObject.SUBSCRIBER_ID, validValue(String.valueOf(subInfo.getSubscriptionId())));
                            // Fields SubscriptionInfo does not give are stored as "unknown", so
                            // records from both branches have the same keys.
                            jsonObject.put("DEVICE_SOFTWARE_VERSION", validValue(""));
                            jsonObject.put(SimInfoObject.NETWORK_COUNTRY_ISO, validValue(subInfo.getCountryIso()));
                            jsonObject.put(SimInfoObject.NETWORK_OPERATOR_NAME, validValue(String.valueOf(subInfo.getCarrierName())));
                            jsonObject.put(SimInfoObject.NETWORK_OPERATOR_CODE, validValue(String.valueOf(subInfo.getMnc())));
                            jsonObject.put("VOICE_MAIL", validValue(""));
                            jsonObject.put("VOICE_MAIL_NUMBER", validValue(""));
                            // Slot index as a string, for example "0" or "1". It becomes the
                            // suffix of the per-slot preference key.
                            jsonObject.put(SimInfoObject.SLOT, String.valueOf(subInfo.getSimSlotIndex()));
                            jsonObject.put(SimInfoObject.TIME_STAMP, System.currentTimeMillis());
                            String current = preferences.getString(SimInfoObject.SIMCURRENT
                                    + jsonObject.getString(SimInfoObject.SLOT),
                                    null);
                            if (current != null) {
                                // Stored records are JSON encrypted by EncryptHelper; the value is
                                // decrypted before parsing.
                                JSONObject jsonObject2 = new JSONObject(encryptHelper.decryptAESData(current));
                                if (!jsonObject2.getString(SimInfoObject.SIM_SERIAL_NUMBER).equals(jsonObject.getString(SimInfoObject.SIM_SERIAL_NUMBER))) {
                                    saveSIM(jsonObject);
                                }
                            } else {
                                saveSIM(jsonObject);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                Log.e("Sim", "Exception read sim" + e);
            }
        } else {
            try {
                TelephonyManager telephoneMgr = (TelephonyManager) myContext
                        .getSystemService(Context.TELEPHONY_SERVICE);

                int simState = telephoneMgr.getSimState();

                // Nothing is read or saved unless the SIM state is READY.
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    // Pre-API-22 devices are treated as one SIM in slot "0".
                    String current = preferences.getString(SimInfoObject.SIMCURRENT + "0", null);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(SimInfoObject.LINE_NUMBER, validValue(telephoneMgr.getLine1Number()));
                    jsonObject.put(SimInfoObject.SIM_SERIAL_NUMBER, telephoneMgr.getSimSerialNumber());
                    jsonObject.put(SimInfoObject.SUBSCRIBER_ID, validValue(telephoneMgr.getSubscriberId()));
                    jsonObject.put("DEVICE_SOFTWARE_VERSION", validValue(telephoneMgr.getDeviceSoftwareVersion()));
                    jsonObject.put(SimInfoObject.NETWORK_COUNTRY_ISO, validValue(telephoneMgr.getNetworkCountryIso()));
                    jsonObject.put(SimInfoObject.NETWORK_OPERATOR_NAME, validValue(telephoneMgr.getNetworkOperatorName()));
                    jsonObject.put(SimInfoObject.NETWORK_OPERATOR_CODE, validValue(telephoneMgr.getNetworkOperator()));
                    jsonObject.put("VOICE_MAIL", validValue(telephoneMgr.getVoiceMailAlphaTag()));
                    jsonObject.put("VOICE_MAIL_NUMBER", validValue(telephoneMgr.getVoiceMailNumber()));
                    jsonObject.put(SimInfoObject.SLOT, "0");
                    jsonObject.put(SimInfoObject.TIME_STAMP, System.currentTimeMillis());

                    if (current != null) {
                        JSONObject jsonObject2 = new JSONObject(encryptHelper.decryptAESData(current));
                        if (!jsonObject2.getString(SimInfoObject.SIM_SERIAL_NUMBER).equals(jsonObject.getString(SimInfoObject.SIM_SERIAL_NUMBER))) {
                            saveSIM(jsonObject);
                        }
                    } else {
                        saveSIM(jsonObject);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the record into a map for the listener. It replaces the per-slot record when it is
     * new or the serial changed, appends to the history when the history is empty or validateSim
     * allows it, and notifies on a change.
     */
    public void saveSIM(JSONObject jsonObject) {
        EncryptHelper encryptHelper = new EncryptHelper(myContext);
        String history = preferences.getString(SimInfoObject.SIMHISTORY, null);
        Map<String, String> map = new HashMap<>();
        boolean bandAdd = false;
        boolean bandNotify = false;
        try {
            // A failing getString is printed and leaves the map partly filled; the code below
            // still runs.
            map.put(SimInfoObject.LINE_NUMBER, jsonObject.getString(SimInfoObject.LINE_NUMBER));
            map.put(SimInfoObject.SIM_SERIAL_NUMBER, jsonObject.getString(SimInfoObject.SIM_SERIAL_NUMBER));
            map.put(SimInfoObject.SUBSCRIBER_ID, jsonObject.getString(SimInfoObject.SUBSCRIBER_ID));
            map.put("DEVICE_SOFTWARE_VERSION", jsonObject.getString("DEVICE_SOFTWARE_VERSION"));
            map.put(SimInfoObject.NETWORK_COUNTRY_ISO, jsonObject.getString(SimInfoObject.NETWORK_COUNTRY_ISO));
            map.put(SimInfoObject.NETWORK_OPERATOR_NAME, jsonObject.getString(SimInfoObject.NETWORK_OPERATOR_NAME));
            map.put(SimInfoObject.NETWORK_OPERATOR_CODE, jsonObject.getString(SimInfoObject.NETWORK_OPERATOR_CODE));
            map.put("VOICE_MAIL", jsonObject.getString("VOICE_MAIL"));
            map.put("VOICE_MAIL_NUMBER", jsonObject.getString("VOICE_MAIL_NUMBER"));
            map.put(SimInfoObject.SLOT, jsonObject.getString(SimInfoObject.SLOT));
            map.put(SimInfoObject.TIME_STAMP, jsonObject.getString(SimInfoObject.TIME_STAMP));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Get currently stored SIM details
        String current = null;
        try {
            // The per-slot record is updated, and bandNotify can be set, only when a listener is
            // registered. With no listener only the history changes.
            if (simChangeListener != null) {
                current = preferences.getString(SimInfoObject.SIMCURRENT
                                + jsonObject.getString(SimInfoObject.SLOT),
                        null);
                if (current != null) {
                    // If current SIM details different from the ones provided to this method
                    // then encrypt and store the SIM details
                    String strsDes = encryptHelper.decryptAESData(current);
                    JSONObject jsonObject2 = new JSONObject(strsDes);
                    if (!jsonObject2.getString(
                            SimInfoObject.SIM_SERIAL_NUMBER)
                            .equals(jsonObject.getString(
                                    SimInfoObject.SIM_SERIAL_NUMBER))) {
                        // New SIM
                        bandNotify = true;
                        String historyencryp = encryptHelper
                                .encryptAESData(jsonObject.toString());
                        editor.putString(SimInfoObject.SIMCURRENT
                                + jsonObject.getString(SimInfoObject.SLOT), historyencryp.toString());
                        editor.commit();
                    }
                } else {
                    String historyencryp = encryptHelper
                            .encryptAESData(jsonObject.toString());
                    editor.putString(SimInfoObject.SIMCURRENT
                            + jsonObject.getString(SimInfoObject.SLOT), historyencryp.toString());
                    editor.commit();
                    bandNotify = true;
                }
            }

            // To save should not exist serial sim in the history
            bandAdd = validateSim(jsonObject);


            // Notify the listener
            if (bandNotify) onChangedSIM(map);

            // With no history yet, the entry is always stored as a one-element array, whatever
            // validateSim returned.
            if (history == null) {
                JSONArray list = new JSONArray();
                list.put(jsonObject);
                String historyencryp = encryptHelper.encryptAESData(list.toString());
                editor.putString(SimInfoObject.SIMHISTORY, historyencryp);
                editor.commit();
            } else {
                // New entries go at the end of the stored array; getSIMHistory reads it back in
                // reverse, newest first.
                if (bandAdd) {
                    String historydes = encryptHelper.decryptAESData(history);
                    JSONArray list = new JSONArray(historydes);
                    list.put(jsonObject);
                    String historyencryp = encryptHelper.encryptAESData(list.toString());
                    editor.putString(SimInfoObject.SIMHISTORY, historyencryp.toString());
                    editor.commit();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when the SIM should be added to the history. On API 22 and above only the
     * newest entry for the same slot is checked; an equal serial returns false. Below API 22 only
     * the newest entry overall is checked.
     */
    public boolean validateSim(JSONObject jsonObject) throws JSONException {
        boolean res = true;
        ArrayList<Map<String, String>> arrayList = getSIMHistory();
        if (arrayList.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                for (Map<String, String> map : arrayList) {
                    // Example: stored history [slot 0 A, slot 0 B] reads back newest first as B
                    // then A. A new A for slot 0 is compared only with B, so it returns true and A
                    // is added again.
                    if (map.get(SimInfoObject.SLOT).equals(jsonObject.getString(SimInfoObject.SLOT))) {
                        if (map.get(SimInfoObject.SIM_SERIAL_NUMBER).equals(jsonObject.getString(SimInfoObject.SIM_SERIAL_NUMBER))) {
                            res = false;
                        }
                        // The break stops at the first matching slot, which is the newest entry
                        // for that slot.
                        break;
                    }
                }
            } else {
                if (arrayList.get(0).get(SimInfoObject.SIM_SERIAL_NUMBER).equals(jsonObject.getString(SimInfoObject.SIM_SERIAL_NUMBER))) {
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * Decrypts and parses the stored history array and returns maps newest first. It returns an
     * empty list when nothing is stored.
     */
    public ArrayList<Map<String, String>> getSIMHistory() {
        ArrayList<Map<String, String>> arrayList = new ArrayList<>();
        String history = preferences.getString(SimInfoObject.SIMHISTORY, null);
        if (history != null) {
            EncryptHelper encryptHelper = new EncryptHelper(myContext);
            String value = encryptHelper.decryptAESData(history);
            try {
                JSONArray array = new JSONArray(value);
                // To show last values
                for (int i = array.length() - 1; i >= 0; i--) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    Map<String, String> map = new HashMap<>();
                    map.put(SimInfoObject.LINE_NUMBER, jsonObject.getString(SimInfoObject.LINE_NUMBER));
                    map.put(SimInfoObject.SIM_SERIAL_NUMBER, jsonObject.getString(SimInfoObject.SIM_SERIAL_NUMBER));
                    map.put(SimInfoObject.SUBSCRIBER_ID, jsonObject.getString(SimInfoObject.SUBSCRIBER_ID));
                    map.put("DEVICE_SOFTWARE_VERSION", jsonObject.getString("DEVICE_SOFTWARE_VERSION"));
                    map.put(SimInfoObject.NETWORK_COUNTRY_ISO, jsonObject.getString(SimInfoObject.NETWORK_COUNTRY_ISO));
                    map.put(SimInfoObject.NETWORK_OPERATOR_NAME, jsonObject.getString(SimInfoObject.NETWORK_OPERATOR_NAME));
                    map.put(SimInfoObject.NETWORK_OPERATOR_CODE, jsonObject.getString(SimInfoObject.NETWORK_OPERATOR_CODE));
                    map.put("VOICE_MAIL", jsonObject.getString("VOICE_MAIL"));
                    map.put("VOICE_MAIL_NUMBER", jsonObject.getString("VOICE_MAIL_NUMBER"));
                    map.put(SimInfoObject.SLOT, jsonObject.getString(SimInfoObject.SLOT));
                    map.put(SimInfoObject.TIME_STAMP, jsonObject.getString(SimInfoObject.TIME_STAMP));
                    arrayList.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * Only one listener is held; a later call replaces the earlier one, and passing null stops
     * notifications and per-slot updates in saveSIM.
     */
    public void setSimChangeListener(SIMChangeListener listener) {
        simChangeListener = listener;
    }

    /**
     * Exceptions from the listener are logged and not rethrown, so saveSIM continues to the
     * history write.
     */
    public void onChangedSIM(Map<String, String> newSimInfo) {
        if (simChangeListener != null) {
            try {
                simChangeListener.onChangedSIM(newSimInfo);
            } catch (Exception e) {
                Log.e("Sim", "Exception notify SIM" + e);
            }
        }
    }

    private SIMChangeListener simChangeListener;

    /**
     * Replaces null or an empty string with "unknown". For example, validValue("") gives "unknown"
     * and validValue("310") gives "310".
     */
    private String validValue(String value) {
        String res = "unknown";
        if (value != null && !value.equals("")) {
            return value;
        }
        return res;
    }

}
