/*
 * One position sample: x, y and z floats, a proximity flag and a date, zeroed by default, with a
 * tag string for each field.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class Position {

	public float x = 0;
	public float y = 0;
	public float z = 0;
	public boolean proximity = false;
	public long date = 0;
	
	public static String X_TAG = "x";
	public static String Y_TAG = "y";
	public static String Z_TAG = "z";
	public static String PROXIMITY_TAG = "proximity";
	public static String DATE_TAG = "date";
	
}
