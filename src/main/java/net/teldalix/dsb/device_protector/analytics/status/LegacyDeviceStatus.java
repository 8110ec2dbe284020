/*
 * Older flat status with a root flag, a connection string and an unknown-sources flag, and no tag
 * strings.
 */
package net.teldalix.dsb.device_protector.analytics.status;

public class LegacyDeviceStatus {
	public boolean rooted;

	public String connection;

	public boolean unknown_sources;

}
