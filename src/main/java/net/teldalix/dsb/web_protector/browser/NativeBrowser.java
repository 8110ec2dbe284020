/*
 * Reads the newest entry from the platform bookmarks provider and opens pages in the stock Android
 * browser by explicit component. BrowserHelper queries bookmarks only after isBrowserInstalled
 * returns true, then compares the returned millisDate with Chrome's. Each page load sends an
 * ACTION_VIEW intent aimed at com.android.browser's BrowserActivity, with NEW_TASK so it can start
 * from a non-activity context.
 */
package net.teldalix.dsb.web_protector.browser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Browser;

import java.io.File;

import net.teldalix.dsb.web_protector.antiphishing.WebUtilsHelper;

/**
 * Navegador nativo del telefono de Android
 */
public class NativeBrowser {

    private Context myContext;

    public NativeBrowser(Context context) {
        myContext = context;
    }

    /**
     * Obtiene si el navegador predeterminado de android esta instalado en el telefono del usuario
     * @return if the browser is installed or not
     */
    public boolean isBrowserInstalled() {
        return WebUtilsHelper.isAppInstalled(myContext, "com.android.browser");
    }

    /**
     * get last website visited on android browser
     * @return url visited
     */
    public BrowserURL getLastNativeURLBookmark() {
        BrowserURL currentURL = new BrowserURL();
        // Declared outside the try so finally can close it even when the query or parsing throws.
        Cursor mCur = null;
        try {
            // Sorted ascending by date, so moveToLast lands on the newest row; a null or empty
            // cursor leaves the URL and type null and millisDate 0.
            mCur = myContext.getContentResolver().query(Browser.BOOKMARKS_URI, null,
                    null, null, "date");
            String url = null;
            if (mCur != null && mCur.moveToLast()) {
                int urlIdx = mCur.getColumnIndex(Browser.BookmarkColumns.URL);
                int dateIdx = mCur.getColumnIndex(Browser.BookmarkColumns.DATE);
                url = mCur.getString(urlIdx);
                String date = mCur.getString(dateIdx);
                currentURL.URL = url;
                currentURL.browserType = BrowserType.NATIVE;
                // A null date keeps millisDate at 0, so Chrome wins if both are 0 in
                // BrowserHelper; a non-numeric date throws and is caught below with URL already
                // set.
                if (date != null) {
                    currentURL.millisDate = Long.parseLong(date);
                }
            }
        } catch (Exception e) {
            // Failures are only printed; the caller still gets the object as filled so far.
            e.printStackTrace();
        } finally {
            if (mCur != null) {
                mCur.close();
            }
        }
        return currentURL;
    }

    /**
     * Carga la página web en el navegador predeterminado de android
     */
    public void loadNativeBrowserPage(String url) {
        // The url is parsed as given, with no scheme added, unlike BrowserHelper.loadURLSite.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_FROM_BACKGROUND);
        ComponentName browser = new ComponentName(
                "com.android.browser",
                "com.android.browser.BrowserActivity");
        intent.setComponent(browser);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        myContext.startActivity(intent);
    }

    /**
     * Carga la página web de bloqueo de dsb en el navegador predeterminado de android
     */
    public void loadNativeBlockingPage() {
        String currentLanguage = myContext.getResources().getConfiguration().locale.getLanguage();
        String url = null;
        if (currentLanguage.equalsIgnoreCase("es")) {
            // Plain concatenation, so getDSBFilesDir must end with a separator, e.g. dir +
            // "loader-es.html" for language "es".
            url = String.format("%s%s", WebUtilsHelper.getDSBFilesDir(myContext),
                    "loader-es.html");
        } else {
            url = String.format("%s%s", WebUtilsHelper.getDSBFilesDir(myContext),
                    "loader.html");
        }
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        if (browser != null) {
            Uri uri = Uri.fromFile(new File(url));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                    Intent.FLAG_FROM_BACKGROUND);
            intent.setComponent(browser);
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
            myContext.startActivity(intent);
        }
    }
}
