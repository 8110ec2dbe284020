/*
 * Top-level status made of system, network and sensor objects, tagged "system", "network" and
 * "sensors".
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class DeviceStatus {

	public DeviceSystem deviceSystem;
	public DeviceNetwork network;
	public DeviceSensors sensors;
	
	public static String SYSTEM_TAG = "system";
	public static String NETWORK_TAG = "network";
	public static String SENSORS_TAG = "sensors";
	
}
