package net.teldalix.dsb.device_protector.antipharming;

import java.util.ArrayList;

import net.teldalix.dsb.device_protector.properties.DeviceDynamicProperties;

public class HostsLineInfo {
	public String ip;
	public ArrayList<String> webPages;
	
	public String getHostsLine(DeviceDynamicProperties conf){
		String lines = new String();
		for (int i = 0; i < this.webPages.size(); ++i){
			String validLine = new String();
			boolean showIP = false;
			boolean showDomain = false;
			
			// showIP becomes true if any configured exception differs from this IP. With an empty
			// exception list it stays false.
			for (String ipValid : conf.hostIpExceptions){
				if (! ipValid.equals(this.ip)){
					showIP = true;
				}
			}
			for (String domain : conf.hostDomainExceptions){
				if (! domain.equals(this.webPages.get(i))){
					showDomain = true;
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
