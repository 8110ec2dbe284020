/*
 * Decides whether the app's network connections should be blocked and holds the certificate pins
 * used for pinning, both fetched from the DSB web service through ConnectionHelper. Pins arrive as
 * a signed JSON list that certificateResponseHandle verifies before they are kept. Risk rules
 * arrive as JSON that blockingRulesResponseHandle parses into Rule and Factor objects and
 * persists, so getBlockinConnectionRules can rebuild them later. blockConnection walks those rules
 * (or backupRules) and asks factorDeviceValidation to probe each device factor. It records the
 * factors that caused a block in riskResponse, all on one shared instance created by the first
 * getInstance call.
 */
package net.teldalix.dsb.connection_protector;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.teldalix.dsb.application.ConnectionHelper;
import net.teldalix.dsb.application.DeviceProfile;
import net.teldalix.dsb.application.SecurePreferences;
import net.teldalix.dsb.application.UtilHelper;
import net.teldalix.dsb.connection_protector.pinning.CertificateRequest;
import net.teldalix.dsb.connection_protector.risk.Factor;
import net.teldalix.dsb.connection_protector.risk.FactorType;
import net.teldalix.dsb.connection_protector.risk.Rule;
import net.teldalix.dsb.device_protector.DeviceProtectorController;
import net.teldalix.dsb.device_protector.analytics.DeviceNetworkAnalytics;
import net.teldalix.dsb.device_protector.analytics.DeviceSensorsAnalytics;
import net.teldalix.dsb.device_protector.analytics.DeviceSystemAnalytics;
import net.teldalix.dsb.malware_protector.analyzer.MalwareAnalyzerController;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionController {

		/**
		 * Volatile so the double-checked creation in createInstance publishes a fully constructed
		 * instance to other threads.
		 */
		private static volatile ConnectionController INSTANCE = null;
		
		/**
		 * Passed as the source object on every log call.
		 */
		private Object TAG = this;
	
		private Context myContext;
		
		private SharedPreferences preferences;
		
		/**
		 * Shared editor over the private preferences; blockingRulesResponseHandle writes through
		 * it and commits synchronously.
		 */
		private SharedPreferences.Editor editor;
		
		private DeviceProfile identificator;
		
		private ConnectionHelper connectionHelper;
		
		/**
		 * Null until a manual fetch, a finished download task or updateRootCertificateService
		 * fills it; getCertificatePins returns it as is, possibly null.
		 */
		private ArrayList<String> certificatePins;
		
		/**
		 * Filled lazily from secure storage by getBlockinConnectionRules, or replaced by a
		 * finished download task.
		 */
		private ArrayList<Rule> blockingRules;
		
		/**
		 * Replaced with a new map at the start of every blockConnection call, so it only reflects
		 * the latest evaluation.
		 */
		private Map<String, Boolean> riskResponse = new HashMap<String, Boolean>();
		
		/**
		 * Use this property to determine if backup stored rules should be used
		 */
		public boolean useBackupRules = false;
		
		/**
		 * Backup stored rules. Use this property in order to define backup rules
		 */
		public ArrayList<Rule> backupRules;
		
		/**
		 * The context is used only by the call that creates the instance; later calls return the
		 * existing one and ignore their argument.
		 */
		public static ConnectionController getInstance(Context context){
	        createInstance(context);
	        return INSTANCE;
	    }

	 
	    private static void createInstance(Context context){
	        if(INSTANCE == null){
	            synchronized (ConnectionController.class){
	                if(INSTANCE == null){
	                	INSTANCE = new ConnectionController(context);
	                }
	            }
	        }
	    }
	    
	    
		protected ConnectionController(Context context){
			myContext = context;
			// Opens the private "dsb_preferences" file, which holds the license key, the SDK
			// version and the app-integrity flag read elsewhere in this class.
			preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
			editor = preferences.edit();
			identificator = new DeviceProfile(myContext);
			connectionHelper = new ConnectionHelper(myContext);
			
		}
	    
		/**
		 * Get currently stored certificates. No web service is called to look for up-to-date ones.
		 * @return certificate pin list
		 */
		public ArrayList<String> getCertificatePins(){
			return certificatePins;
		}
		
		/**
		 * Manual call to retrieve certificate pins from DSB webservice
		 * @return certificate pin list
		 */
		public ArrayList<String> getCertificatePinsFromServer(){
			// A missing license key is passed on as null, and the version falls back to the
			// built-in default string. The result goes through certificateResponseHandle, so on
			// any failure certificatePins becomes null and the previously stored pins are dropped.
			String licenseKey = preferences.getString("license_key", null);
			String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
			String machineID = identificator.getDeviceFingerprint();
			String jsonReponse = connectionHelper.getLicencePINData(licenseKey, version, machineID);
			certificatePins = certificateResponseHandle(jsonReponse);
			return certificatePins;
		}
		
		/**
		 * Get currently stored blocking rules. No web service is called to look for up-to-date ones.
		 */
		public ArrayList<Rule> getBlockinConnectionRules(){
			// Secure storage is read on every call but parsed only while the in-memory list is
			// still null, so once filled, the cached list is returned and newer stored rules are
			// not re-read. The stored text is the raw server response, in the same
			// rule/analyticsRules/data layout that blockingRulesResponseHandle parses. If parsing
			// fails part way, the rules already added stay in the cached list. Returns null when
			// nothing is stored and nothing was downloaded.
			String lastRules = SecurePreferences.getInstance(myContext).getString("dsb_preferences", ConnectionPreferences.CURRENT_RISK_RULES_SP, null);
			if(blockingRules == null && lastRules != null){
				blockingRules = new ArrayList<Rule>();
		        try {
					JSONObject jsonRulesResponse = new JSONObject(lastRules);
					JSONObject jsonRule = jsonRulesResponse.getJSONObject("rule");
					JSONArray analyticsRules = jsonRule.getJSONArray("analyticsRules");
					for (int i = 0; i < analyticsRules.length(); i++){
						JSONObject dataJSON = analyticsRules.getJSONObject(i);
						JSONArray data = dataJSON.getJSONArray("data");
						Rule rule = new Rule();
						rule.operation = dataJSON.getString("operation");
						ArrayList<Factor> factors = new ArrayList<Factor>();
						for(int j = 0; j < data.length(); j++){
						JSONObject factorJSON = data.getJSONObject(j);
						Factor factor= new Factor();
						factor.type = factorJSON.getString("type");
						factor.value = factorJSON.getBoolean("value");
						factors.add(factor);
								
						}
						rule.factors = factors;
						blockingRules.add(rule);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return blockingRules;
		}
		
		/**
		 * Returns the risk factors found by the last call to blockConnection
		 * @return risk factor map
		 */
		public Map<String, Boolean> getRiskResponse(){
			return riskResponse;
		}
		
		/**
		 * Use this method to update certificates asynchronously
		 */
		public void downloadCertificatesTask(){
			ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
					"start pins download task", true);
			// doInBackground does the request off the main thread; onPostExecute runs on the main
			// thread and is the only place the result is stored.
			AsyncTask<Void, Void, ArrayList<String>> task = new AsyncTask<Void, Void, ArrayList<String>>(){
			
				protected ArrayList<String> doInBackground(Void... params) {
					String licenseKey = preferences.getString("license_key", null);
					String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
					String machineID = identificator.getDeviceFingerprint();
					String jsonReponse = connectionHelper.getLicencePINData(licenseKey, version, machineID);
					ArrayList<String> pins = certificateResponseHandle(jsonReponse);
					return pins;
				};
				
				protected void onPostExecute(ArrayList<String> result) {
					super.onPostExecute(result);
				
					// A null or empty result keeps the previous pins instead of clearing them.
					if (result == null || result.size() == 0 ){

						ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
								"No CA pins downloaded", true);
					}else{
						certificatePins = result;
					}
				
					ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
							"finish pins download task", true);
				
				}
			};
			task.execute();
		}
		
		/**
		 * Use this method to download connection blocking rules asynchronously
		 */
		public void downloadConnectionBlockingRulesTask(){
			ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
					"start risk rules download task", true);
			AsyncTask<Void, Void, ArrayList<Rule>> task = new AsyncTask<Void, Void, ArrayList<Rule>>() {
					
					protected ArrayList<Rule> doInBackground(Void... params) {
						String licenseKey = preferences.getString("license_key", null);
						String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
						String machineID = identificator.getDeviceFingerprint();
						String jsonResponse = connectionHelper.getBlockinConnectionRulesData(licenseKey, version, machineID);
						ArrayList<Rule> rules = blockingRulesResponseHandle(jsonResponse);
						return rules;
					};
					
					protected void onPostExecute(ArrayList<Rule> result) {
						super.onPostExecute(result);
							// Unlike the pin task, an empty rule list is accepted and replaces the
							// current rules; only null keeps them.
							if (result == null){
								
								ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
										"No Risk rules downloaded", true);
							}else{
								blockingRules = result;
							}
						
							ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
									"finish risk rules download task", true);
						
					}
			};
			task.execute();
		}
		
		/**
		 * It sends a list of signer pins and a domain to a web service that provides an updated list of signer certificates.
		 * @param pins List of signer pins
		 * @param url URL of the domain
		 * @return additional trusted signers
		 */
		public ArrayList<String> updateRootCertificateService(ArrayList<String> pins, URL url){
			ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
					"start pins update task", true);
			// Stays null, and is returned as null, when the arguments are rejected, the service
			// returns nothing or the signature check fails.
			ArrayList<String> updatePins = null;
			String licenseKey = preferences.getString("license_key", null);
			String version = preferences.getString("dsb_version", "DSB_SDK_V3.3.1");
			String machineID = identificator.getDeviceFingerprint();
			
			// Without at least one pin and a domain, nothing is sent and nothing is logged.
			if (pins != null && pins.size() > 0  && url != null){
			//Build Json String to request
			JSONObject jsonCertificateRequest = new JSONObject();
			try {
				jsonCertificateRequest.put(CertificateRequest.LICENSEKEY, licenseKey);
				jsonCertificateRequest.put(CertificateRequest.VERSION, version);
				jsonCertificateRequest.put(CertificateRequest.MACHINEID, machineID);
				jsonCertificateRequest.put(CertificateRequest.DOMAIN, url);
				JSONArray mJSONArray = new JSONArray(pins);
				jsonCertificateRequest.put(CertificateRequest.PIN, mJSONArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// If a put above threw, the partly built request is still submitted.
			String result = connectionHelper.submitCertificateUpdate(jsonCertificateRequest.toString());
			if(result != null){
				ArrayList<String> signedPins = certificateResponseHandle(result);
				if (signedPins != null){
					updatePins = signedPins;
					if (certificatePins == null){
						certificatePins = new ArrayList<String>();
					}
					// Appended without removing duplicates, so repeated updates can grow the list;
					// the return value holds only the newly signed pins.
					certificatePins.addAll(updatePins); //Also added to the current pins
				}
			}
		
			ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
					"finish pins update task", true);
			}		
			return updatePins;
		}

		/**
		 * 
		 * Handle PIN (certificates) response from DSB webservice
		 * @param jsonReponse
		 * @return certificate pin list
		 */
		private ArrayList<String> certificateResponseHandle(String jsonReponse){
			ArrayList<String> pins = null;
			
			if(jsonReponse != null){
	        // Parse JSON Response
	        try {
				JSONObject jsonPINResponse = new JSONObject(jsonReponse);
				String signature = jsonPINResponse.getString("signature");
				JSONArray licensePins = jsonPINResponse.getJSONArray("licensePin");
				// Pins are concatenated in array order with no separator, e.g. ["a","b"] gives
				// "ab"; that string and the signature go to the validation helper.
				String signedContent = "";
				ArrayList<String> cachePins = new ArrayList<String>();
				for(int i = 0; i < licensePins.length(); i++){
		        	String pin = licensePins.getString(i);
		        	signedContent += pin;
		        	cachePins.add(pin);
		        }
				
				boolean validSign = UtilHelper.DSBsigningValidationSHA1(signature, signedContent);
				// Only a passing check returns the pins; a failed check or malformed JSON returns
				// null.
				if (validSign){
				pins = new ArrayList<String>();
				pins = cachePins;
				}else{ 

						ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
								"Pins can't be read: RSA Signing fail", true);
						
				}
				
			} catch (JSONException e) {
				e.printStackTrace();			
			}
			
			}

			return pins;
		}
		
		/**
		 * 
		 * Handle risk rules response from DSB webservice
		 * @param jsonResponse
		 * @return Risk rule list
		 */
		private ArrayList<Rule> blockingRulesResponseHandle(String jsonResponse){
			ArrayList<Rule> rules = null;
			
			if(jsonResponse != null){
			rules = new ArrayList<Rule>();
	        try {
			JSONObject jsonRulesResponse = new JSONObject(jsonResponse);
			JSONObject jsonRule = jsonRulesResponse.getJSONObject("rule");
			// Save risk rules for current event
			editor.putString(ConnectionPreferences.CURRENT_EVENT_RULES_SP, jsonRule.toString());	
			editor.commit();
			JSONArray analyticsRules = jsonRule.getJSONArray("analyticsRules");
			for (int i = 0; i < analyticsRules.length(); i++){
				JSONObject dataJSON = analyticsRules.getJSONObject(i);
				JSONArray data = dataJSON.getJSONArray("data");
				Rule rule = new Rule();
				rule.operation = dataJSON.getString("operation");
				ArrayList<Factor> factors = new ArrayList<Factor>();
				for(int j = 0; j < data.length(); j++){
				JSONObject factorJSON = data.getJSONObject(j);
				Factor factor= new Factor();
				factor.type = factorJSON.getString("type");
				factor.value = factorJSON.getBoolean("value");
				factors.add(factor);
						
				}
				rule.factors = factors;
				rules.add(rule);
			}
			//Storing json response as it is for the event to be processed, once it reads as rules
			SecurePreferences.getInstance(myContext).saveString("dsb_preferences", ConnectionPreferences.CURRENT_RISK_RULES_SP, jsonResponse);
			
			} catch (JSONException e) {
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
						"Server Rules error parsing:" + e.toString(), true);
				e.printStackTrace();
				// Any parse error discards the partial list so callers see null.
				rules = null;
			}
			
			}
			return rules;
		}
			
			
		/**
		 * <p>Determines if any connection right now is subject to block according to multiple risk factors</p>
		 * <p> Upon true, risk factors are stored in an internal private variable, available through getRiskResponse</p>
		 * @return true, if network should be blocked because of risk issues
		 */
		public boolean blockConnection(){
			boolean blockConnection = false;
			this.riskResponse = new HashMap<String, Boolean>();
				
		  try {
		    ArrayList<Rule> rules = getBlockinConnectionRules();
			// When enabled and non-empty, backup rules replace the stored rules entirely rather
			// than being merged with them.
			if (this.useBackupRules && this.backupRules != null && this.backupRules.size() > 0){
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
						"Loading Backup Rules", true);
				rules = this.backupRules;
			}
			if (rules != null){
				for(Rule rule : rules){
			 		// An AND rule blocks only when every factor is true; the first false factor
			 		// clears riskResponse and moves on to the next rule. An AND rule with no
			 		// factors matches neither branch and is skipped. Example: with rules
			 		// [AND(ROOT, DEBUG_MODE), OR(EMULATOR)], ROOT true and DEBUG_MODE false, the
			 		// AND fails and clears the map. Then the OR rule finds EMULATOR true, so the
			 		// call returns true with only the EMULATOR entry in riskResponse.
			 		if (rule.operation.equals("AND") && rule.factors.size() > 0){
						blockConnection = true;
							for(Factor factor: rule.factors){
								FactorType type = FactorType.getEnumValue(factor.type);
								boolean value = this.factorDeviceValidation(type);
								if (!value){
									blockConnection = false;
									this.riskResponse = new HashMap<String, Boolean>();
									break;
								}else if (value && blockConnection){
									this.riskResponse.put(type.geTypeValue(), value);
								}
							}
							if (blockConnection){
								
								ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
										"Blocking AND rule:" + this.riskResponse.toString(), true);
								// A matching AND rule ends evaluation, so later rules are not
								// checked.
								break;
							}
												
					}else if( rule.operation.equals("OR")){
						// Every factor of the OR rule is probed even after one is true, so
						// riskResponse collects all true factors; the break below then stops at
						// this rule whether or not anything matched.
						for(Factor factor: rule.factors){
							if (rule.factors.size() > 0){
								FactorType type = FactorType.getEnumValue(factor.type);
								boolean value = this.factorDeviceValidation(type);
								if (value) {
									this.riskResponse.put(type.geTypeValue(), value);
									blockConnection = true;
									ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
											"Blocking OR rule:" + this.riskResponse.toString(), true);
								}
							}
						}
						// Only the first OR rule is evaluated
						break;
					}
				}
				
			}		
		  } catch (Exception e){
			  // Any exception during evaluation is swallowed and the value reached so far is
			  // returned, with riskResponse holding whatever was recorded up to that point.
			  e.printStackTrace();
		  }
			return blockConnection;
		}
	
		
		/**
		 * This method returns true upon risk factor identification.
		 * @param factorType risk factor to check
		 * @return true upon any action should be taken because of risks
		 */
		private boolean factorDeviceValidation(FactorType factorType){
			boolean factorValue = false;
			switch(factorType){
			case ROOT:
				// On an emulator the root check is skipped, so ROOT is always false there.
				if(!DeviceSystemAnalytics.getInstance(myContext).checkIsEmulator())
					factorValue = DeviceSystemAnalytics.getInstance(myContext).isPhoneRooted();
				break;
			
			case DEBUG_MODE:
				factorValue = DeviceSystemAnalytics.getInstance(myContext).isEnableDebugg();
				break;
			case INSECURE_NETWORK:
				factorValue = DeviceNetworkAnalytics.getInstance(myContext).insecureWifiNetwork();
				break;
			case FACE_DOWN:
				factorValue = DeviceSensorsAnalytics.getInstance(myContext).isPhoneFaceDown();
				break;
			case EMULATOR:
				factorValue = DeviceSystemAnalytics.getInstance(myContext).checkIsEmulator();
				break;
			case ENABLE_UNKNOWN_SOURCES:
				factorValue = DeviceSystemAnalytics.getInstance(myContext).isEnableUnknownSource();
				break;
			case PHARMING_INFECTED:
				factorValue  = DeviceProtectorController.getInstance(myContext).isHostInfected();
				break;
			case APP_INTEGRITY:
				// The stored flag, false when unset, is passed to the rogue-app check.
				boolean unknownBlocking = preferences.getBoolean(ConnectionPreferences.UNKOWN_APP_INTEGRITY_BLOCKING_SP, false);
				factorValue = MalwareAnalyzerController.getInstance(myContext).isRogueApp(unknownBlocking);
				break;
			// Types without a case leave the result false.
			default:
				break;
			}
			// Only true results are logged.
			if (factorValue){
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),
						"factor type:"+factorType.name()+" value = "+factorValue, true);
			}
			return factorValue;
		}
}
