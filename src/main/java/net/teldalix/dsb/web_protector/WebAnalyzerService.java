/*
 * Runs one pass of browser URL analysis each time it is started, and leaves the next pass to
 * AntiphishingController.scheduleNextWebAnalyzer. If no supported browser is in the foreground, it
 * schedules a pass after the background interval and stops at once. Otherwise an AsyncTask reads
 * the current browser URL. It skips the URL when it matches the cached one, and otherwise runs the
 * detectors in order. Each published result can load the browser's blocking page on the UI thread.
 * When the task finishes, the service schedules the next pass after the foreground interval,
 * unless the screen-off flag is set, and then stops itself.
 */
package net.teldalix.dsb.web_protector;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import net.teldalix.dsb.web_protector.antiphishing.AntiphishingController;
import net.teldalix.dsb.web_protector.browser.BrowserHelper;
import net.teldalix.dsb.web_protector.browser.BrowserType;
import net.teldalix.dsb.web_protector.browser.BrowserURL;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

/**
 * Web analyzer controller, this class is used to do the analysis of the webpage available in the browser
 *
 */
public class WebAnalyzerService extends Service {

    private Context myContext;
    private AntiphishingController antiphishingHelper;
    private BrowserHelper browserController;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private long foregroundInteval;
    private long backgroungInteval;

