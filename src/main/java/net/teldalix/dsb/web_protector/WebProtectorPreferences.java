/*
 * Holds the constants that the web protector shares: default analyzer intervals, request codes,
 * keys into the "dsb_preferences" store, names of the block and loader pages, browser package and
 * activity names, English and Spanish notification texts, and the blacklist URL.
 * WebAnalyzerService and InternetReceiver read their settings and cache through these keys, and
 * WebProtectorAPI writes user choices through them.
 */
package net.teldalix.dsb.web_protector;

import net.teldalix.dsb.application.ConfApp;

public class WebProtectorPreferences {

    /**
     * These are the defaults WebAnalyzerService uses when no interval is stored. The background
     * value applies when no browser is in the foreground, and the foreground value applies after
     * each analysis pass.
     */
    public static final long WEB_ANALYZER_INTERVAL_BACKGROUND = 10000l;
    public static final long WEB_ANALYZER_INTERVAL_FOREGROUND = 3000l;

    /**
     * These two are not final, so any code can reassign them at runtime.
     */
    public static int MAX_HOSTS_FILE_LENGTH = 2596;
    public static int MAX_HOSTS_DATA_LENGTH = 2900;

    public static final int REQUEST_CODE_WEB_PROTECTOR = 1000;
    public static final int REQUEST_CODE_UPDATE = 1001;

    /**
     * URL_SP below holds the same key text, so both constants read and write one stored value.
     */
    public static final String URL_CACHE_SP = "current_url";
    public static final String BROWSER_CACHE_SP = "current_browser";
    /**
     * Readers default this to true when it is absent.
     */
    public static final String WEB_PROTECTOR_ENABLE_SP = "web_protector_enable";
    /**
     * While true, WebAnalyzerService does not reschedule itself after a foreground pass.
     */
    public static final String SCREEN_OFF_SP = "is_screen_off";
    public static final String TRUST_PAGES_SP = "trust_pages";
    public static final String BLOCKED_PAGES_SP = "block_pages";
    public static final String TRUST_ENTRY_SP = "trust_entries_pages";

    /**
     * Defaults to true when absent, so blocking pages are shown unless they are turned off.
     */
    public static final String ALLOW_WEB_BLOCKING = "web_blocking";
    public static final String ALLOW_MALWARE_APP_NOTIFICATION = "malware_app_notification";
    public static final String MALWARE_ICON_NOTIFICATION = "web_malware_icon";
    public static final String MALWARE_TITLE_NOTIFICATION = "web_malware_title";
    public static final String MALWARE_MESSAGE_NOTIFICATION = "web_malware_message";

    public static final String LOADER_PAGE_ES = "loader-es.html";
    public static final String LOADER_PAGE_EN = "loader.html";
    public static final String BLOCK_PAGE_ES = "blocking-es.html";
    public static final String BLOCK_PAGE_EN = "blocking.html";

    /**
     * Before Lollipop, these package names are matched against running process names to decide
     * whether a browser is in the foreground.
     */
    public static final String BROWSER_PACKAGE_NAME = "com.android.browser";
    public static final String GOOGLE_BROWSER_PACKAGE_NAME = "com.google.android.browser";
    public static final String CHROME_BROWSER_PACKAGE_NAME = "com.android.chrome";

    public static final String BROWSER_CLASS_NAME = "com.android.browser.BrowserActivity";
    public static final String GOOGLE_BROWSER_CLASS_NAME = "com.android.browser.BrowserActivity";
    public static final String CHROME_CLASS_NAME = "com.android.chrome.Main";
    public static final String CHROME_CLASS_NAME_V2 = "com.google.android.apps.chrome.Main";

    public static final String LOADER_CRHOME_WEBSITE_EN = "https://protector.example/dsbserver/loader.html";
    public static final String LOADER_CRHOME_WEBSITE_ES = "https://protector.example/dsbserver/loader-es.html";
    public static final String BLOCK_CRHOME_WEBSITE_ES = "https://protector.example/dsbserver/blocking-es.html";
    public static final String BLOCK_CRHOME_WEBSITE_EN = "https://protector.example/dsbserver/blocking.html";

    public static final String MALWARE_APP_BROWSING_TITLE_EN = "Warning! Malicious infection";
    public static final String MALWARE_APP_BROWSING_TITLE_ES = "¡Peligro! Sitio infectado con una aplicación maliciosa";

    public static final String MALWARE_APP_BROWSING_MESSAGE_EN = "You are trying to access a site infected with a malicious app";
    public static final String MALWARE_APP_BROWSING_MESSAGE_ES = "Esta navegando en un sitio infectado con una aplicacón maliciosa";

    public static final String BACKGROUND_INTERVAL_SP = "foreground_inverval";
    public static final String FOREGORUND_INTERVAL_SP = "background_interval";

    public static final String LAST_PHISHING_LIST_SP = "last_phishing_list";
    public static final String LAST_MALWARE_LIST_SP = "last_malware_list";
    public static final String LAST_RESPONSE_LICENSE_SP = "last_response";
    public static final String URL_CACHE_MALWARE_SP = "url_malware";
    public static final String URL_SP = "current_url";

    /**
     * This value is built once, when the class initialises, from the server host in ConfApp.
     */
    public static final String BLACKLIST_URL=ConfApp.DSBServerHost + "update?client=api";

}
