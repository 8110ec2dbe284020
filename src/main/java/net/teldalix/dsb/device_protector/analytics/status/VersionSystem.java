/*
 * OS version details: version number and name as strings, a pending-update flag, and the device
 * model and manufacturer, each with a tag equal to its field name.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class VersionSystem {

	public String versionNumber;
	public String versionName;
	public boolean pendingUpdate;
	public String model;
	public String manufacturer;
	
	public static String VERSION_NUMBER_TAG = "versionNumber";
	public static String VERSION_NAME_TAG = "versionName";
	public static String PENDING_UPDATE_TAG = "pendingUpdate";
	public static String MODEL_TAG = "model";
	public static String MANUFACTURER_TAG = "manufacturer";
	
}