    /**
     * The service instance itself is passed to ESLog as the log tag object.
     */
    private Object TAG = this;

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {
        this.myContext = this.getApplicationContext();
        this.preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
        this.editor = preferences.edit();
        this.antiphishingHelper= AntiphishingController.getInstance(myContext);
        this.browserController = new BrowserHelper(myContext);
        // Both intervals are read once here, so a changed preference only takes effect when a new
        // service instance is created.
        this.backgroungInteval = preferences.getLong(WebProtectorPreferences.BACKGROUND_INTERVAL_SP, WebProtectorPreferences.WEB_ANALYZER_INTERVAL_BACKGROUND);
        this.foregroundInteval = preferences.getLong(WebProtectorPreferences.FOREGORUND_INTERVAL_SP, WebProtectorPreferences.WEB_ANALYZER_INTERVAL_FOREGROUND);

    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    /**
     * Verified if the current browser is active in the app list.
     * @return boolean trust if it is in foreground
     */
    private boolean isBrowserActive(){
        // Before Lollipop, the running processes are scanned for any of the three browser packages
        // at foreground importance. From Lollipop on, the check is skipped and the method returns
        // true, so a URL analysis starts on every run.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            ActivityManager activityManager = (ActivityManager)myContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
            // Returns on the first foreground match. If no process matches, it falls through to
            // false after the loop.
            for(int i = 0; i < procInfos.size(); i++){
                ActivityManager.RunningAppProcessInfo p = procInfos.get(i);
                if(p.processName.equals(WebProtectorPreferences.BROWSER_PACKAGE_NAME) && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    return true;
                }
                if(procInfos.get(i).processName.equals(WebProtectorPreferences.GOOGLE_BROWSER_PACKAGE_NAME) && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    return true;
                }

                if(procInfos.get(i).processName.equals(WebProtectorPreferences.CHROME_BROWSER_PACKAGE_NAME) && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        Log.d("BROWSER", "START SERVICE WEB PROTECION");

        try {
           // On the foreground path the service stays alive until the task stops it. On the
           // background path it schedules the next run and stops here. If an exception is thrown
           // before scheduling, it is only printed, and this start schedules no next run.
           if(isBrowserActive())
           {
               Log.d("BROWSER", "Browser is foregorund starting url analyze");
               CheckURLTask();
           }
           else
           {
               Log.d("BROWSER", "Browser is background scheduling next analyze");
               antiphishingHelper.scheduleNextWebAnalyzer(backgroungInteval);
               this.stopSelf();
           }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_NOT_STICKY keeps the system from recreating a killed service, so later runs depend
        // only on the scheduled restart.
        return Service.START_NOT_STICKY;
    }

    private void CheckURLTask() {
        AsyncTask<Object, Boolean, Boolean> task = new AsyncTask<Object, Boolean, Boolean>() {
            // These fields are written by doInBackground and read by onProgressUpdate on the UI
            // thread.
            private String url = null;
            private BrowserURL browserURL;
            private boolean isUserTrustURL;

            @Override
            protected void onPostExecute(Boolean aBoolean) {

                // This runs even when doInBackground returned null for a cached URL, so polling
                // continues on the same page. While the screen-off flag is true, nothing is
                // rescheduled from here.
                boolean screen_off = preferences.getBoolean(WebProtectorPreferences.SCREEN_OFF_SP, false);
                if(!screen_off)
                    antiphishingHelper.scheduleNextWebAnalyzer(foregroundInteval);

                WebAnalyzerService.this.stopSelf();
            }

            @Override
            protected void onProgressUpdate(Boolean... values) {
                // Blocking defaults to true. values[0] is a single detector's verdict. For
                // example, if pharming is false and user-malicious is true, the second update
                // loads the blocking page. Each later true verdict loads it again.
                boolean allowBlocking = preferences.getBoolean(WebProtectorPreferences.ALLOW_WEB_BLOCKING,true);
                if(values[0]!=null && values[0] && !isUserTrustURL && allowBlocking){
                    // A browser type other than these three loads no page but still has its URL
                    // and type cached below.
                    if(browserURL.browserType.equals(BrowserType.NATIVE))
                        browserController.loadNativeBlockingPage();
                    else if(browserURL.browserType.equals(BrowserType.NEW_NATIVE))
                        browserController.loadNewNativeBlockingPage();
                    else if(browserURL.browserType.equals(BrowserType.CHROME))
                       browserController.loadChromeBlockingPage();

                    // Caching the URL after blocking makes the next run's cache check return early
                    // for this URL.
                    editor.putString(WebProtectorPreferences.URL_CACHE_SP, url);
                    editor.putString(WebProtectorPreferences.BROWSER_CACHE_SP,browserURL.browserType.name());
                    editor.commit();

                    // Stopping the service does not cancel this AsyncTask, so the remaining
                    // detectors and onPostExecute still run.
                    WebAnalyzerService.this.stopSelf();
                }
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // If no browser URL can be read, the checks are skipped and the task still returns
                // true, so rescheduling happens.
                browserURL = browserController.getCurrentBrowserURL();

                if(browserURL != null && browserURL.URL != null) {
                    url = browserURL.URL;

                    ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.web_protector, DSBLogConf.getMethodName(2), "Current URL:" + url, true);

                    // Defaults to true. The value is passed to each analyzer that takes a submit
                    // argument.
                    boolean subimEvents = preferences.getBoolean("submit_events", true);
                    String blockDir = null, loaderDir = null;

                    // These are the locations of the app's own block and loader pages for this
                    // browser type, used below to keep those pages out of analysis.
                    blockDir = browserController.getDSBblockPage(browserURL.browserType);
                    loaderDir = browserController.getDSBloaderPage(browserURL.browserType);

                    boolean isPharmingURL = false, isMalwareURL = false, isPhishingURL = false,
                            isUserMaliciusURL = false, isMalwareInstalled = false, isRiskyConnection = false;

                    String cacheURL = preferences.getString(WebProtectorPreferences.URL_CACHE_SP, null);
                    // A URL equal to the cached one has already been handled. Returning null skips
                    // every detector, for example while the user stays on one page across several
                    // runs.
                    if(url.equals(cacheURL))
                        return null;
                    else
                        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.web_protector, DSBLogConf.getMethodName(2), "Cache URL:" + cacheURL, true);

                    //Cache current url to avoid duplicate pick
                    editor.putString(WebProtectorPreferences.URL_CACHE_SP, url);
                    // The URL is cached before the slow detector calls, so a run that starts
                    // meanwhile sees it as already handled.
                    editor.commit();

                    // Real pages go through the detectors. The app's own block or loader pages
                    // only get cached, in the branch below.
                    if (url != null && url.length() > 0 && !url.contains(blockDir) && !url.contains(loaderDir)) {

                        // The trust result is set before the first publishProgress, so every
                        // update sees it and a trusted URL is never blocked here.
                        isUserTrustURL = antiphishingHelper.isUserPageTrust(url);
                        isPharmingURL = antiphishingHelper.pharmingAnalyzer(url, subimEvents);
                        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.web_protector, DSBLogConf.getMethodName(2), "Block webpage by pharming:" + isPharmingURL, true);
                        publishProgress(isPharmingURL);

                        isUserMaliciusURL = antiphishingHelper.isUserPageMalicius(url);
                        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.web_protector, DSBLogConf.getMethodName(2), "Block webpage by user:" + isUserMaliciusURL, true);
                        publishProgress(isUserMaliciusURL);

                        isMalwareURL = antiphishingHelper.browsingMalwareAnalyzer(url, subimEvents);
                        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.web_protector, DSBLogConf.getMethodName(2), "Block webpage by malware url:" + isMalwareURL, true);
                        publishProgress(isMalwareURL);

                        isPhishingURL = antiphishingHelper.phishingAnalyzer(url, subimEvents);
                        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.web_protector, DSBLogConf.getMethodName(2), "Block webpage by phishing url:" + isPhishingURL, true);
                        publishProgress(isPhishingURL);

                        // This result is logged but not published, so it never loads a blocking
                        // page from this service.
                        isMalwareInstalled = antiphishingHelper.isMalwareAppInfected(url, true);
                        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.web_protector, DSBLogConf.getMethodName(2), "Webpage with fake app installed:" + isMalwareInstalled, true);

                        isRiskyConnection = antiphishingHelper.isRiskyConnection(url);
                        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.web_protector, DSBLogConf.getMethodName(2), "Block webpage by risk:" + isRiskyConnection, true);
                        publishProgress(isRiskyConnection);

                        editor.putString(WebProtectorPreferences.URL_CACHE_SP, url);
                        editor.putString(WebProtectorPreferences.BROWSER_CACHE_SP,browserURL.browserType.name());
                        editor.commit();
                    }
                    else if(url!=null && url.length()>0 && (url.contains(blockDir) || url.contains(loaderDir))){
                        editor.putString(WebProtectorPreferences.URL_CACHE_SP,url);
                        editor.putString(WebProtectorPreferences.BROWSER_CACHE_SP,browserURL.browserType.name());
                        editor.commit();
                    }
                }

                // The result is always true on this path, and onPostExecute ignores its value.
                return true;
            }
        };
        task.execute();

    }

}
