/*
 * Screen width and height as ints, with a tag for each.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class ScreenResolutions {

	public int width;
	public int height;
	
	public static String WIDTH_TAG = "width";
	public static String HEIGHT_TAG = "height";
	
}
