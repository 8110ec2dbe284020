/*
 * Fetches a signed JSON properties document, checks its digest and keeps it in SecurePreferences,
 * then turns the kept copy into a DeviceDynamicProperties object. downloadCloudProperties
 * validates the download through validPropertiesSignature and stores the text and its version only
 * when the version differs from the saved one. A failed check also notifies the blocked-connection
 * listener and switches ConnectionController to backup rules. getDeviceProtectorProperties parses
 * the text saved under "device_protector_properties", and falls back to built-in defaults when
 * none is saved or parsing fails. getInstance hands out one lazily created shared controller.
 */
package net.teldalix.dsb.device_protector.properties;

import android.annotation.SuppressLint;
import android.content.Context;

import net.teldalix.dsb.application.ConfApp;
import net.teldalix.dsb.application.ConnectionHelper;
import net.teldalix.dsb.application.HttpsConnectionHelper;
import net.teldalix.dsb.application.SecurePreferences;
import net.teldalix.dsb.application.UtilHelper;
import net.teldalix.dsb.connection_protector.ConnectionController;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DeviceDynamicPropertiesController {

	/**
	 * Passed as the tag object to every ESLog call in this class.
	 */
	private Object TAG = this;
	private Context myContext;
	
	/**
	 * Volatile so that the double-checked locking in createInstance publishes a fully built
	 * controller to other threads.
	 */
	private static volatile DeviceDynamicPropertiesController INSTANCE = null;
	
	/**
	 * Only the context of the first call is kept; later calls return the same controller and
	 * ignore their argument.
	 */
	public static DeviceDynamicPropertiesController getInstance(Context context){
		createInstance(context);
		return INSTANCE;
	}

	
	private static void createInstance(Context context) {
		if(INSTANCE == null){
			synchronized (DeviceDynamicPropertiesController.class) {
				if(INSTANCE == null){
					INSTANCE = new DeviceDynamicPropertiesController(context);
				}
			}
		}	
	}
	
	public DeviceDynamicPropertiesController(Context context){
		this.myContext = context;
	}
	
	/**
	 * Attempts to download properties at DSBM
	 */
	public void downloadCloudProperties(){
		ConnectionHelper connectionHelper = new ConnectionHelper(myContext);
        // With no saved version this reads "0.0", so the first valid download carrying any other
        // version gets stored.
        String currentVersionProperties = SecurePreferences.getInstance(myContext).getString("dsb_preferences", "version_properties", "0.0");
		String properties = connectionHelper.getDSBCloudPropertiesData();

		// Any exception from here on, such as a missing version or digest key, is only printed,
		// and the saved properties stay as they were.
		try{
			JSONObject jsonProperties = new JSONObject(properties);
			String version = jsonProperties.getString(DeviceDynamicProperties.VERSION);
			String digest = jsonProperties.getString(DeviceDynamicProperties.DIGEST);

			// The signature is checked before the versions are compared, so an invalid download
			// sets backup rules and notifies the listener even when its version matches the saved
			// one.
			boolean validContent = validPropertiesSignature(properties,digest);

			// Example: saved "2.0" and downloaded "2.1" with a valid digest, so both values are
			// stored; a download still marked "2.0" is ignored even if its other content changed.
			if(version != null && !version.equals(currentVersionProperties) && validContent){
			   SecurePreferences.getInstance(myContext).saveString("dsb_preferences","version_properties", version);
			   // The raw text is stored unchanged, digest included, for
			   // getDeviceProtectorProperties to parse later.
			   SecurePreferences.getInstance(myContext).saveString("dsb_preferences","device_protector_properties", properties);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		
	}


	/**
	 * Example: {"version":"2.1","digest":"XYZ"} gives the digest XYZ and the checked text
	 * {"version":"2.1","digest":""}. The key must appear exactly as "digest":" with no space after
	 * the colon, and the value ends at the next double quote.
	 */
	private boolean validPropertiesSignature(String content, String signature){

		String digestAtribute = "\"digest\":\"";
		String endString = "\"";

		// The signature is computed over the content with the digest value removed
		int iniDigest = content.indexOf(digestAtribute) + digestAtribute.length();
		int endDigest = content.indexOf(endString,iniDigest);
		String digestContent = content.substring(iniDigest,endDigest);

		// replace removes every occurrence of the digest value in the text, not only the one
		// inside the digest field.
		String replacedContent = content.replace(digestContent,"");

		boolean validSign = UtilHelper.DSBsigningValidationSHA256(signature, replacedContent);

		if(!validSign){

			// The listener is optional; when set, it is told that the properties URL was blocked.
			if(HttpsConnectionHelper.getInstance(myContext).getBlockedConnectionListener() != null){
				HttpsConnectionHelper.getInstance(myContext).getBlockedConnectionListener().onBlockedConnection(ConfApp.DSB_CLOUD_PROPERTIES_URL);
			}
			
			ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.common, DSBLogConf.getMethodName(2), "Invalid content signing - allow backup rules", true);
			// Nothing in this class sets the flag back to false after a later valid download.
			ConnectionController.getInstance(myContext).useBackupRules = true;
		}

		return validSign;
	}
	
	
	/**
	 * All seven arrays plus version and dsbVersion must be present. One missing key or bad element
	 * makes the whole result come from the defaults, never a partly filled object.
	 */
	public DeviceDynamicProperties getDeviceProtectorProperties(){
		
		DeviceDynamicProperties properties = new DeviceDynamicProperties();
		
		String currentJSONProperties = SecurePreferences.getInstance(myContext).getString("dsb_preferences", "device_protector_properties", null);
		
		if(currentJSONProperties != null){
			try{
				JSONObject jsonProperties = new JSONObject(currentJSONProperties);
				
				// Each block copies one JSON array, in order, into a String array of equal length;
				// an empty JSON array gives an empty array, not null.
				JSONArray rootPathsJSON = jsonProperties.getJSONArray(DeviceDynamicProperties.ROOT_PATHS);
				String[] rootPaths = new String[rootPathsJSON.length()];
				for(int i = 0; i < rootPathsJSON.length(); i++){
					String path = rootPathsJSON.getString(i);
					rootPaths[i] = path;
				}
				
				JSONArray rootCommandsJSON = jsonProperties.getJSONArray(DeviceDynamicProperties.ROOT_COMMANDS);
				String[] rootCommands = new String[rootCommandsJSON.length()];
				for(int i = 0; i < rootCommandsJSON.length(); i++){
					String command = rootCommandsJSON.getString(i);
					rootCommands[i] = command;
				}
				
				JSONArray emulatorModelJSON = jsonProperties.getJSONArray(DeviceDynamicProperties.EMULATOR_MODEL);
				String[] emulatorModels = new String[emulatorModelJSON.length()];
				for(int i = 0; i < emulatorModelJSON.length(); i++){
					String model = emulatorModelJSON.getString(i);
					emulatorModels[i] = model;
				}
				
				JSONArray emulatorBrandJSON = jsonProperties.getJSONArray(DeviceDynamicProperties.EMULATOR_BRAND);
				String[] emulatorBrands = new String[emulatorBrandJSON.length()];
				for(int i = 0; i < emulatorBrandJSON.length(); i++){
					String brand = emulatorBrandJSON.getString(i);
					emulatorBrands[i] = brand;
				}
				
				JSONArray hostIpExceptionsJSON = jsonProperties.getJSONArray(DeviceDynamicProperties.HOST_IP_EXCEPTIONS);
				String[] hostIpExceptions = new String[hostIpExceptionsJSON.length()];
				for(int i = 0; i < hostIpExceptionsJSON.length(); i++){
					String ip = hostIpExceptionsJSON.getString(i);
					hostIpExceptions[i] = ip;
				}
				
				JSONArray hostDomainExceptionsJSON = jsonProperties.getJSONArray(DeviceDynamicProperties.HOST_DOMAIN_EXCEPTIONS);
				String[] hostDomainExceptions = new String[hostDomainExceptionsJSON.length()];
				for(int i = 0; i < hostDomainExceptionsJSON.length(); i++){
					String domain = hostDomainExceptionsJSON.getString(i);
					hostDomainExceptions[i] = domain;
				}
				
				JSONArray dsbPinsJSON = jsonProperties.getJSONArray(DeviceDynamicProperties.DSB_PINS);
				String[] dsbPins = new String[dsbPinsJSON.length()];
				for(int i = 0; i < dsbPinsJSON.length(); i++){
					String pin = dsbPinsJSON.getString(i);
					dsbPins[i] = pin;
				}
				
				String version = jsonProperties.getString(DeviceDynamicProperties.VERSION);
                String dsbVersion = jsonProperties.getString(DeviceDynamicProperties.DSB_VERSION);
				
				properties.rootPaths = rootPaths;
				properties.rootCommands = rootCommands;
				properties.emulatorModel = emulatorModels;
				properties.emulatorBrand = emulatorBrands;
				properties.hostIpExceptions = hostIpExceptions;
				properties.hostDomainExceptions = hostDomainExceptions;
				properties.dsbPins = dsbPins;
				properties.version = version;
				properties.dsbVersion = dsbVersion;
				
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.device_protector, DSBLogConf.getMethodName(2), "DeviceProtector Properties Version = "+version, true );
				
				return properties;
				
			}catch(Exception e){
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.device_protector, DSBLogConf.getMethodName(2), "Failing Parsing Server Device Properties instead using default properties = "+e.getMessage(), true );
				// Parse failures get the same default set as the case where nothing was saved.
				return getDefaultDeviceProtectorProperties();
			}
		}else{
			return getDefaultDeviceProtectorProperties();
		}
	}
	
	
	/**
	 * Builds a fresh object with fixed lists on each call, so changes a caller makes to the
	 * returned arrays do not reach later calls.
	 */
	private DeviceDynamicProperties getDefaultDeviceProtectorProperties(){
		
		DeviceDynamicProperties properties = new DeviceDynamicProperties();
		
		String[] rootPaths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
		String[] rootCommands = {"/system/xbin/which su","/system/bin/which su"};
		String[] emulatorModels = {"google_sdk", "Emulator", "generic", "Android SDK"};
		String[] emulatorBrands = {"generic","Android"};
		String[] hostIpExceptions = {"127.0.0.1", "::1" };
		String[] hostDomainExceptions = {"localhost", "localhost-ipv6", "ip6-localhost"};
		String[] dsbPins = {"e0835337815130e91f7b26d66451c3bb6c64b3f1"};
		
		String version = "2.0";
        String dsbVersion = "DSB_SDK_V3.3.1";
		
		properties.rootPaths = rootPaths;
		properties.rootCommands = rootCommands;
		properties.emulatorModel = emulatorModels;
		properties.emulatorBrand = emulatorBrands;
		properties.hostIpExceptions = hostIpExceptions;
		properties.hostDomainExceptions = hostDomainExceptions;
		properties.dsbPins = dsbPins;
		properties.version = version;
		properties.dsbVersion = dsbVersion;
		
		ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.device_protector, DSBLogConf.getMethodName(2), "Default DeviceProtectorProperties", true );
		
		return properties;
	}
	
}
