/*
 * Device system snapshot with ten boolean flags (screen, root, unknown sources, debug, PIN,
 * fingerprint, automatic blocking and date, simulator and virtual machine), plus nested version,
 * storage, resolution and keyboard objects.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class DeviceSystem {

	public boolean screenIsOn;
	public boolean rooted;
	public boolean unknownSourcesEnable;
	public boolean debugModeEnable;
	public boolean loginPinEnable;
	public boolean hasFingerprintFeature;
	public boolean automaticBlockingEnable;
	public boolean automaticDateEnable;
	public boolean isSimulator;
	public boolean isVirtualMachine;
	
	public VersionSystem version;
	/**
	 * Internal and external storage share the StorageMemory shape and are told apart only by their
	 * tags.
	 */
	public StorageMemory internalStorage;
	public StorageMemory externalStorage;
	public ScreenResolutions resolution;
	public SoftKeyBoard activeSoftKeyBoard;
	
	/**
	 * Each tag string equals its field name, so a field that is added or renamed needs its tag
	 * kept in step.
	 */
	public static String SCREEN_IS_ON_TAG = "screenIsOn";
	public static String ROOTED_TAG = "rooted";
	public static String UNKNOWN_SOURCES_ENABLE_TAG = "unknownSourcesEnable";
	public static String DEBUG_MODE_ENABLE_TAG = "debugModeEnable";
	public static String LOGIN_PIN_ENABLE_TAG = "loginPinEnable";
	public static String HAS_FINGERPRINT_FEATURE_TAG = "hasFingerprintFeature";
	public static String AUTOMATIC_BLOCKING_ENABLE_TAG = "automaticBlockingEnable";
	public static String AUTOMATIC_DATE_ENABLE_TAG = "automaticDateEnable";
	public static String IS_SIMULATOR_TAG = "isSimulator";
	public static String IS_VIRTUAL_MACHINE_TAG = "isVirtualMachine";
	public static String VERSION_TAG = "version";
	public static String INTERNAL_STORAGE_TAG = "internalStorage";
	public static String EXTERNAL_STORAGE_TAG = "externalStorage";
	public static String RESOLUTION_TAG = "resolution";
	public static String ACTIVE_SOFTKEYBOARD_TAG = "activeSoftKeyBoard";
}
