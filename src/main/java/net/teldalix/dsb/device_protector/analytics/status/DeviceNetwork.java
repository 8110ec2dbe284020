/*
 * Groups a device's connection and carrier strings with nested NetworkInterfaces and
 * DeviceLocation objects, and names each part with a static tag string.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class DeviceNetwork {

	public String connection;
	public String carrier;
	public NetworkInterfaces networkInterfaces;
	public DeviceLocation deviceLocation;
	
	public static String CONNECTION_TAG = "connection";
	public static String CARRIER_TAG = "carrier";
	public static String DEVICE_LOCATION_TAG = "deviceLocation";
	public static String NETWORK_INTERFACES_TAG = "networkInterfaces";
	
}
