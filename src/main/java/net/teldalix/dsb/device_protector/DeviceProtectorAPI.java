/*
 * Front end for device checks. It reports root, unknown sources and insecure Wi-Fi through the
 * analytics singletons, scans and restores the hosts file through AntipharmingHelper, and hands
 * SIM tracking and event listeners to DeviceProtectorController and EventSenderController. The
 * constructor starts the primary sensors, and a failure there is printed rather than thrown, so
 * construction still succeeds. scanDeviceStatus asks the controller for a new scan, then builds a
 * status JSON and sends it only when at least one risk is present.
 */
package net.teldalix.dsb.device_protector;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Map;

import net.teldalix.dsb.device_protector.analytics.DeviceNetworkAnalytics;
import net.teldalix.dsb.device_protector.analytics.DeviceSystemAnalytics;
import net.teldalix.dsb.device_protector.analytics.status.LegacyDeviceStatus;
import net.teldalix.dsb.device_protector.antipharming.AntipharmingHelper;
import net.teldalix.dsb.licensing.events.EventSenderController;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceProtectorAPI {
	private Context myContext;
	private DeviceProtectorController deviceHelper;
	private AntipharmingHelper antipharmingHelper;
	private EventSenderController eventSender;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	PackageManager packageManager;
	PackageInfo packageInfo;
	
	public DeviceProtectorAPI(Context myContext) {
		this.myContext = myContext;
		preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		editor = preferences.edit();
		deviceHelper=DeviceProtectorController.getInstance(myContext);
		antipharmingHelper=new AntipharmingHelper(myContext);
		eventSender=EventSenderController.getInstance(myContext);
		
			// Sensor start failures are swallowed so the API object is still usable.
			try {
				deviceHelper.startPrimaryDeviceSensors();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
	}

	public boolean isDeviceRooted() {
		return DeviceSystemAnalytics.getInstance(myContext).isPhoneRooted();
	}

	public boolean isDeviceAllowingUnknownSources() {
		return DeviceSystemAnalytics.getInstance(myContext).isEnableUnknownSource();
	}
	
	public boolean isDeviceOnInsecureNetwork() {
		return DeviceNetworkAnalytics.getInstance(myContext).insecureWifiNetwork();
	}
	
	/**
	 * Committed synchronously to dsb_preferences under the automatic-scan key.
	 */
	public void setAutomaticScanDeviceEnabled(boolean enabled) {
		editor.putBoolean(DeviceProtectorPreferences.ALLOW_AUTOMATIC_SCAN_DEVICE, enabled);
		editor.commit();
	}
	
	public void scanDeviceStatus() {
		
		deviceHelper.newScanDeviceStatus();
		
		boolean isRooted = DeviceSystemAnalytics.getInstance(myContext).isPhoneRooted();
		boolean isEnableUnknownSources = DeviceSystemAnalytics.getInstance(myContext).isEnableUnknownSource();
		String connection=DeviceNetworkAnalytics.getInstance(myContext).getWifiDescription();
		boolean insecureConnection=DeviceNetworkAnalytics.getInstance(myContext).insecureWifiNetwork();
		
		
		// Only true flags are added, and the connection text is added whenever it is non-null.
		// Example: rooted false, unknown sources true, insecure false, connection "X" sends
		// {"unknown_sources":true,"connection":"X"}.
		JSONObject jsonStatus = new JSONObject();
		
		
		LegacyDeviceStatus state=new LegacyDeviceStatus();
		
		try {
			if(isRooted){
				state.rooted=isRooted;
				jsonStatus.put("rooted", state.rooted);
			}
			if(isEnableUnknownSources){
				state.unknown_sources=isEnableUnknownSources;
				jsonStatus.put("unknown_sources", state.unknown_sources);
			}
			if(connection!=null){
				state.connection=connection;
				jsonStatus.put("connection", state.connection);
			}
			// An insecure connection alone triggers sending, though it adds no flag of its own; if
			// all three are false, nothing is sent.
			if(isRooted||isEnableUnknownSources||insecureConnection){
				deviceHelper.sendDeviceStatusEvent(jsonStatus.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	public boolean scanDeviceHosts() {
		return antipharmingHelper.isHostInfected();
	}
	
	public void restoreDeviceHosts() {
		antipharmingHelper.resetDeviceHosts();
	}
	
	public void setEventsReportListener(DeviceProtectorEventListener reportingListener) {
		eventSender.setOnDeviceProtectorEventSend(reportingListener);
	}
	
	public void verifySIMChange() {
		deviceHelper.verifySIMChange();
	}
	
	public void setSimChangeListener(SIMChangeListener listener) {
		deviceHelper.setSimChangeListener(listener);
	}

	public ArrayList<Map<String, String>> getSIMHistory(){
		return deviceHelper.getSIMHistory();
	}
	
}
