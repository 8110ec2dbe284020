/*
 * Reports the device's network posture: the security flags of the connected Wi-Fi network, the
 * carrier name, which radios are on, and the last location stored in the "dsb_preferences" shared
 * preferences. getInstance creates one instance lazily with double-checked locking, and that
 * instance keeps the Context from the first call. insecureWifiNetwork builds on
 * getWifiDescription, and getNetworkStatus builds on isMobileDataEnable. Each query reads live
 * system services or preferences when called; nothing is cached between calls.
 */
package net.teldalix.dsb.device_protector.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.util.List;

import net.teldalix.dsb.device_protector.analytics.status.DeviceLocation;
import net.teldalix.dsb.device_protector.analytics.status.NetworkInterfaces;

public class DeviceNetworkAnalytics {
    private Context myContext;
    private SharedPreferences preferences;

    public DeviceNetworkAnalytics(Context myContext) {
        this.myContext = myContext;
        preferences   = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
    }

    /**
     * volatile lets the double-checked lock publish a fully built instance to other threads.
     * Contexts passed on later calls are ignored.
     */
    private static volatile DeviceNetworkAnalytics INSTANCE = null;
    public static DeviceNetworkAnalytics getInstance(Context myContext){
        createInstance(myContext);
        return INSTANCE;
    }
    private static void createInstance(Context myContext) {
        if (INSTANCE == null) {
            synchronized (DeviceNetworkAnalytics.class) {
                if (INSTANCE == null) {
                    INSTANCE = new DeviceNetworkAnalytics(myContext);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // ---------------------------------- Methods analytics  device network  ---------------------------------------------
    // ---------------------------------------------------------------------------------------------------------------


    public String  getWifiDescription ()
    {
        try
        {
            WifiManager wifi =
                    (WifiManager) myContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wi = wifi.getConnectionInfo();
            List<android.net.wifi.ScanResult> networkList = wifi.getScanResults ();

            if (networkList != null)
            {
                // Returns the capabilities of the first scan result whose SSID or BSSID matches
                // the current connection, such as "[WPA2-PSK-CCMP][ESS]". It returns null when
                // nothing matches, there are no scan results, or any exception occurs.
                for (android.net.wifi.ScanResult network : networkList)
                {
                    String Capabilities = network.capabilities;

                    if( (wi.getSSID ().equals (network.SSID)) || (network.BSSID.equals (wi.getBSSID ())) )
                    {
                        return Capabilities;
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace ();
        }

        return null;
    }

    public boolean insecureWifiNetwork (){

        String connection = getWifiDescription ();
        boolean insecureConnection = false;

        // A network counts as insecure when its flags mention WEP or are exactly "[ESS]", meaning
        // no encryption is advertised. "[WEP][ESS]" and "[ESS]" give true; "[WPA2-PSK-CCMP][ESS]"
        // or a null description gives false.
        if (connection != null && (connection.contains ("WEP") || connection.equals ("[ESS]"))) {
            if (connection.equals ("[ESS]")) {
                connection = "INSECURE_NO_PASSWORD_NETWORK";
            }
            if (connection.contains ("WEP")) {
                connection = "INSECURE_WEP_NETWORK";
            }
            insecureConnection = true;
        }
        return insecureConnection ;
    }

    public String getCarrier() {
        TelephonyManager manager = (TelephonyManager)myContext.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        return carrierName;
    }

    @SuppressLint("NewApi")
    public NetworkInterfaces getNetworkStatus() {
        // Both flags start at 0, which reads as off if the setting cannot be read.
        int wifiOn = 0;
        int bluetoothOn = 0;
        NetworkInterfaces networkInterfaces = new NetworkInterfaces();
        try {
            // The settings table is chosen by API level: System before Cupcake, Secure before JB
            // MR1, Global after. Only the first branch calls getInt without a default, which can
            // throw SettingNotFoundException.
            if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.CUPCAKE) {
                wifiOn = Settings.System.getInt(myContext.getContentResolver(), Settings.System.WIFI_ON);
                bluetoothOn = Settings.System.getInt(myContext.getContentResolver(), Settings.System.BLUETOOTH_ON);
            } else if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wifiOn = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.WIFI_ON, 0);
                bluetoothOn = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.BLUETOOTH_ON, 0);
            } else {
                wifiOn = Settings.Global.getInt(myContext.getContentResolver(), Settings.Global.WIFI_ON, 0);
                bluetoothOn = Settings.Global.getInt(myContext.getContentResolver(), Settings.Global.BLUETOOTH_ON, 0);
            }

            NfcManager managerNFC = (NfcManager) myContext.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = managerNFC.getDefaultAdapter();
            // NFC counts as on only when an adapter exists and is enabled.
            if (adapter != null && adapter.isEnabled()) {
                networkInterfaces.nfc = true;
            }
            TelephonyManager managerTel = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
            // Any phone type other than NONE marks both telephony and SMS as available.
            if (managerTel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                networkInterfaces.telephony = true;
                networkInterfaces.sms = true;
            }
            // These settings store 1 for on, so any other value counts as off.
            networkInterfaces.wifi = (wifiOn == 1);
            networkInterfaces.bluetooth = (bluetoothOn == 1);
            networkInterfaces.carrierNetwork = isMobileDataEnable();
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return networkInterfaces;
    }

    private boolean isMobileDataEnable() {
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Uses reflection to call getMobileDataEnabled on the manager's runtime class. Any
            // failure, such as a missing method or refused access, leaves the result false.
            Class<?> cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean)method.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobileDataEnabled;
    }

    public DeviceLocation getDeviceLoacation() {
        DeviceLocation deviceLocation = new DeviceLocation();
        // Coordinates are stored as text under "Latitud" and "Longitud". A missing entry reads as
        // "0" and gives 0.0; non-numeric stored text makes parseDouble throw NumberFormatException
        // to the caller.
        deviceLocation.latitude  = Double.parseDouble(preferences.getString("Latitud", "0"));
        deviceLocation.longitude = Double.parseDouble(preferences.getString("Longitud", "0"));
        return deviceLocation;
    }

}
