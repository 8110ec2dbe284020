package net.teldalix.dsb.web_protector;

import android.content.Context;
import android.content.SharedPreferences;

import net.teldalix.dsb.licensing.events.EventSenderController;
import net.teldalix.dsb.web_protector.antiphishing.AntiphishingController;

/**
 * This class is used to manage all the feature of the Phishing and Malware protection through URL's analysis.
 *
 */
public class WebProtectorAPI {

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context myContext;

    private AntiphishingController antiphishingHelper;
    private EventSenderController eventSender;

    /**
     * Each construction initialises the block page and registers the user-present receiver again.
     */
    public WebProtectorAPI(Context context)
    {
        this.myContext = context;
        this.preferences=myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
        this.editor=preferences.edit();
        this.antiphishingHelper = AntiphishingController.getInstance(myContext);
        this.antiphishingHelper.initDSBBlockPage();
        this.antiphishingHelper.userPresentBroadcataRegister(myContext);
        this.eventSender = EventSenderController.getInstance(myContext);
    }

    /**
     * Enable or Disable notifications showed to the user when a mobile malware infection a webpage
     * @param value boolean to enabled or disable notifications
     */
    public void setBrowsingMalwareGUINotificationEnabled(boolean value){
        // commit() writes before returning, so a pass started right afterwards reads the new
        // value.
        editor.putBoolean(WebProtectorPreferences.ALLOW_MALWARE_APP_NOTIFICATION,value);
        editor.commit();
    }

    /**
     * Set the WebProtectorEventListener to send the event data triggered when a webpage was detected as Phishing, Pharming, etc.
     * @param value WebProtectorEventListener
     */
    public void setEventsReportListener(WebProtectorEventListener value){
        // The listener is handed to EventSenderController, not kept by this object.
        eventSender.setOnWebProtectorEventSend(value);
    }

    /**
     * Enabled or disable showed the blocking page when a page is detected as Phishing, Pharming or Malware. Default value is true.
     * @param value boolean used to enable or disable blocking page
     */
    public void setWebBlockingEnabled(boolean value){
        // Read by onProgressUpdate on each positive result. When false, the checks still run but
        // no blocking page is loaded.
        editor.putBoolean(WebProtectorPreferences.ALLOW_WEB_BLOCKING,value);
        editor.commit();
    }

    /**
     * Enables or disables the web protection according to the user's preference.
     * @param value option to turn on or off web protection.
     */
    public void setWebProtectionEnabled(boolean value) {

        // The flag is stored first: startWebAnalyzerService reads it, and the receivers read it
        // on later events.
        editor.putBoolean(WebProtectorPreferences.WEB_PROTECTOR_ENABLE_SP, value);
        editor.commit();

        if (value)
            this.antiphishingHelper.startWebAnalyzerService();
        else
            this.antiphishingHelper.stopWebAnalyzerService();
    }

    /**
     * Configuring the displayed message when a malware app is running and the user have navigation on the webpage.
     * When a mobile malware is online a notification or message is showed.
     * @param icon R.dravable identifier of the icon.
     * @param title Title for the notification when a mobile malware is detected
     * @param message general description for the notification
     */
    public void configureBrowsingMalwareGUINotification(int icon,String title, String message){
        // These values are only stored here. The icon is expected to be a drawable resource id.
        editor.putInt(WebProtectorPreferences.MALWARE_ICON_NOTIFICATION,icon);
        editor.putString(WebProtectorPreferences.MALWARE_TITLE_NOTIFICATION,title);
        editor.putString(WebProtectorPreferences.MALWARE_MESSAGE_NOTIFICATION,message);
        editor.commit();
    }

}
