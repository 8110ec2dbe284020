/*
 * One battery sample holding the plugged state, level and date, all false or zero by default, with
 * a tag string for each.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class BatteryInfo {
	public boolean plugged= false;
	public int level = 0;
	public long date = 0;
	
	
	public static String PLUGGED_TAG = "plugged";
	public static String LEVEL_TAG = "level";
	public static String DATE_TAG = "date";
}
