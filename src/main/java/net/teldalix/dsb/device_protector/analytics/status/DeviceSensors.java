/*
 * Holds a face-down flag and two sample arrays, the BatteryInfo and Position logs, each with the
 * tag string that names it.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class DeviceSensors {

	public boolean isDeviceFaceDown;
	public BatteryInfo[] deviceBatteryLog;
	public Position[] devicePositionLog;
	
	public static String IS_DEVICE_FACEDOWN_TAG = "isDeviceFaceDown";
	public static String DEVICE_BATTERY_LOG_TAG = "deviceBatteryLog";
	public static String DEVICE_POSITION_LOG_TAG = "devicePositionLog";
	
}
