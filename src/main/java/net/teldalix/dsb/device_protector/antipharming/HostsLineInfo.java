/*
 * One parsed hosts-file line, an IP and its domain names, which getHostsLine renders back to text,
 * skipping any pair where both the IP and the domain are listed exceptions.
 */
package net.teldalix.dsb.device_protector.antipharming;

import java.util.ArrayList;

import net.teldalix.dsb.device_protector.properties.DeviceDynamicProperties;

public class HostsLineInfo {
	public String ip;
	public ArrayList<String> webPages;
	
	public String getHostsLine(DeviceDynamicProperties conf){
		String lines = new String();
		// With no domains the loop never runs, so an IP-only line renders as an empty string.
		for (int i = 0; i < this.webPages.size(); ++i){
			String validLine = new String();
			boolean showIP = true;
			boolean showDomain = true;
			
			// The entry is shown unless both its IP and its domain are configured exceptions.
			for (String ipValid : conf.hostIpExceptions){
				if (ipValid.equals(this.ip)){
					showIP = false;
				}
			}
			for (String domain : conf.hostDomainExceptions){
				if (domain.equals(this.webPages.get(i))){
					showDomain = false;
				}
			}

			if (showIP || showDomain){
				validLine = String.format("%s %s", this.ip, this.webPages.get(i));
			}
			
			if (validLine != null && validLine.length()>0){
				if (i == this.webPages.size()-1){
					lines += validLine;
				} else {
					lines += String.format(" %s |", validLine);
				}
			}
		}
		return lines;
	}
}
