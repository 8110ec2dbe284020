/*
 * Keeps the local licenses and their protected sites in step with the license server, and edits
 * the stored rows. validateLicense posts one key and acts only when the raw reply differs from the
 * last one saved in SharedPreferences. It then parses the reply, deletes all licenses and server
 * protected sites, and recreates those with licenseStatus 0 together with their sites. The other
 * methods read or change rows through LicenseProvider and ProtectedSitesDAOProvider, shared
 * instances bound to LicensingDAOContext. The malware and certificate methods keep comma-joined
 * lists of flagged apps on a license.
 */
package net.teldalix.dsb.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

import net.teldalix.dsb.application.ConfApp;
import net.teldalix.dsb.application.ConnectionHelper;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSite;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSitesDAOProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseHelper {
	
	private LicensingDAOContext dataContext;
	private ProtectedSitesDAOProvider protectedSiteProvider;
	private LicenseProvider licenseProvider;
	
	private Context myContext;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	
	public LicenseHelper(Context context){
		myContext = context;
		preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		editor = preferences.edit();
		
		dataContext = LicensingDAOContext.getInstance(myContext);
		protectedSiteProvider = ProtectedSitesDAOProvider.getInstance(dataContext);
		licenseProvider = LicenseProvider.getInstance(dataContext);
	}

	
	/*******************************************/
	/**  		Methods Responses     		  **/
	/*******************************************/
	
	public String validateLicense(String lk){
		
		// Returns the raw server reply in every case, null or unparsable included, so the result
		// alone does not show whether the local stores were rebuilt.
		ConnectionHelper connectionHelper = new ConnectionHelper(myContext);
		String HATEOAS_URL = ConfApp.LICENSE_URL;

        // Wraps the single key as a JSON array; for example, ABC becomes ["ABC"].
        String lk_array = String.format("[\"%s\"]", lk);
		String last_response_license = preferences.getString("last_response_license", null);
		
		String response_license = connectionHelper.postServerLicensesData(HATEOAS_URL, lk_array);
		
		// Local licenses are only rebuilt when the server response changed
		if(response_license!=null && !response_license.equals(last_response_license)){
			
			
			// An unchanged reply skips this block entirely and leaves both stores as they are.
			LicenseResponse[] responses = readLicenseJSON(response_license);
			
			// A null result means the reply did not parse. The stores are left alone and the reply
			// is not saved, so the next call parses it again.
			if(responses !=null){
				// Everything is cleared before recreation, so a license missing from the reply or
				// with a non-zero licenseStatus disappears locally. Example: a reply with statuses
				// 0 and 1 leaves only the first license and its sites.
				licenseProvider.deleteAllLicenses();
				protectedSiteProvider.deleteAllDSBProtectedSites();

				for(LicenseResponse license : responses){
					if(license.licenseKey != null){
						if(license.licenseStatus == 0) {
							licenseProvider.createLicense(generateLicense(license));
							generateProtectedSitesFromLicense(license);
						}
					}
				}
				
				
				// Saved only after a rebuild, which makes the same reply a no-op next time.
				editor.putString("last_response_license", response_license);
				editor.commit();
			}else{
				return response_license;
			}			
			
				
		}
		
		return response_license;
		
	}
	
	/**
	 * Read all licenses chain in a JSON 
	 * @param response_license
	 * @return
	 */
	private LicenseResponse[] readLicenseJSON(String response_license){
		
		// A missing key or wrong type in any entry throws JSONException and makes the whole result
		// null rather than a partial array. A reply of [] yields an empty array, which wipes both
		// stores and recreates nothing.
		LicenseResponse[] responses = null;
		
		try {
			
			JSONArray jArray = new JSONArray(response_license);
			int cant = jArray.length();
			responses = new LicenseResponse[cant];
			
			for (int i = 0; i < cant; i++){
				
				LicenseResponse license = new LicenseResponse();
				
				JSONObject lkJSON = jArray.getJSONObject(i);
				
				license.licenseKey = lkJSON.getString("licenseKey");
				license.malwareActive = lkJSON.getBoolean("malwareActive");
				license.licenseStatus = lkJSON.getInt("licenseStatus");
				license.status = lkJSON.getString("status");
				license.clientName = lkJSON.getString("clientName");
				license.protectedSites = readJSONArrayString(lkJSON.getJSONArray("protectedSites"));
				license.descriptionProtectedSites = readJSONArrayString(lkJSON.getJSONArray("descriptionProtectedSites"));
				
				responses[i] = license;
				
			}
			
			return responses;
			
		} catch (JSONException e) {
			responses = null;
			Log.d("LICENSE", "Invalid license");
			e.printStackTrace();
		}
		
		
		return responses;
	}
	
	
	/**
	 * Read a JSONArray to be string array 
	 * @param jArray
	 * @return
	 * @throws JSONException
	 */
	private ArrayList<String> readJSONArrayString(JSONArray jArray) throws JSONException{
		
		// Keeps the JSON order, so sites and their descriptions stay matched by index.
		int cant = jArray.length();
		
		ArrayList<String> protectedSites = new ArrayList<String>();
		
		for (int i = 0; i < cant; i++){
			protectedSites.add(jArray.getString(i));
		}
		return protectedSites;
	}
	
	
	/**
	 * Builds a License entity from a server license response
	 * @param licenseResponses
	 * @return
	 */
	private License generateLicense(LicenseResponse licenseResponses){
		
        // The malware and certificate flags start false, so a rebuilt license loses any earlier
        // flags. The entity status set below is 1 for a key not yet stored and 0 otherwise, and
        // createLicense sets 1 again when it saves.
        License licenseData = new License();
		
		licenseData.licenseKey = licenseResponses.licenseKey;
		licenseData.licenseStatus = licenseResponses.licenseStatus;
		licenseData.malwareActive = licenseResponses.malwareActive;
		licenseData.status = licenseResponses.status;
		licenseData.clientName = licenseResponses.clientName;
		licenseData.certificate = false;
		licenseData.malware = false;
		
		
		if(!licenseProvider.existLicense(licenseData.licenseKey)){
			licenseData.setStatus(1);
		}else{
			licenseData.setStatus(0);
		}
		
		return licenseData; 
		
	}

	
	/**
	 * Pairs site i with description i, so descriptionProtectedSites must be at least as long as
	 * protectedSites or get(i) throws IndexOutOfBoundsException. Sites made here carry user false
	 * and the license key.
	 */
	private void generateProtectedSitesFromLicense(LicenseResponse license){
		
		//Recuperando los datos de la licencia
		String lk = license.licenseKey;
		ArrayList<String> protectedSitesString = license.protectedSites;
		ArrayList<String> protectedSitesDescription = license.descriptionProtectedSites;
		
		//Generando la lista con las paginas protegidas
		for (int i=0;i<protectedSitesString.size();i++){
			
			ProtectedSite site = new ProtectedSite();
			
			site.url = protectedSitesString.get(i);
			site.lk = lk;
			site.user = false;
			site.description=protectedSitesDescription.get(i);
			
			protectedSiteProvider.createProtectedSite(site);
		}
	}
	
	
	/**
	 * Specify the chain of Licenses to validate in the server
	 * @return
	 */
	public String chanLicense(){
		
		// Joins the stored keys with | and no trailing separator: keys A, B, C give "A|B|C", and
		// no licenses give an empty string.
		StringBuffer chainLicenseKeyBuffer = new StringBuffer();
		
		ArrayList<License> licenses = licenseProvider.getAllLicenses();
		
		if(licenses !=null){
			for(int i=0; i<licenses.size(); i++){
				chainLicenseKeyBuffer.append(licenses.get(i).licenseKey);
				if(i<licenses.size()-1){
					chainLicenseKeyBuffer.append("|");
				}
			}
		}
		
		return chainLicenseKeyBuffer.toString();
	}

	
	
	/**
	 * Specify the chain of Licenses to validate in the server
	 * @return
	 */
	public ArrayList<String> chanArrayLicense(){
		
		// Same keys as chanLicense, as a list; an empty list when nothing is stored.
		ArrayList<License> licenses = licenseProvider.getAllLicenses();
		ArrayList<String> array = new ArrayList<String>();
		
		if(licenses !=null){
			for(int i=0; i<licenses.size(); i++){
				array.add(licenses.get(i).licenseKey);
			}
			
			return array;
		}else{
			return array;
		}
	}
	
	/**
	 * With malware true, the app, package and signature are appended to their lists, or start them
	 * when the app list is empty; for example, apps "a" plus app "b" gives "a,b". The contains
	 * check is a substring test, so an app already found inside the list adds nothing, though the
	 * flag is still saved. With malware false, all three lists are emptied. An unknown key changes
	 * nothing.
	 */
	public void changeMalwareStateLicense(String lk, boolean malware, String app, String packageName, String signature){
		
		License license = licenseProvider.getLicenseByLK(lk);
		
		if(license!=null && malware){
			if(license.malwareApps!=null && license.malwareApps.length()>0 && !license.malwareApps.contains(app)){
				license.malwareApps = String.format("%s,%s", license.malwareApps, app);
				license.malwarePackages = String.format("%s,%s", license.malwarePackages, packageName);
				license.malwareSignatures = String.format("%s,%s", license.malwareSignatures, signature);
			}else if(license.malwareApps==null || license.malwareApps.length()==0){
				license.malwareApps = app;
				license.malwarePackages = packageName;
				license.malwareSignatures = signature;
			}
			
			license.malware = malware;
			
			licenseProvider.updateLicense(license);
		}else{
			if(license!=null && !malware){
				license.malwareApps = "";
				license.malwarePackages = "";
				license.malwareSignatures = "";
				license.malware = malware;
				
				licenseProvider.updateLicense(license);
			}
		}
	}
	
	
	/**
	 * Null when no stored license has this key.
	 */
	public License getLicense(String lk){
		License license =licenseProvider.getLicenseByLK(lk);
		
		return license;
	}


	/**
	 * Same rules as changeMalwareStateLicense, applied to the certificate flag and its three
	 * lists.
	 */
	public void changeCertificateStateLicense(String lk, boolean certificate, String app, String packageName, String signature){
		License license =licenseProvider.getLicenseByLK(lk);
		
		if(license != null && certificate){
			if(license.certificateApps != null && license.certificateApps.length() > 0 && !license.certificateApps.contains(app)){
				license.certificateApps = String.format("%s,%s", license.certificateApps, app);
				license.certificatePackages = String.format("%s,%s", license.certificatePackages, packageName);
				license.certificateSignatures = String.format("%s,%s", license.certificateSignatures, signature);
			}else if(license.certificateApps == null || license.certificateApps.length() == 0){
				license.certificateApps = app;
				license.certificatePackages = packageName;
				license.certificateSignatures = signature;
			}
			
			license.certificate = certificate;
			
			licenseProvider.updateLicense(license);
		}else{
			if(license!=null && !certificate){
				license.certificateApps = "";
				license.certificatePackages = "";
				license.certificateSignatures = "";
				license.certificate = certificate;
				
				licenseProvider.updateLicense(license);
			}
		}
	}
	
	public ArrayList<License> getLicenses(){
		return licenseProvider.getAllLicenses();
	}

	public ArrayList<ProtectedSite> getDSBProtecteSites(){
		return protectedSiteProvider.getAllDSBProtectedSites();
	}
	
	public ArrayList<ProtectedSite> getUserProtectedSites(){
		return protectedSiteProvider.getAllUserProtectedSites();
	}
	
	public ArrayList<ProtectedSite> getAllProtectedSites(){
		return protectedSiteProvider.getAllProtectedSites();
	}
	
	public void createProtectedSite(ProtectedSite site){
		protectedSiteProvider.createProtectedSite(site);
	}
	
	public void updateProtectedSite(ProtectedSite site){
		protectedSiteProvider.updateProtectedSite(site);
	}
	
	public void deleteProtectedSite(ProtectedSite site){
		protectedSiteProvider.deleteProtectedSite(site);
	}
	
}
