/*
 * Builds licensing and protection events, posts each one as CRLF-separated key=value text through
 * ConnectionHelper, saves it with EventProvider whatever the outcome, and many senders then notify
 * a protector listener with a string map of the event's fields. One process-wide instance, created
 * from the first Context supplied, holds the "dsb_preferences" file, the connection, the event
 * store and a device fingerprint read once at construction. Most public senders build an Event
 * with newEvent and pass it to validateSendEvent; sendAllPendingEvents replays the events the
 * store reports as unsent through that same path. The two JSON senders post straight to the
 * connection and store nothing.
 */
package net.teldalix.dsb.licensing.events;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.teldalix.dsb.application.ConnectionHelper;
import net.teldalix.dsb.application.DeviceProfile;
import net.teldalix.dsb.application.UtilHelper;
import net.teldalix.dsb.device_protector.DeviceProtectorEventListener;
import net.teldalix.dsb.device_protector.analytics.status.AppStatus;
import net.teldalix.dsb.licensing.LicensingDAOContext;
import net.teldalix.dsb.malware_protector.MalwareProtectorEventListener;
import net.teldalix.dsb.web_protector.WebProtectorEventListener;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSenderController {

    /**
     * Every send method reads the SDK version, license key, daily timestamp, rule text and
     * certificate text from this file; sendAppStatus writes to the same file through its own
     * editor.
     */
    private SharedPreferences preferences = null;
    /**
     * One editor reused by sendInstallEvent and validateDailyRun; commit writes synchronously
     * before those methods return.
     */
    private SharedPreferences.Editor editor = null;
    private LicensingDAOContext dataContext = null;
    private ConnectionHelper connection = null;
    private DeviceProfile identificator = null;
    private EventProvider eventProvider = null;
    private Context myContext = null;
    /**
     * Read once in the constructor and used as machineuserid for every event, whereas getDeviceID
     * asks DeviceProfile again on each call.
     */
    private String machineID = null;
    /**
     * volatile so that the double-checked locking in createInstance hands other threads a fully
     * constructed controller.
     */
    private static volatile EventSenderController INSTANCE = null;
    /**
     * Listeners stay null until a setter runs; each notification below is guarded by a null check.
     */
    private MalwareProtectorEventListener malwareProtectorEventListener = null;
    private WebProtectorEventListener webProtectorEventListener = null;
    private DeviceProtectorEventListener deviceProtectorEventListener = null;
    /**
     * The controller itself is passed to ESLog as the log tag.
     */
    private Object TAG = this;

    /**
     * The Context passed on the first call is kept for the life of the process; Contexts passed on
     * later calls are ignored.
     */
    public static EventSenderController getInstance(Context myContext) {
        createInstance(myContext);
        return INSTANCE;
    }

    private static void createInstance(Context myContext) {
        if (INSTANCE == null) {
            synchronized (EventSenderController.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // building a controller.
                if (INSTANCE == null) {
                    INSTANCE = new EventSenderController(myContext);
                }
            }
        }
    }

    /**
     * Order matters: dataContext must exist before EventProvider is obtained from it, and
     * identificator before machineID is read.
     */
    private EventSenderController(Context context) {
        this.myContext = context;
        this.preferences = context.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
        this.editor = this.preferences.edit();
        this.dataContext = LicensingDAOContext.getInstance(myContext);
        this.connection = new ConnectionHelper(myContext);
        this.eventProvider = EventProvider.getInstance(this.dataContext);
        this.identificator = new DeviceProfile(context);
        this.machineID = this.identificator.getDeviceFingerprint();
    }

    /**
     * Joins the fingerprint and the APK hash with a pipe; when the hash is unavailable the result
     * ends with a bare separator.
     */
    public String getInformationAPI_ID() {
        return String.format("%s|%s", getDeviceID(), getAppSignature());
    }

    public String getDeviceID() {
        return this.identificator.getDeviceFingerprint();
    }

    /**
     * Passes the APK path to UtilHelper.getHashSHA256 unless the APK lies under /system/app/ or
     * /data/app-private/; in those cases, or on any exception, it returns the empty string.
     */
    private String getAppSignature() {
        String appSignature = "";
        try {

            String myAPKResource = myContext.getPackageResourcePath();
            // An absolute path splits with an empty first element, so "/system/app/X.apk" gives
            // ["", "system", "app", "X.apk"] and appClass "/system/app/"; a path with fewer than
            // two slashes makes result[2] throw, which the catch turns into an empty signature.
            String[] result = myAPKResource.split("/");
            String appClass = String.format("%s/%s/%s/", result[0], result[1],
                    result[2]);
            if (!appClass.equals("/system/app/")
                    && !appClass.equals("/data/app-private/")) {
                appSignature = UtilHelper.getHashSHA256(myAPKResource);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return appSignature;
    }

    /**
     * Returns null rather than empty array text when the provider yields null or no events.
     */
    public String getEventsByIntervalSerialize(String intervalStart, String intervalEnd) {
        String rawEvents = null;
        List<Event> events = eventProvider.getEventsByInterval(intervalStart, intervalEnd);
        if (events != null && events.size() > 0) {
            JSONArray jsArray = new JSONArray(events);
            rawEvents = jsArray.toString();
        }

        return rawEvents;
    }

    public List<Event> getEventsByInterval(String intervalStart, String intervalEnd) {
        List<Event> events = eventProvider.getEventsByInterval(intervalStart, intervalEnd);
        return events;
    }

    /**
     * Posts the install event only when the store holds none yet; data is
     * "Android|<release>||<fingerprint>" with an empty third field. A successful post commits the
     * success flag and the current year once, and nothing here clears them.
     */
    public void sendInstallEvent(String chainLicense) {
        String data = String.format("%s|%s|%s|%s", "Android",
                android.os.Build.VERSION.RELEASE, "", this.machineID);
        String licensKey = chainLicense;
        String eventType = EventType.INSTALL_EVENT.getValue();
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");

        Event installEvent = this.newEvent(version, machineID, eventType, licensKey, data, "");
        // Read before posting, so once the flag is set a later success does not overwrite the
        // stored year.
        boolean successInstall = preferences.getBoolean("intsall_event_success", false);
        boolean installEventStored = this.eventProvider.existInstallEvent();
        // && short-circuits: with an install event already stored, validateSendEvent is not
        // called, so nothing is posted or saved.
        if (!installEventStored && validateSendEvent(installEvent)) {
            if (!successInstall) {
                Calendar ahora = Calendar.getInstance();
                int year = ahora.get(Calendar.YEAR);
                this.editor.putBoolean("intsall_event_success", true);
                this.editor.putInt("intsall_event_year", year);
                this.editor.commit();
            }
        }
    }

    /**
     * Copies the caller's fields and adds a local timestamp, the OS name, the OS release and
     * getDeviceName(); the send flag is not touched here and is set later by validateSendEvent.
     */
    public Event newEvent(String _version, String _machineuserid, String _eventType,
                          String _licenseKey, String _data, String _extraData) {
        Event newEvent = new Event();
        newEvent.machineuserid = _machineuserid;
        newEvent.eventtype = _eventType;
        newEvent.licensekey = _licenseKey;
        newEvent.version = _version;
        newEvent.data = _data;
        newEvent.extradata = _extraData;
        newEvent.datetime = this.getEventDateFormat().format(new Date());
        newEvent.OS = "Android";
        newEvent.OSVersion = android.os.Build.VERSION.RELEASE;
        newEvent.deviceModel = getDeviceName();
        return newEvent;
    }

    /**
     * Same as newEvent but puts the key list in licensekeyArray and leaves licensekey unset;
     * getRawData and mappingEvent read only licensekey, so the list does not reach them.
     */
    public Event newEventJson(String _version, String _machineuserid, String _eventType,
                              ArrayList<String> _licenseKey, String _data, String _extraData) {
        Event newEvent = new Event();
        newEvent.machineuserid = _machineuserid;
        newEvent.eventtype = _eventType;
        newEvent.licensekeyArray = _licenseKey;
        newEvent.version = _version;
        newEvent.data = _data;
        newEvent.extradata = _extraData;
        newEvent.datetime = this.getEventDateFormat().format(new Date());
        newEvent.OS = "Android";
        newEvent.OSVersion = android.os.Build.VERSION.RELEASE;
        newEvent.deviceModel = getDeviceName();
        return newEvent;
    }

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat getEventDateFormat() {
        // A new formatter per call because SimpleDateFormat is not thread-safe; it uses the
        // default locale and time zone, giving local times to the millisecond.
        SimpleDateFormat eventDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return eventDateFormat;
    }

    /**
     * Avoids repeating the maker: MANUFACTURER "Maker" with MODEL "Maker M1" or with MODEL "M1"
     * both yield "Maker M1". The prefix test is case-sensitive, so MODEL "maker M1" yields "Maker
     * maker M1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return String.format("%s %s", manufacturer, model);
        }
    }

    /**
     * Writes ten fields as key=value lines, each ending in CRLF, in a fixed order; a null field
     * prints as the text "null", and values containing CR or LF are written unchanged.
     */
    public String getRawData(Event event) {
        String eventType = String.format("eventtype=%s\r\n", event.eventtype);
        String machineUserId = String.format("machineuserid=%s\r\n", event.machineuserid);
        String dateTime = String.format("datetime=%s\r\n", event.datetime);
        String licensKey = String.format("licensekey=%s\r\n", event.licensekey);
        String version = String.format("version=%s\r\n", event.version);
        String data = String.format("data=%s\r\n", event.data);
        String extraData = String.format("extradata=%s\r\n", event.extradata);
        String os = String.format("OS=%s\r\n", event.OS);
        String osVersion = String.format("OSVersion=%s\r\n", event.OSVersion);
        String deviceModel = String.format("deviceModel=%s\r\n", event.deviceModel);
        String reportData = String.format("%s%s%s%s%s%s%s%s%s%s", eventType, machineUserId, dateTime, licensKey, version, data, extraData, os, osVersion, deviceModel);
        return reportData;
    }

    /**
     * Sends at most one daily event per 24-hour window; data flags the host, malware and web
     * analyzers, so true, false, true gives "H:T|M:F|W:T".
     */
    public void sentDailyRunEvent(String chainLicense, boolean useHostAnalyzer, boolean useMalwareAplicationAnalyzer, boolean useWebProtectorAnalyzer) {
        // validateDailyRun records the new window before the post, so a failed post still waits a
        // full day for the next daily event; the failed event is saved with send false.
        boolean eligibleDaily = this.validateDailyRun();
        if (eligibleDaily) {
            String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
            String webChain = useWebProtectorAnalyzer ? "T" : "F";
            String malwareChain = useMalwareAplicationAnalyzer ? "T" : "F";
            String hostChain = useHostAnalyzer ? "T" : "F";
            String data = String.format("H:%s|M:%s|W:%s", hostChain, malwareChain, webChain);
            String licenceKey = chainLicense;
            String eventType = EventType.DAILY_RUN.getValue();
            Event dailyEvent = this.newEvent(version, machineID, eventType, licenceKey,
                    data, "");
            this.validateSendEvent(dailyEvent);
        }
    }

    /**
     * No rate limit here: each call posts one event with the same flag encoding as the daily
     * event.
     */
    public void sentSettingChangeEvent(String chainLicense, boolean useHostAnalyzer, boolean useMalwareAplicationAnalyzer, boolean useWebProtectorAnalyzer) {

        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String webChain = useWebProtectorAnalyzer ? "T" : "F";
        String malwareChain = useMalwareAplicationAnalyzer ? "T" : "F";
        String hostChain = useHostAnalyzer ? "T" : "F";
        String data = String.format("H:%s|M:%s|W:%s", hostChain, malwareChain, webChain);
        String licenceKey = chainLicense;
        String eventType = EventType.SETTINGS_CHANGED.getValue();
        Event dailyEvent = this.newEvent(version, machineID, eventType, licenceKey,
                data, "");
        this.validateSendEvent(dailyEvent);

    }

    private boolean validateDailyRun() {
        boolean doDaily = false;
        // 24 * 60 * 60 * 1000 ms, one day.
        long MAX_TIME_BETWEEN_DAILY = 86400000;
        // Default 0 makes the first check ever eligible, because current epoch millis are far more
        // than a day.
        long lastDailyMillis = preferences.getLong("last_daily_date", 0);
        Calendar ahora = Calendar.getInstance();
        long difference = ahora.getTimeInMillis() - lastDailyMillis;
        // Strictly greater, so exactly one day later is still too soon. A clock set backwards
        // gives a negative difference and blocks daily events until the clock passes the stored
        // time plus a day.
        if (difference > MAX_TIME_BETWEEN_DAILY) {
            doDaily = true;
            this.editor.putLong("last_daily_date", ahora.getTimeInMillis());
            this.editor.commit();
        }
        return doDaily;
    }

    public void sendUserURLReport(String url, String licensKey) {
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String eventType = EventType.USER_REPORT_URL.getValue();
        Event newUserRULReportEvent = this.newEvent(version, machineID, eventType, licensKey,
                url, "");
        this.validateSendEvent(newUserRULReportEvent);
    }

    /**
     * Stored only, never posted: send is forced true so the visit is recorded as already
     * delivered.
     */
    public void saveProtectedSiteVisitEvent(String licensKey, String data) {
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String eventtype = EventType.PROTECTED_SITE.getValue();
        Event protectedSideVisitEvent = this.newEvent(version, machineID, eventtype, licensKey,
                data, "");
        protectedSideVisitEvent.send = true;
        this.eventProvider.saveNewEvent(protectedSideVisitEvent);

    }

    /**
     * Data is "site|ip"; the listener is notified whether or not the post succeeded.
     */
    public void sendPharmingBrowsingEvent(String chainLicense, String pharmingWebsite, String webIP) {
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String eventType = EventType.PHARMING_BROWSER_INCIDENT.getValue();
        String data = String.format("%s|%s", pharmingWebsite, webIP);
        Event pharmingBrowsing = this.newEvent(version, this.machineID, eventType, chainLicense, data, "");
        this.validateSendEvent(pharmingBrowsing);
        if (this.webProtectorEventListener != null)
            this.webProtectorEventListener.onBrowsingPharmingEvent(mappingEvent(pharmingBrowsing));
    }


    public void sendPhishingEvent(String phishinSiteLicenses, String phishingData) {
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String eventType = EventType.PHISHING_BROWSER_INCIDENT.getValue();
        Event phishingBrowserIncident = this.newEvent(version, this.machineID, eventType, phishinSiteLicenses, phishingData, "");
        this.validateSendEvent(phishingBrowserIncident);
        if (this.webProtectorEventListener != null)
            this.webProtectorEventListener.onBrowsingPhishingEvent(mappingEvent(phishingBrowserIncident));
    }


    public void sendMalwareBrowsingEvent(String malwareSiteLicenses, String MalwareSiteData) {
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String eventType = EventType.MALWARE_BROWSER_INCIDENT.getValue();
        Event malwareBrowserIncident = this.newEvent(version, this.machineID, eventType, malwareSiteLicenses, MalwareSiteData, "");
        this.validateSendEvent(malwareBrowserIncident);
        if (this.webProtectorEventListener != null)
            this.webProtectorEventListener.onBrowsingPhishingEvent(mappingEvent(malwareBrowserIncident));
    }


    /**
     * Here data carries the app name and extradata the report info.
     */
    public void sendMalwareScanEvent(String malwareLicenses, String malwareAppName, String urlReportInfo) {
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String eventType = EventType.SCAN_MALWARE_INCIDENT.getValue();
        Event malwareScanEvent = this.newEvent(version, this.machineID, eventType, malwareLicenses, malwareAppName, urlReportInfo);
        this.validateSendEvent(malwareScanEvent);
        if (this.malwareProtectorEventListener != null)
            this.malwareProtectorEventListener.onMalwareAppScanEvent(mappingEvent(malwareScanEvent));
    }


    public void sendFakeAppBrowsingEvent(String fakeAppLicenses, String fakeAppName, String fakeAppInfo) {
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String eventType = EventType.BROWSING_FAKE_INCIDENT.getValue();
        Event malwareScanEvent = this.newEvent(version, this.machineID, eventType, fakeAppLicenses, fakeAppName, fakeAppInfo);
        this.validateSendEvent(malwareScanEvent);
        if (this.webProtectorEventListener != null)
            this.webProtectorEventListener.onBrowsingMalwareAppEvent(mappingEvent(malwareScanEvent));
    }


    public void sendDeviceStatusEvent(String licenseKey, String dataStatus) {
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String eventType = EventType.DEVICE_STATUS_INCIDENT.getValue();
        Event newEventDevice = this.newEvent(version, this.machineID, eventType, licenseKey, dataStatus, "");
        this.validateSendEvent(newEventDevice);
        if (this.deviceProtectorEventListener != null)
            this.deviceProtectorEventListener.onScanDeviceStateEvent(mappingEvent(newEventDevice));
    }

    /**
     * Sends only the map's keys, comma-joined in the map's iteration order, as data, with the
     * stored rule text as extradata; the Boolean values are ignored. {a=true, b=false} iterated in
     * that order gives "a,b". A null map throws inside the try, extraData stays empty and nothing
     * is sent.
     */
    public void sendRulesBlockingConnectionEvent(Map<String, Boolean> pairsBlockValues) {
        String dataRules = preferences.getString("current_event_risk_rules", null);
        String extraData = "";
        try {
            for (int i = 0; i < pairsBlockValues.size(); i++) {
                // Rebuilds the key array on each pass and takes its i-th entry; the comma below is
                // added after every key but the last.
                String key = (String) pairsBlockValues.keySet().toArray()[i];
                extraData += key;
                if (i < pairsBlockValues.size() - 1) {
                    extraData += ",";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Needs stored rule text and at least one key; the license key comes from preferences, not
        // from the caller.
        if (dataRules != null && dataRules.length() > 0 && extraData != null && extraData.length() > 0) {
            String licenseKey = preferences.getString("license_key", null);
            String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
            String eventType = EventType.MOBILE_BLOCK_RULES_EVENT.getValue();
            Event newEventDevice = this.newEvent(version, this.machineID, eventType, licenseKey, extraData, dataRules);
            this.validateSendEvent(newEventDevice);
            if (this.deviceProtectorEventListener != null)
                this.deviceProtectorEventListener.onScanDeviceStateEvent(mappingEvent(newEventDevice));
        }

    }

    /**
     * Reports a pinning failure only when certificate text is stored: data is JSON with url and
     * ip, and extradata wraps the stored array under "certificates".
     */
    public void sendCertificatePinningFailEvent(URL url) {
        String currentDataFailedCertificates = preferences.getString("current_failed_certificates", null);
        String dataHost = "";
        JSONObject jsonData = new JSONObject();
        JSONObject jsonExtraData = new JSONObject();
        try {
            String host = url.getHost();
            // Resolves the host through DNS on the calling thread, so this can block; an unknown
            // host throws before url or ip are put, leaving data as "{}".
            InetAddress address = InetAddress.getByName(host);
            String hostIP = address.getHostAddress();
            dataHost = url.toString();
            jsonData.put("url", dataHost);
            jsonData.put("ip", hostIP);
            // Missing or non-array text throws here after url and ip are already set, so extradata
            // stays "{}".
            JSONArray jsArrayCerts = new JSONArray(currentDataFailedCertificates);
            jsonExtraData.put("certificates", jsArrayCerts);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String data = jsonData.toString();
        String extraData = jsonExtraData.toString();
        // data is never empty, because an empty JSONObject still prints "{}"; in practice the
        // stored certificate text alone decides whether an event is sent.
        if (currentDataFailedCertificates != null && currentDataFailedCertificates.length() > 0 && data != null && data.length() > 0) {
            String licenseKey = preferences.getString("license_key", null);
            String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
            String eventType = EventType.CERTIFICATE_PINNING_EVENT.getValue();
            Event newEventDevice = this.newEvent(version, this.machineID, eventType, licenseKey, data, extraData);
            this.validateSendEvent(newEventDevice);
            if (this.deviceProtectorEventListener != null)
                this.deviceProtectorEventListener.onScanDeviceStateEvent(mappingEvent(newEventDevice));
        }
    }

    /**
     * Needs both strings non-empty; otherwise it does nothing at all.
     */
    public void sendMalwareOverlappingScanEvent(String appData, String extraData) {
        if (appData != null && appData.length() > 0 && extraData != null && extraData.length() > 0) {
            String licenseKey = preferences.getString("license_key", null);
            String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
            String eventType = EventType.MOBILE_OVERLAPPING_REPORT.getValue();
            Event newEventDevice = this.newEvent(version, this.machineID, eventType, licenseKey, appData, extraData);
            this.validateSendEvent(newEventDevice);
            if (this.malwareProtectorEventListener != null)
                this.malwareProtectorEventListener.onMalwareAppScanEvent(mappingEvent(newEventDevice));
        }
    }

    /**
     * Posts a JSON body directly and returns the connection's result; nothing is stored, so
     * sendAllPendingEvents never retries a failed post. data must be JSON object text, otherwise
     * JSONException makes it return false without posting or logging.
     */
    public boolean sendDeviceStatusEventJson(ArrayList<String> licenseKey, String data) {

        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        JSONObject jsondata = new JSONObject();
        boolean wasSend = false;
        try {
            jsondata.put("eventVersion", 1);
            jsondata.put("machineuserid", machineID);
            JSONArray Array = new JSONArray(licenseKey);
            jsondata.put("licenseKeys", Array);
            jsondata.put("version", version);
            jsondata.put("os", "Android");
            jsondata.put("osVersion", android.os.Build.VERSION.RELEASE);
            jsondata.put("model", getDeviceName());
            jsondata.put("deviceStatus", new JSONObject(data));
            wasSend = this.connection.postReportEventDataJson(jsondata.toString());

            ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.event, DSBLogConf.getMethodName(2), String.format("Event Type - %s - was sent succesful = %s", "new scan status", wasSend), true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wasSend;
    }

    /**
     * Posts even when building stopped at a JSONException; because the app data is put first, data
     * that is not JSON object text leaves the body as "{}".
     */
    public void sendAppStatus(ArrayList<String> licenseKey, String data, String versionapp) {

        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        JSONObject jsondata = new JSONObject();
        try {
            jsondata.put(AppStatus.APPDATA, new JSONObject(data));
            JSONArray Array = new JSONArray(licenseKey);
            jsondata.put(AppStatus.LICENSEKEYS, Array);
            jsondata.put(AppStatus.VERSION, version);
            jsondata.put(AppStatus.MACHINEID, this.machineID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean sucess = this.connection.postReportEventDataJsonApp(jsondata.toString());

        // Only a successful post records versionapp, under the key "1.0" in the same preferences
        // file the controller uses.
        if (sucess) {
            ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.event, DSBLogConf.getMethodName(2), "success app verify event", true);
            final SharedPreferences prefs = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString("1.0", versionapp);
            editor.commit();

        }
    }

    /**
     * Joins the hosts records with fillHostEventData and notifies the device listener's hosts
     * callback.
     */
    public void sendPharmingScanEvent(String chainLicense, String[] pharmingRecords) {
        String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
        String eventType = EventType.SCAN_PAHRMING_INCIDENT.getValue();
        String licensKey = chainLicense;
        String data = this.fillHostEventData(pharmingRecords);

        Event pharmingScanEvent = this.newEvent(version, machineID, eventType, licensKey, data, "");
        this.validateSendEvent(pharmingScanEvent);
        if (this.deviceProtectorEventListener != null)
            this.deviceProtectorEventListener.onScanHostsEvent(mappingEvent(pharmingScanEvent));
    }

    /**
     * Skips null or empty records and appends " |" after each kept record that is not last in the
     * array: ["a", "b"] gives "a |b", while ["a", ""] gives "a |", since the separator depends on
     * array position, not on whether a later record is kept. A null array throws
     * NullPointerException.
     */
    private String fillHostEventData(String[] hostRecords) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < hostRecords.length; i++) {
            if (hostRecords[i] != null && hostRecords[i].length() > 0) {
                if (hostRecords.length - 1 == i) {
                    buffer.append(hostRecords[i]);
                } else {
                    buffer.append(String.format("%s |", hostRecords[i]));
                }
            }
        }
        String fixData = buffer.toString();
        return fixData;
    }


    /**
     * Central send path: posts the raw text, puts the result in event.send, logs it, and saves the
     * event even when the post failed, which is what leaves failed events for sendAllPendingEvents
     * to retry.
     */
    private boolean validateSendEvent(Event event) {
        String rawData = this.getRawData(event);
        boolean wasSend = this.connection.postReportEventData(rawData);
        event.send = wasSend;
        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.event, DSBLogConf.getMethodName(2), String.format("Event Type - %s - was sent succesful = %s", event.eventtype, wasSend), true);
        this.eventProvider.saveNewEvent(event);
        return wasSend;

    }

    /**
     * Replays each unsent event through validateSendEvent, which posts it with its original
     * timestamp and saves it again with the new send flag; listeners are not notified on replay.
     */
    public void sendAllPendingEvents() {
        ArrayList<Event> pendingEvents = this.eventProvider.getNotSendEvents();
        if (pendingEvents != null && pendingEvents.size() > 0) {
            ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.event, DSBLogConf.getMethodName(2), "Sending DSB pending Pool Events", true);
            for (Event event : pendingEvents) {
                this.validateSendEvent(event);
            }
        } else {
            ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.event, DSBLogConf.getMethodName(2), "Theres no Events on the pool to send", true);
        }
    }

    /**
     * Replaces any previous listener; passing null turns these notifications off.
     */
    public void setOnMalwareProtectorEventSend(MalwareProtectorEventListener _OnEventSend) {
        this.malwareProtectorEventListener = _OnEventSend;
    }

    public void setOnWebProtectorEventSend(WebProtectorEventListener _OnWebProtectorEventSend) {
        this.webProtectorEventListener = _OnWebProtectorEventSend;
    }

    public void setOnDeviceProtectorEventSend(DeviceProtectorEventListener deviceProtectorReportingListener) {
        this.deviceProtectorEventListener = deviceProtectorReportingListener;
    }

    /**
     * Copies ten Event fields into a map keyed by the EventMap constant names; licensekeyArray is
     * not included.
     */
    private Map<String, String> mappingEvent(Event eventObject) {
        Map<String, String> eventMap = new HashMap<String, String>();
        eventMap.put(EventMap.LICENSE_KEY.name(), eventObject.licensekey);
        eventMap.put(EventMap.MACHINE_USER_ID.name(), eventObject.machineuserid);
        eventMap.put(EventMap.MODEL.name(), eventObject.deviceModel);
        eventMap.put(EventMap.OSName.name(), eventObject.OS);
        eventMap.put(EventMap.OSVERSION.name(), eventObject.OSVersion);
        eventMap.put(EventMap.VERSION.name(), eventObject.version);
        eventMap.put(EventMap.DATA.name(), eventObject.data);
        eventMap.put(EventMap.EXTRADATA.name(), eventObject.extradata);
        eventMap.put(EventMap.EVENT_TYPE.name(), eventObject.eventtype);
        eventMap.put(EventMap.DATE_TIME.name(), eventObject.datetime);
        return eventMap;
    }
}
