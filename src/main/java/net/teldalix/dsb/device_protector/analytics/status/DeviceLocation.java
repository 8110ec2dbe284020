/*
 * Latitude and longitude pair, with the tag name for each coordinate.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class DeviceLocation {

	public double latitude;
	public double longitude;
	
	public static String LATITUDE_TAG = "latitude";
	public static String LONGITUDE_TAG = "longitude";
		
}
