package net.teldalix.dsb.web_protector;

import java.util.Map;

/**
 * This interface is used to get notified when a) webpage was detected as phishing,
 * b) webpage was detected as PHarming and c) malware app is running in the mobile and the user try to access to a webpage
 */
public interface WebProtectorEventListener {

    /**
     * Each callback receives the event data as a map of strings.
     */
    void onBrowsingPhishingEvent(Map<String, String> data);
    void onBrowsingMalwareAppEvent(Map<String, String> data);
    void onBrowsingPharmingEvent(Map<String, String> data);

}
