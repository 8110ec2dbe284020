/*
 * Holds the string keys for SIM snapshot JSON objects. SIMChangeBroadcast fills one object per
 * loaded SIM using the keys from LINE_NUMBER through TIME_STAMP. SIMHISTORY and SIMCURRENT hold
 * two further names. Changing any value changes the key written into every new snapshot.
 */
package net.teldalix.dsb.device_protector;

public class SimInfoObject {
    public static String SIMHISTORY = "SimHistory";
    public static String SIMCURRENT = "SimCurrent";
    public static String LINE_NUMBER = "LINE_NUMBER";
    public static String SIM_SERIAL_NUMBER = "SIM_SERIAL_NUMBER";
    public static String SUBSCRIBER_ID = "SUBSCRIBER_ID";
    public static final String DEVICE_SOFTWARE_VERSION = "DEVICE_SOFTWARE_VERSION";
    public static String NETWORK_COUNTRY_ISO = "NETWORK_COUNTRY_ISO";
    public static String NETWORK_OPERATOR_NAME = "NETWORK_OPERATOR_NAME";
    public static String NETWORK_OPERATOR_CODE = "NETWORK_OPERATOR_CODE";
    public static final String VOICE_MAIL = "VOICE_MAIL";
    public static final String VOICE_MAIL_NUMBER = "VOICE_MAIL_NUMBER";
    public static String SLOT = "SLOT";
    public static String TIME_STAMP = "TIME_STAMP";
}
