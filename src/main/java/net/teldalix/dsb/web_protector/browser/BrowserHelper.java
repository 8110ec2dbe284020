package net.teldalix.dsb.web_protector.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Clase que agrupa el manejo de los distintos navegadores del protector web
 */
public class BrowserHelper {

    private Context myContext;
    private ChromeBrowser chromeBrowser;
    private NativeBrowser nativeBrowser;
    private NewNativeBrowser newNativeBrowser;

    public BrowserHelper(Context context) {
        myContext = context;
        chromeBrowser = new ChromeBrowser(myContext);
        nativeBrowser = new NativeBrowser(myContext);
        newNativeBrowser = new NewNativeBrowser(myContext);
    }

    /**
     * Carga una url usando el navegador que se configure como default por el usuario
     * @param URL url a cargar
     */
    public void loadURLSite(String URL) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + URL));
        myContext.startActivity(i);
    }

    /**
     * Obtiene la ultima url que el usuario visito como un bookmark
     * @return la url del bookmark
     */
    public BrowserURL getCurrentBrowserURL() {
        BrowserURL currentBrowserURL = new BrowserURL();
        boolean haveChrome = chromeBrowser.isBrowserInstalled();
        boolean haveNative = nativeBrowser.isBrowserInstalled();
        boolean haveNewNative = newNativeBrowser.isBrowserInstalled();
        BrowserURL nativeURL = new BrowserURL();
        BrowserURL chromeURL = new BrowserURL();
        if (haveChrome) {
            chromeURL = chromeBrowser.getLasChromeURLBookmark();
        }
        // Only one native source is read. When both native browsers are installed, the older
        // com.android.browser wins and the new one is ignored.
        if (haveNative) {
            nativeURL = nativeBrowser.getLastNativeURLBookmark();
        } else if (haveNewNative) {
            nativeURL = newNativeBrowser.getLastNewNativeURLBookmark();
        }
        // With Chrome and a native browser, the newer timestamp wins. On a tie Chrome wins because
        // it is checked first. A missing date stays 0, so Chrome 0 against native 1500 picks
        // native.
        if (haveChrome && haveNative ||
                haveChrome && haveNewNative) {
            long chromeTimeStamp = chromeURL.millisDate;
            long nativeTimeStamp = nativeURL.millisDate;
            long currentBrowserTimeStamp = Math.max(chromeTimeStamp, nativeTimeStamp);
            if (chromeTimeStamp == currentBrowserTimeStamp) {
                currentBrowserURL = chromeURL;
            } else if (nativeTimeStamp == currentBrowserTimeStamp) {
                currentBrowserURL = nativeURL;
            }
        } else if (haveChrome && !haveNative && !haveNewNative) {
            currentBrowserURL = chromeURL;
        } else if (!haveChrome && haveNative) {
            currentBrowserURL = nativeURL;
        } else if (!haveChrome && haveNewNative) {
            currentBrowserURL = nativeURL;
        }
        // Logs "null" when nothing was found.
        Log.d("BROWSER", "Browser Last URL = " + currentBrowserURL.URL);
        return currentBrowserURL;
    }

    /**
     * Carga la página de bloqueo de protector para el Navegador default
     */
    public void loadNativeBlockingPage() {
        nativeBrowser.loadNativeBlockingPage();
    }

    /**
     * Carga la página de bloqueo de protector para el Navegador default
     */
    public void loadNewNativeBlockingPage() {
        newNativeBrowser.loadNewNativeBlockingPage();
    }

    /**
     * Carga la página de bloqueo de protector para Google Chrome
     */
    public void loadChromeBlockingPage() {
        chromeBrowser.loadChromeBlockingPage();
    }

    /**
     * Carga la página web seleccionada en el Navegador default
     */
    public void loadNativeURL(String url) {
        nativeBrowser.loadNativeBrowserPage(url);
    }

    /**
     * Carga la página web seleccionada en el Navegador default
     * @param url web needed
     */
    public void loadNewNativeURL(String url) {
        newNativeBrowser.loadNewNativeBrowserPage(url);
    }

    /**
     * Carga la página web seleccionada en Google Chrome
     * @param url web needed
     */
    public void loadChromeURL(String url) {
        chromeBrowser.loadChromePage(url);
    }

    /**
     * Obtiene la url de la página del dsb
     *
     * @param browserType chrome, native or new native
     */
    public String getDSBblockPage(BrowserType browserType) {
        // Only the language code is compared, so every Spanish locale (es-ES, es-MX, ...) gets the
        // "-es" page. All other languages get the English one.
        String currentLanguage = myContext.getResources().getConfiguration().locale.getLanguage();
        String site = null;
        switch (browserType) {
            case CHROME:
                if (currentLanguage.equalsIgnoreCase("es")) {
                    site = "https://portal.example/server/blocking-es.html";
                } else {
                    site = "https://portal.example/server/blocking.html";
                }
                break;
            case NATIVE:
                if (currentLanguage.equalsIgnoreCase("es")) {
                    // NATIVE returns a bare file name, while CHROME and NEW_NATIVE return full
                    // https addresses. NativeBrowser.loadNativeBlockingPage prefixes its own files
                    // directory to such names.
                    site = "blocking-es.html";
                } else {
                    site = "blocking.html";
                }
                break;
            case NEW_NATIVE:
                if (currentLanguage.equalsIgnoreCase("es")) {
                    site = "https://portal.example/server/blocking-es.html";
                } else {
                    site = "https://portal.example/server/blocking.html";
                }
                break;
            default:
                break;
        }


        // Null is returned only through default, which no current BrowserType reaches. A null
        // browserType throws NullPointerException at the switch.
        return site;
    }

     /**
      * Same language and browser mapping as getDSBblockPage, but for the loader pages.
      */
     public String getDSBloaderPage(BrowserType browserType) {
        String currentLanguage = myContext.getResources().getConfiguration().locale.getLanguage();
        String site = null;
        switch (browserType) {
            case CHROME:
                if (currentLanguage.equalsIgnoreCase("es")) {
                    site = "https://portal.example/server/loader-es.html";
                } else {
                    site = "https://portal.example/server/loader.html";
                }
                break;
            case NATIVE:
                if (currentLanguage.equalsIgnoreCase("es")) {
                    site = "loader-es.html";
                } else {
                    site = "loader.html";
                }
                break;
            case NEW_NATIVE:
                if (currentLanguage.equalsIgnoreCase("es")) {
                    site = "https://portal.example/server/loader-es.html";
                } else {
                    site = "https://portal.example/server/loader.html";
                }
                break;
            default:
                break;
        }


        return site;
    }
}
