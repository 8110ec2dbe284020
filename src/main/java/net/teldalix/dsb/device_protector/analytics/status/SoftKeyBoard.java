/*
 * Identifies the active soft keyboard app by name, package, path and signature strings, each with
 * a tag that matches its field name.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class SoftKeyBoard {

	public String appName;
	public String packageName;
	public String path;
	public String signature;
	
	public static String APP_NAME_TAG = "appName";
	public static String PACKAGE_NAME_TAG = "packageName";
	public static String PATH_TAG = "path";
	public static String SIGNATURE_TAG = "signature";
	
}
