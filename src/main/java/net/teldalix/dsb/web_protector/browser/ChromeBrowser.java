package net.teldalix.dsb.web_protector.browser;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;

import net.teldalix.dsb.web_protector.antiphishing.WebUtilsHelper;

/**
 * Clase encargada del manejo del Chrome Browser para WEB PROTECTOR
 */
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class ChromeBrowser {

    private Context myContext;

    public ChromeBrowser(Context context) {
        myContext = context;
    }

    /**
     * Obtiene si el google chrome regular esta instalado en el telefono del usuario
     * @return if the browser is installed or not
     */
    public boolean isBrowserInstalled() {
        // Only this exact package name counts. Chrome under any other package is reported as
        // absent.
        return WebUtilsHelper.isAppInstalled(myContext, "com.android.chrome");
    }

    /**
     * get last website visited on chrome browser
     * @return url visited
     */
    public BrowserURL getLasChromeURLBookmark() {
        BrowserURL currentURL = new BrowserURL();
        Uri chromeBookMarks = Uri.parse("content://com.android.chrome.browser/bookmarks");
        Cursor mCur = myContext.getContentResolver().query(chromeBookMarks, null,
                null, null, "date ASC");
        String url = null;
        // A null cursor or an empty result leaves every field of the returned object unset.
        if (mCur != null && mCur.moveToLast()) {
            url = mCur.getString(mCur.getColumnIndex("url"));
            String date = mCur.getString(mCur.getColumnIndex("date"));
            currentURL.URL = url;
            currentURL.browserType = BrowserType.CHROME;
            // A null date leaves millisDate at 0, which loses any comparison in BrowserHelper. A
            // non-numeric date throws NumberFormatException, and nothing in this method catches
            // it.
            if (date != null) {
                currentURL.millisDate = Long.parseLong(date);
            }
        }
        if (mCur != null) {
            mCur.close();
        }
        return currentURL;
    }

    /**
     * Función encargada de cargar en el Google Chrome la dirección selecciona por el móvil
     * aunque por defecto estaba set otro navegador
     */
    public void loadChromePage(String url) {
        // Tries the com.android.chrome.Main activity first. Any exception from that launch retries
        // with the com.google.android.apps.chrome.Main class, and an exception from the retry
        // reaches the caller.
        ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        if (browser != null) {
            try {
                openChormeIntent(browser, url);
            } catch (Exception e) {
                browser = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
                openChormeIntent(browser, url);
            }
        }
    }

    /**
     * Función encargada de cargar en el Google Chrome la página de bloqueo del terminal del aplicativo
     * aunque por defecto estaba set otro navegador
     */
    public void loadChromeBlockingPage() {
        // Opens the same address that BrowserHelper.getDSBloaderPage(CHROME) returns for the
        // current language.
        String currentLanguage = myContext.getResources().getConfiguration().locale.getLanguage();
        String url = null;
        if (currentLanguage.equalsIgnoreCase("es")) {
            url = "https://portal.example/server/loader-es.html";
        } else {
            url = "https://portal.example/server/loader.html";
        }

        ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        if (browser != null) {
            try {
                openChormeIntent(browser, url);
            } catch (Exception e) {
                browser = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
                openChormeIntent(browser, url);
            }
        }
    }

    /**
     * NEW_TASK allows starting from a non-Activity context. REORDER_TO_FRONT brings an existing
     * Chrome activity forward, and the explicit component sends the page to Chrome even when
     * another browser is the default.
     */
    private void openChormeIntent(ComponentName browser, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_FROM_BACKGROUND);
        intent.setComponent(browser);
        // The application id lets the browser reuse the same window for repeated launches under
        // this id.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrome");
        myContext.startActivity(intent);
    }
}
