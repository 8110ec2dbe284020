/*
 * Callbacks for device-state and hosts scan results, each delivering a string map.
 */
package net.teldalix.dsb.device_protector;

import java.util.Map;

public interface DeviceProtectorEventListener {
	
	public void onScanDeviceStateEvent(Map<String, String > data);
	
	public void onScanHostsEvent(Map<String, String > data);

}
