/*
 * Constants for the device protector: hosts-file path and default entries, shared-preference key
 * names, log file names, request codes and a default check interval.
 */
package net.teldalix.dsb.device_protector;

public class DeviceProtectorPreferences {
	
	/**
	 * Not final, unlike most other constants, so these two limits can be changed at run time.
	 */
	public static int MAX_HOSTS_FILE_LENGTH = 2596;
	public static int MAX_HOSTS_DATA_LENGTH = 2900;

	public static final int REQUEST_CODE_UPDATE = 2001;
	public static final int REQUEST_CODE_CHECK_DEVICE = 2002;

	/**
	 * Both file names begin with a slash.
	 */
	public static final String LOG_BATTERY = "/battery_log.txt";
	public static final String LOG_POSITION = "/position_log.txt";
	
	public static final String HOSTS_LOCATION = "/etc/hosts";

	/**
	 * A hosts-file line with the address and the name separated by two tabs.
	 */
	public static final String DEFAULT_HOSTS = "127.0.0.1\t\tlocalhost";
	public static final String DEFAULT_IPV6_HOSTS = "::1\t\tlocalhost-ipv6";

	public static final String DEFAULT_IP = "127.0.0.1";
	public static final String DEFAULT_PAGE = "localhost";

	public static final String DEFAULT_IPV6_PAGE = "localhost-ipv6";

	public static final String UNKNOWN = "UNKNOWN";
	public static final String OS = "Android";
	
	public static final String PAGE_TRUST_ENTRY_SP = "trust_entries";
	public static final String FIRST_RUN_SP = "first_run";

		
	public static final String IS_FACE_DOWN = "face_down";
	public static final String PROXIMITY_ACTIVE = "proximity_active";
	
	public static final String IS_PLUGGED = "is_plugged";
	public static final String BATTERY_LEVEL = "battery_level";
	public static final String PRIMARY_SENSOR_ACTIVE = "primary_sensor_active";
	public static final String CHECK_DEVICE_LOG_INTERVAL_SP = "check_device_interval";
	
	public static final String NEXT_DEVICE_STATUS_INTERVAL_ACCELEROMETER = "next_device_status_interval_a";
	public static final String NEXT_DEVICE_STATUS_INTERVAL_BATTERY = "next_device_status_interval_b";
	
	public static final String PRIVATE = "PRIVATE";
	
	public static final long DEFAULT_CHECK_DEVICE_INTERVAL = 30000;

	/**
	 * Key written by DeviceProtectorAPI.setAutomaticScanDeviceEnabled.
	 */
	public static final String ALLOW_AUTOMATIC_SCAN_DEVICE = "allow_device_scan_on_init";
	
	public static final String DEFAULT_IPV6 = "::1";
	
	public static final String DEVICE_PROTECTOR_PROPERTIES_VERSION = "version_properties";

	public static final String DEVICE_PROTECTOR_PROPERTIES = "device_protector_properties";
	
}
