/*
 * Holds a license key, a version and a machine ID, plus string constants naming those and other
 * request keys.
 */
package net.teldalix.dsb.connection_protector.pinning;

public class CertificateRequest {
	public String licenseKey;
	public String version;
	String machindeID;
	public static String LICENSEKEY = "licenseKey";
	public static String VERSION = "version";
	public static String MACHINEID = "machineID";
	public static String DOMAIN = "domain";
	public static String PIN = "pin";
	public static final String OS = "os";
}
