/*
 * Holds JSON key names and a mutable static version string.
 */
package net.teldalix.dsb.licensing.events;

public class PropertyJson {
    public static String Jsonversion = "1.0";

    public static final String VERSION = "version";
    public static final String DEVICESATATUS = "deviceStatus";

}
