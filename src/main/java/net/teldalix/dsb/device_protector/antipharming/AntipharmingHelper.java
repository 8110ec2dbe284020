/*
 * Inspects the device's /etc/hosts file for entries outside configured IP and domain exceptions,
 * and can rewrite it through a root shell. getDeviceHosts opens the file with getHostsFile and
 * parses it with decomposeHostsFile into HostsLineInfo records, and every check, the serializer
 * and the reset work from that fresh read. Exception lists and candidate root shell commands come
 * from the DeviceDynamicProperties fetched once in the constructor. isHostInfected reports a file
 * over the size limit as infected without parsing it. When it finds an offending entry, it sends
 * an event on a background task if event submission is on and a license key is stored.
 * resetDeviceHosts remounts and then overwrites the file with only the allowed entries.
 */
package net.teldalix.dsb.device_protector.antipharming;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.teldalix.dsb.application.ExpressionGenerator;
import net.teldalix.dsb.device_protector.DeviceProtectorPreferences;
import net.teldalix.dsb.device_protector.properties.DeviceDynamicProperties;
import net.teldalix.dsb.device_protector.properties.DeviceDynamicPropertiesController;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.events.EventSenderController;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntipharmingHelper {
	
	private ExpressionGenerator expressionGenerator;
	private Context myContext;
	private DeviceDynamicProperties deviceProtectorProperties;

	private SharedPreferences preferences;
	
	/**
	 * Log tag: the helper instance itself is passed to ESLog.
	 */
	private Object TAG = this;

	public AntipharmingHelper(Context context){
		this.myContext = context;
		this.deviceProtectorProperties = DeviceDynamicPropertiesController.getInstance(this.myContext).getDeviceProtectorProperties();
		// Read by the event task for "submit_events" and "license_key".
		preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		
		expressionGenerator = new ExpressionGenerator();
	}

	/**
	 * Builds a JSON string with the default host values, the location and every parsed line; the
	 * nested arrays are stored in their string form, so hostsLines holds a string of a JSON array,
	 * and each item's webPages is a string too. A JSONException is printed, and whatever was put
	 * before it is still returned.
	 */
	public String getSerializeDeviceHosts(){
		DeviceHosts hosts = getDeviceHosts();

		JSONObject hostsJSON = new JSONObject();
		try {
			hostsJSON.put("defaultHosts", hosts.defaultHosts);
			hostsJSON.put("defaultIP", hosts.defaultIP);
			hostsJSON.put("defaultPage", hosts.defaultPage);
			hostsJSON.put("location", hosts.location);

			ArrayList<HostsLineInfo> lines = hosts.hostsLines;
			JSONArray jsHostsLines = new JSONArray();
			for (int i = 0; i < lines.size(); i++) {
				JSONObject lineJSON = new JSONObject();
				lineJSON.put("ip", lines.get(i).ip);
				JSONArray jsArray = new JSONArray(lines.get(i).webPages);
				lineJSON.put("webPages", jsArray.toString());
				jsHostsLines.put(lineJSON);
			}
			hostsJSON.put("hostsLines", jsHostsLines.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String rawHosts = hostsJSON.toString();
		return rawHosts;
	}

	/**
	 * Returns true when the file is over MAX_HOSTS_FILE_LENGTH, without reading it; otherwise
	 * returns true as soon as a line's IP is not an IP exception, or one of its domains is not a
	 * domain exception.
	 */
	public boolean isHostInfected(){

		boolean infected = false;

		if (! isHostsMaxLength()){
			DeviceHosts deviceHosts = getDeviceHosts();
			ArrayList<HostsLineInfo> hostsLines = deviceHosts.hostsLines;

			StringBuilder ipExceptionBuilder = new StringBuilder();
			for (String ip : this.deviceProtectorProperties.hostIpExceptions){
				ipExceptionBuilder.append(ip + " ");
			}
			String ipExceptions = ipExceptionBuilder.toString();

			StringBuilder domainExceptionsBuilder = new StringBuilder();
			for (String domain : this.deviceProtectorProperties.hostDomainExceptions){
				domainExceptionsBuilder.append(domain + " ");
			}
			String domainExceptions = domainExceptionsBuilder.toString();

			for (HostsLineInfo host : hostsLines){
				String ip = host.ip;
				ArrayList<String> domains = host.webPages;
				
				if (! ipExceptions.contains(ip)){
					infected = true;
					break;
				} else {
					// The break below leaves only this inner loop; the outer loop goes on, but
					// infected stays true.
					for (String domain : domains){
						if (! domainExceptions.contains(domain)){
							infected = true;
							break;
						}
					}
				}
			}

			// The event carries every parsed line, not only the offending ones.
			if (infected){
				sendPhamingEventTask(hostsLines);
			}

			return infected;
		} else {
			// An oversized file counts as infected, and no event is sent for it.
			infected = true;
		}

		return infected;
	}

	/**
	 * Runs on an AsyncTask so the event send stays off the calling thread; lines are rendered with
	 * getHostsLine, which drops excepted pairs, so a fully excepted line is sent as an empty
	 * string.
	 */
	private void sendPhamingEventTask(final ArrayList<HostsLineInfo> hostsLines){
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				
				LicensingController licensingController = new LicensingController(myContext);
				boolean submitEvents = preferences.getBoolean("submit_events", true);
				String lk = preferences.getString("license_key", null);
				String[] lines = new String[hostsLines.size()];
				for ( int i = 0; i < hostsLines.size(); ++i ) {
					lines[i] = hostsLines.get(i).getHostsLine(deviceProtectorProperties);
				}

				// Submission defaults to on when the preference is unset; a null or empty stored
				// key stops the send, though the key that is sent comes from getChainLicenseKey.
				if (submitEvents && (lk != null && lk.length()>0))
					EventSenderController.getInstance(myContext).sendPharmingScanEvent( licensingController.getChainLicenseKey(),lines);
				
				return null;
			}

		}.execute();
	}

	/**
	 * Reads DeviceHosts.location fresh on each call; a missing or unopenable file yields an empty
	 * list, never null.
	 */
	public DeviceHosts getDeviceHosts(){

		DeviceHosts deviceHosts = new DeviceHosts();
		ArrayList<HostsLineInfo> hostsLines = new ArrayList<HostsLineInfo>();

		BufferedReader br = null;
		boolean fileExist = new File(deviceHosts.location).exists();

		if (fileExist){
			String location = deviceHosts.location;
			br = getHostsFile(location);

			if (br != null){
				hostsLines = decomposeHostsFile(br);
			}
		} 

		deviceHosts.hostsLines = hostsLines;

		return deviceHosts;		

	}

	/**
	 * Compares the /etc/hosts size in bytes with MAX_HOSTS_FILE_LENGTH; File.length returns 0 for
	 * a missing file, so a missing file is never over the limit.
	 */
	public boolean isHostsMaxLength(){
		boolean isMax = false;
		File f = new File("/etc/hosts");
		Log.i("INFO", String.valueOf(f.length()));
		if (f.length() > DeviceProtectorPreferences.MAX_HOSTS_FILE_LENGTH){
			isMax = true;
		}
		return isMax;
	}

	public void resetDeviceHosts(){
		DeviceHosts hosts = getDeviceHosts();
		String defaultHosts = "";
		String[] ipExceptions = deviceProtectorProperties.hostIpExceptions;
		String[] domainExceptions = deviceProtectorProperties.hostDomainExceptions;

		for (HostsLineInfo line : hosts.hostsLines){
			for (String ip : ipExceptions){
				if (line.ip.equals(ip) && line.webPages.size()==1){
					for (String domain : domainExceptions){
						if (line.webPages.get(0).equals(domain)){
							defaultHosts += String.format("%s  %s\n", ip, domain);
						}
					}
				}
			}
		}

		// If nothing is kept, the file gets a single loopback localhost entry.
		if (defaultHosts.length()==0){
			defaultHosts = "127.0.0.1\t\tlocalhost";
		}

		// The remount runs before the write, and its outcome is not checked.
		mountWritePermissions();				
		String hostsLocation = "/etc/hosts";
		Process process = null;
		DataOutputStream os = null;		
		String[] rootPaths = deviceProtectorProperties.rootPaths;
		// Each configured root path is tried in turn as the shell to exec; the first that runs
		// without throwing ends the loop, and a failure is logged before the next is tried.
		for (String path : rootPaths){
			try {
				// The echo with > replaces the whole file rather than appending to it.
				String commands = String.format(" echo '%s' > %s", defaultHosts, hostsLocation);
				process = Runtime.getRuntime().exec(path);  
				os = new DataOutputStream(process.getOutputStream());  
				os.writeBytes(commands + "\n");  

				os.flush();  
				// Sending exit ends the shell so that waitFor returns.
				os.writeBytes("exit\n");     
				os.flush();

				process.waitFor();  

				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.device_protector, DSBLogConf.getMethodName(2), "SUCCESS command execute: "+path, true);		
				break;
			} catch (Exception e) {
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.device_protector, DSBLogConf.getMethodName(2), "FAIL command execute: "+path, true);
			} finally {
				if (process != null) {
					process.destroy();
				}
			}
		}
	}

	/**
	 * Uses the same try-each-root-path loop as resetDeviceHosts, here sending a read-write remount
	 * command; it returns nothing, so the caller goes on to write either way.
	 */
	private void mountWritePermissions(){
		String command = "mount -o rw,remount -t yaffs2 /etc/hosts /system";

		Process process = null;
		DataOutputStream os = null;
		String[] rootPaths = deviceProtectorProperties.rootPaths;
		for (String path : rootPaths){
			try {
				process = Runtime.getRuntime().exec(path);  
				os = new DataOutputStream(process.getOutputStream());  
				os.writeBytes(command + "\n");  

				os.flush();  
				os.writeBytes("exit\n");     
				os.flush();
				process.waitFor();  

				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.device_protector, DSBLogConf.getMethodName(2), "SUCCESS command execute: "+path, true);	
				break;
			} catch (Exception e) {
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.device_protector, DSBLogConf.getMethodName(2), "FAIL command execute: "+path, true);
			} finally {
				if (process != null) {
					process.destroy();
				}
			}
		}					
	}

	public ArrayList<HostsLineInfo> decomposeHostsFile(BufferedReader bufferedReader){
		ArrayList<HostsLineInfo> hostsLines = new ArrayList<HostsLineInfo>();

		String aLine = null;
		BufferedReader br = bufferedReader;
		try {
			while ((aLine=br.readLine())!=null){
				// Only lines starting with # are skipped; an inline comment after an entry is kept
				// as domain tokens.
				if (!aLine.startsWith("#")){
					String[] lineSplit = aLine.split("\\s+");
					HostsLineInfo lineInfo = new HostsLineInfo();
					if (lineSplit!=null && lineSplit.length > 0){
						lineInfo.ip = lineSplit[0];
						ArrayList<String> webs = new ArrayList<String>();
						for (int i = 1; i < lineSplit.length; ++i){
							webs.add(lineSplit[i]);
						}
						lineInfo.webPages = webs;
						hostsLines.add(lineInfo);
					}
				}
			}

			// Lines read before an IOException are still returned.
			if (br != null){
				br.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return hostsLines;
	}

	/**
	 * Returns null when the file can't be opened; decomposeHostsFile closes the reader it is
	 * given.
	 */
	public BufferedReader getHostsFile(String hostLocation) {
		BufferedReader br = null;

		File file = new File(hostLocation);
		try {
			br = new BufferedReader (new FileReader (file));			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return br;
	}

	/**
	 * Returns the IP of the first line whose rendered text contains url, or an empty string if
	 * none does; excepted pairs are left out of the rendered text, so they never match.
	 */
	public String getPharmingIP(String url){
		String pharmingIP = new String();
		DeviceHosts deviceHosts = getDeviceHosts();
		ArrayList<HostsLineInfo> hostsLines = deviceHosts.hostsLines;
		for (HostsLineInfo hostInfo : hostsLines){
			if (hostInfo.getHostsLine(deviceProtectorProperties).contains(url)){
				pharmingIP = hostInfo.ip;
				break;
			}
		}
		return pharmingIP;
	}


	/**
	 * getHostList is read only after isValidURL succeeds, and its first entry is used; when the
	 * file is over the size limit, the lookup is skipped and false is returned, unlike
	 * isHostInfected, which treats that case as infected.
	 */
	public boolean isPharmingIncident(String url){

		boolean isPharming = false;
		if (expressionGenerator.isValidURL(url)){
			List<String> hosts = expressionGenerator.getHostList();
			String host = hosts.get(0);

			if (! isHostsMaxLength()){
				DeviceHosts deviceHosts = getDeviceHosts();
				ArrayList<HostsLineInfo> hostsLines = deviceHosts.hostsLines;
				for (HostsLineInfo hostInfo : hostsLines){
					if (hostInfo.getHostsLine(deviceProtectorProperties).contains(host)){
						isPharming = true;
						break;
					}
				}
			}
		}
		return isPharming;
	}
}
