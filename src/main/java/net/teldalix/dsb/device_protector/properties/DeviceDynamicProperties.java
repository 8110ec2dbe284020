/*
 * Plain holder for device-protection settings. Each string constant is the JSON key of the public
 * field with the same name, and DeviceDynamicPropertiesController fills the fields from saved
 * downloaded JSON or from built-in defaults.
 */
package net.teldalix.dsb.device_protector.properties;

/**
 * Devices properties class
 */
public class DeviceDynamicProperties {
	
	public static final String ROOT_PATHS = "rootPaths";
	public static final String ROOT_COMMANDS = "rootCommands";
	public static final String EMULATOR_MODEL = "emulatorModel";
	public static final String EMULATOR_BRAND = "emulatorBrand";
	public static final String HOST_IP_EXCEPTIONS = "hostIpExceptions";
	public static final String HOST_DOMAIN_EXCEPTIONS = "hostDomainExceptions";
	public static final String DSB_PINS = "dsbPins";
	public static final String VERSION = "version";
	public static final String DSB_VERSION = "dsbVersion";
	public static final String DIGEST= "digest";
	
	public String[] rootPaths;
	public String[] rootCommands;
	public String[] emulatorModel;
	public String[] emulatorBrand;
	public String[] hostIpExceptions;
	public String[] hostDomainExceptions;
	public String[] dsbPins;
	public String version;
	public String dsbVersion;
	/**
	 * Neither of the controller's parsers fills this field, so it stays null.
	 */
	public String digest;
	
}
