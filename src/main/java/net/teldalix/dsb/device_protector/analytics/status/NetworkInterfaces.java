/*
 * Seven booleans, one per interface kind (wifi, carrier network, bluetooth, NFC, telephony, SMS,
 * VPN), each paired with a tag string equal to its field name.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class NetworkInterfaces {

	public boolean wifi;
	public boolean carrierNetwork;
	public boolean bluetooth;
	public boolean nfc;
	public boolean telephony;
	public boolean sms;
	public boolean vpn;
	
	public static String WIFI_TAG = "wifi";
	public static String CARRIER_NETWORK_TAG = "carrierNetwork";
	public static String BLUETOOTH_TAG = "bluetooth";
	public static String NFC_TAG = "nfc";
	public static String TELEPHONY_TAG = "telephony";
	public static String SMS_TAG = "sms";
	public static String VPN_TAG = "vpn";
	
}
