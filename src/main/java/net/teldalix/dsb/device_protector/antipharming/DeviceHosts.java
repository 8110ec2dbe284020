/*
 * Default hosts-file values (localhost names and loopback addresses for IPv4 and IPv6, and the
 * "/etc/hosts" location), plus the parsed lines, which start null until getDeviceHosts sets them.
 */
package net.teldalix.dsb.device_protector.antipharming;

import java.util.ArrayList;

public class DeviceHosts {
	public String defaultHosts = "localhost";
	public String defaultIPV6Hosts = "localhost-ipv6";
	public String location = "/etc/hosts";
	public String defaultIP = "127.0.0.1";
	public String defaultIpV6 = "::1";
	public String defaultIpV6Page = "::1";
	public String defaultPage = "localhost";
	public ArrayList<HostsLineInfo> hostsLines;
}
