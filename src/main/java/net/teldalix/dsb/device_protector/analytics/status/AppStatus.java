/*
 * Plain holder of an app's name, package, version, path and signature as strings, plus static name
 * strings; versionName pairs with "externalVersion" and versionCode with "internalVersion", while
 * OS, LICENSEKEYS, VERSION, MACHINEID and APPDATA have no field here.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class AppStatus {

	public String appName;
	public String packageName;
	public String versionName;
	public String path;
	public String versionCode;
	public String signature;

	public static String APPNAME = "appName";
	public static String PACKAGENAME = "packageName";
	public static String OS = "os";
	public static String VERSIONNAME = "externalVersion";
	public static String VERSIONCODE = "internalVersion";
	public static String PATH = "path";
	public static String SIGNATURE = "signature";
	public static String LICENSEKEYS = "licenseKeys";
	public static String VERSION = "version";
	public static String MACHINEID = "machineId";
	public static String APPDATA = "appData";

}
