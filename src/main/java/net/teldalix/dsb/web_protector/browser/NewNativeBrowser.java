package net.teldalix.dsb.web_protector.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;

import net.teldalix.dsb.web_protector.antiphishing.WebUtilsHelper;

/**
 * Clase utilizada para setear y obtener información del navegador predeterminado
 */
public class NewNativeBrowser {

    private Context myContext;

    public NewNativeBrowser(Context context) {
        myContext = context;
    }

    /**
     * Obtiene si el navegador mas nuevo predeterminado de android esta instalado en el telefono del usuario
     * @return if the browser is installed or not
     */
    public boolean isBrowserInstalled() {
        // Only the com.google.android.browser package is checked.
        return WebUtilsHelper.isAppInstalled(myContext, "com.google.android.browser");
    }

    /**
     * get last website visited on android browser
     * @return url visited
     */
    public BrowserURL getLastNewNativeURLBookmark() {
        BrowserURL currentURL = new BrowserURL();
        Cursor mCur = null;
        try {
            // Reads the same Browser.BOOKMARKS_URI as NativeBrowser, so the only difference is the
            // NEW_NATIVE tag. BrowserHelper calls this only when com.android.browser is absent.
            mCur = myContext.getContentResolver().query(Browser.BOOKMARKS_URI, null,
                    null, null, "date");
            // Errors are handled as in NativeBrowser: printed and swallowed, possibly leaving a
            // URL with millisDate 0.
            String url = null;
            if (mCur != null && mCur.moveToLast()) {
                int urlIdx = mCur.getColumnIndex(Browser.BookmarkColumns.URL);
                int dateIdx = mCur.getColumnIndex(Browser.BookmarkColumns.DATE);
                url = mCur.getString(urlIdx);
                String date = mCur.getString(dateIdx);
                currentURL.URL = url;
                currentURL.browserType = BrowserType.NEW_NATIVE;
                if (date != null) {
                    currentURL.millisDate = Long.parseLong(date);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mCur != null) {
                mCur.close();
            }
        }
        return currentURL;
    }

    /**
     * Carga la página web en el nuevo navegador predeterminado android
     * @param url to go to web page
     */
    public void loadNewNativeBrowserPage(String url) {
        // The url needs its own scheme, because it is parsed exactly as given.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_FROM_BACKGROUND);
        // The activity class keeps the com.android.browser name even though the package is
        // com.google.android.browser.
        ComponentName browser = new ComponentName("com.google.android.browser",
                "com.android.browser.BrowserActivity");
        intent.setComponent(browser);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.google.android.browser");
        myContext.startActivity(intent);
    }

    /**
     * Carga la página web de bloqueo de dsb en el navegador predeterminado de android
     */
    public void loadNewNativeBlockingPage() {
        // Loads the remote loader pages, unlike NativeBrowser, which opens local files. Only the
        // language code decides between "-es" and English.
        String currentLanguage = myContext.getResources().getConfiguration().locale.getLanguage();
        String url = null;
        if (currentLanguage.equalsIgnoreCase("es")) {
            url = "https://portal.example/server/loader-es.html";
        } else {
            url = "https://portal.example/server/loader.html";
        }
        ComponentName browser = new ComponentName("com.google.android.browser",
                "com.android.browser.BrowserActivity");
        if (browser != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                    Intent.FLAG_FROM_BACKGROUND);
            intent.setComponent(browser);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.google.android.browser");
            myContext.startActivity(intent);
        }
    }
}
