/*
 * Checks urls against locally stored malware and phishing blacklists and keeps those lists in step
 * with a server, one license key at a time. A lookup hashes the url's first host to pick candidate
 * rows. It then hashes each expression the ExpressionGenerator yields and compares it with each
 * row's stored hash. saveBlackListVersion asks the server for changes since the stored list
 * version, applies the returned '+'/'-' lines through the site providers, and records the new
 * version and the raw reply in shared preferences. cleanBlacklist drops stored versions and sites
 * whose license is not in a given set.
 */
package net.teldalix.dsb.web_protector.blacklist;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.teldalix.dsb.application.ConnectionHelper;
import net.teldalix.dsb.application.ExpressionGenerator;
import net.teldalix.dsb.licensing.LicenseResponse;
import net.teldalix.dsb.web_protector.WebProtectorPreferences;
import net.teldalix.dsb.web_protector.antiphishing.WebUtilsHelper;

public class WebBlackListHelper {
	/**
	 * Requests sent when no version row exists for a list: the list prefix plus the fields 1 and
	 * -1, in the same prefix:v:d shape that getVersionMalware and getVersionPhishing build from a
	 * stored version.
	 */
	private static final String allPhishingList = "easy-phish-hhash:1:-1";
	private static final String allMalwareList =  "easy-malware-hhash:1:-1";
	/**
	 * Each prefix is the first part of a request string. Joined by an underscore to a dash-free
	 * license key, it is also the list_name of a version row.
	 */
	private static final String phishingTablePrefix = "easy-phish-hhash";
	private static final String malwareTablePrefix = "easy-malware-hhash";
	private Context myContext;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private PhishingSiteDAOProvider phishingProvider;
	private MalwareSiteDAOProvider malwareProvider;
	private WebBlacklistVersionDAOProvider blacklistVersionProvider;	
	private ConnectionHelper connectionHelper;
	private ExpressionGenerator expressionGenerator;
	public WebBlackListHelper(Context context,WebProtectorDAOContext dataContext) {	
		this.myContext = context;
		// The private "dsb_preferences" file holds the last server reply for each list and
		// license.
		preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		editor = preferences.edit();	    
		phishingProvider = PhishingSiteDAOProvider.getInstance(dataContext);
		malwareProvider = MalwareSiteDAOProvider.getInstance(dataContext);
		blacklistVersionProvider = WebBlacklistVersionDAOProvider.getInstance(dataContext);
		connectionHelper = new ConnectionHelper(myContext);
		expressionGenerator = new ExpressionGenerator();
	}
	/**
	 * @param url
	 * @return boolean - Retorna si la url en amenazada 
	 */
	public boolean isMalicious(String url) {
		
		boolean isMalicious = false;
		// Malware is checked first, and || skips the phishing lookup once malware matches.
		if (this.isMalwareIncident(url) || this.isPhishingIncident(url)) {
			isMalicious = true;
		}
		return isMalicious;
	}
	/**
	 * 
	 * @param url
	 * @return boolean - Retorna verdadero si existe la url y pertenece a una lista malware 
	 */
	public boolean isMalwareIncident(String url){
		boolean isMalware = false;
		// For an invalid url the result is false and the database is not read. Otherwise the host
		// list and expressions are read from the same generator right after it accepts the url.
		if (expressionGenerator.isValidURL(url)){
			List<String> hosts = expressionGenerator.getHostList();
			// Only the MD5 of the first host selects candidate rows. An empty host list would
			// throw IndexOutOfBoundsException here.
			String hashedHost = WebUtilsHelper.getHashMD5(hosts.get(0));
			ArrayList<MalwareSite> blackSites = new ArrayList<>();
			blackSites = malwareProvider.getAllMalwareBlackSitesByHost(hashedHost);
			List<String> expresions = expressionGenerator.getDSBExpressions();
			expresions.add(String.format("www.%s", url));			
			for (String URLexpresion : expresions) {
				String expHashed = WebUtilsHelper.getHashMD5(URLexpresion);
				for (MalwareSite site : blackSites) {
					String hashed = site.hashed;
					// A match sets the flag and stops scanning rows for this expression. Later
					// expressions are still hashed, but the result stays true.
					if (expHashed.equals(hashed)) {						
						isMalware = true;
						break;
					}
				}
			}
		}
		return isMalware;
	}
	/**
	 * 
	 * @param url
	 * @return boolean - Retorna verdadero si existe la url y pertenece a una lista phishing
	 */
	public boolean isPhishingIncident(String url){
		boolean isPhishing = false;
		// Same steps as isMalwareIncident, but the rows come from the phishing provider.
		if (expressionGenerator.isValidURL(url)){
			List<String> hosts = expressionGenerator.getHostList();
			String hashedHost = WebUtilsHelper.getHashMD5(hosts.get(0));
			ArrayList<PhishingSite> blackSites = new ArrayList<>();
			blackSites = phishingProvider.getAllPhishingBlackSitesByHost(hashedHost);
			List<String> expresions = expressionGenerator.getDSBExpressions();
			expresions.add(String.format("www.%s", url));			
			for (String URLexpresion : expresions) {
				String expHashed = WebUtilsHelper.getHashMD5(URLexpresion);
				for (PhishingSite site : blackSites) {
					String hashed = site.hashed;
					if (expHashed.equals(hashed)) {
						isPhishing = true;
						break;
					}
				}
			}
		}
		return isPhishing;
	}	
	/**
	 * 
	 * @param url
	 * @return String - Retorna las licencias de la url dentro de una lista MALWARE 
	 */
	public String findLicensesforMalwareBlackSites(String url){		
		StringBuilder licensesBuffer = new StringBuilder();
		if (expressionGenerator.isValidURL(url)){
			List<String> hosts = expressionGenerator.getHostList();
			String hashedHost = WebUtilsHelper.getHashMD5(hosts.get(0));
			ArrayList<MalwareSite> blackSites = new ArrayList<>();
			blackSites = malwareProvider.getAllMalwareBlackSitesByHost(hashedHost);
			List<String> expresions = expressionGenerator.getDSBExpressions();
			expresions.add(String.format("www.%s", url));
			// licensesRecord keeps each license once, even when several expressions or rows match
			// it.
			List<String>licensesRecord = new ArrayList<>();
			for (String URLexpresion : expresions) {					
				String expHashed = WebUtilsHelper.getHashMD5(URLexpresion);
				for (MalwareSite site : blackSites) {
					String hashed = site.hashed;
					if (expHashed.equals(hashed)) {
						String blackSiteLicense = site.lk;
						if (!licensesRecord.contains(blackSiteLicense)){
							licensesRecord.add(blackSiteLicense);
							licensesBuffer.append(blackSiteLicense);
							licensesBuffer.append("|");
						}
					}
				}
			}
		}
		// Drops the trailing "|". Matches with licenses A, B, A give "A|B|", then "A|B". No match
		// or an invalid url gives "".
		if (licensesBuffer.length() >0)
			licensesBuffer.deleteCharAt(licensesBuffer.length()-1);
			return licensesBuffer.toString();
	}
	/**
	 * 
	 * @param url
	 * @return String - Retorna las licencias de la url dentro de una lista PHISHING
	 */
	public String findLicensesForPhishingBlackSites(String url){
		StringBuilder licensesBuffer = new StringBuilder();
		// Mirrors findLicensesforMalwareBlackSites over phishing rows, with the same "|" joining
		// and the same empty result.
		if (expressionGenerator.isValidURL(url)){
			List<String> hosts = expressionGenerator.getHostList();
			String hashedHost = WebUtilsHelper.getHashMD5(hosts.get(0));
			ArrayList<PhishingSite> blackSites = new ArrayList<PhishingSite>();
			blackSites = phishingProvider.getAllPhishingBlackSitesByHost(hashedHost);
			List<String> expresions = expressionGenerator.getDSBExpressions();
			expresions.add(String.format("www.%s", url));
			List<String>licensesRecord = new ArrayList<>();
			for (String URLexpresion : expresions) {					
				String expHashed = WebUtilsHelper.getHashMD5(URLexpresion);
				for (PhishingSite site : blackSites) {
					String hashed = site.hashed;
					if (expHashed.equals(hashed)) {
						String blackSiteLicense = site.lk;
						if (!licensesRecord.contains(blackSiteLicense)){							
							licensesRecord.add(blackSiteLicense);
							licensesBuffer.append(blackSiteLicense);
							licensesBuffer.append("|");
						}
					}
				}
			}
		}
		if (licensesBuffer.length() >0){
			licensesBuffer.deleteCharAt(licensesBuffer.length()-1);		
		}
		return licensesBuffer.toString();
	}	
		
	
	public void saveBlackListVersion(String licenseKey){
		String versionMalware = new String();
		String versionPhishing = new String();
		
		// Dashes are stripped so the names match those createVersion stores. Key "AB-CD" gives
		// "easy-malware-hhash_ABCD".
		String versionMalwareName = String.format("%s_%s", malwareTablePrefix,licenseKey.replaceAll("-", ""));
		String versionPhishingName = String.format("%s_%s", phishingTablePrefix,licenseKey.replaceAll("-", ""));
		
		// A stored version "5.3" yields "easy-malware-hhash:5:3". With no stored version this is
		// the full-list request "easy-malware-hhash:1:-1".
		versionMalware = getVersionMalware(versionMalwareName);
		versionPhishing = getVersionPhishing(versionPhishingName);
		
		// Both requests use the same url and license and differ only in the version string.
		String resultLicenseMalware = connectionHelper.getServerWebBlackListData(WebProtectorPreferences.BLACKLIST_URL, licenseKey, versionMalware);
		String resultLicensePhishing = connectionHelper.getServerWebBlackListData(WebProtectorPreferences.BLACKLIST_URL, licenseKey, versionPhishing);
		
		// Each license keeps its own last responses, so the same text for two licenses is applied to both.
		String lastMalwareList = preferences.getString("last_malware_list_" + licenseKey, null);
		String lastPhishingList = preferences.getString("last_phishing_list_" + licenseKey, null);
		
		// With no stored reply, any non-empty reply is applied. Otherwise a reply is applied only
		// if its text differs from the last one, so an identical delta is not applied twice.
		if (lastMalwareList==null){
			if (resultLicenseMalware!=null && resultLicenseMalware.length()>0){//no tenia registro previo de malware				
				saveMalwareLicense(resultLicenseMalware,licenseKey);
			}
			// The reply is stored even when null or empty. Passing null to putString removes the
			// key, so the next call treats the list as having no previous reply.
			editor.putString("last_malware_list_" + licenseKey, resultLicenseMalware);
			editor.commit();			
		}
		else{
			// A null reply makes equals false, so it counts as a change and clears the stored key.
			if (!lastMalwareList.equals(resultLicenseMalware)){//hubo algun cambio en la ultima lista de malware				
				if (resultLicenseMalware!=null && resultLicenseMalware.length()>0){
					saveMalwareLicense(resultLicenseMalware,licenseKey);
				}
				editor.putString("last_malware_list_" + licenseKey, resultLicenseMalware);
				editor.commit();				
			}
		}
		
		// Phishing follows the same rules as malware above, under its own preference key.
		if (lastPhishingList==null){//no tenia registro previo
			if (resultLicensePhishing!=null && resultLicensePhishing.length()>0){
				savePhishingLicense(resultLicensePhishing,licenseKey);
			}
			editor.putString("last_phishing_list_" + licenseKey, resultLicensePhishing);
			editor.commit();
		}
		else{
			if (!lastPhishingList.equals(resultLicensePhishing)){
				if (resultLicensePhishing!=null && resultLicensePhishing.length()>0){
					savePhishingLicense(resultLicensePhishing,licenseKey);
				}
				editor.putString("last_phishing_list_" + licenseKey, resultLicensePhishing);
				editor.commit();
			}
		}
	}
	/**
	 * Se vacian las listas de acuerdo a las licencias pertencientes
	 * @param licenses
	 */
	public void cleanBlacklist(LicenseResponse[] licenses){
		// Keys are joined with commas, e.g. "K1,K2"; each provider then drops rows whose license
		// is not in that text. A reply without licenses gives "", which keeps no row.
		String chainLicenses = "";
		for (LicenseResponse license : licenses) {
			if (chainLicenses.length()==0)
				chainLicenses = license.licenseKey;
			else
				chainLicenses = String.format("%s,%s", chainLicenses,license.licenseKey);
				
		}
		// All three tables are pruned with the same key text.
		blacklistVersionProvider.deleteAllDistincLicense(chainLicenses);
		malwareProvider.deleteAllDistincLicense(chainLicenses);
		phishingProvider.deleteAllDistincLicense(chainLicenses);
	}	
	private String getVersionPhishing(String phishingListVersion){
		WebBlacklistVersion phishingVersionList =  blacklistVersionProvider.getVersionByListName(phishingListVersion);
		String versionPhishing = new String();
		if (phishingVersionList==null)
			versionPhishing = allPhishingList;
		else{
			// getVersionFormat splits list_version on dots, so "7.2" gives v "7", d "2" and the
			// request "easy-phish-hhash:7:2". A version without a dot would throw
			// ArrayIndexOutOfBoundsException here.
			String v = phishingVersionList.getVersionFormat()[0];
			String d = phishingVersionList.getVersionFormat()[1];
			versionPhishing = String.format("%s:%s:%s", phishingTablePrefix,v,d);
		}
		return versionPhishing;
	}
	private String getVersionMalware(String malwareListVersion){
		// Same as getVersionPhishing, for the malware list names and prefix.
		WebBlacklistVersion malwareVersionList =  blacklistVersionProvider.getVersionByListName(malwareListVersion);
		
		String versionMalware = new String();
		if (malwareVersionList==null)
			versionMalware = allMalwareList;
		else{
			String v = malwareVersionList.getVersionFormat()[0];
			String d = malwareVersionList.getVersionFormat()[1];
			versionMalware= String.format("%s:%s:%s", malwareTablePrefix,v,d);
		}
		return versionMalware;
	}
	
	private void saveMalwareLicense(String reponseLicense,String licenseKey){
		ArrayList<MalwareSite> newMalwareSites = new ArrayList<MalwareSite>();
		ArrayList<MalwareSite> deletedMalwareSites = new ArrayList<MalwareSite>();
		
		// The first line is the header that createVersion parses. split drops trailing empty
		// strings, so a closing newline adds no line.
		String[] lines = reponseLicense.split("\n");
		for (int j = 0; j < lines.length; j++) {							
			String line = lines[j];
			if (j==0){
				String version = lines[0];
				createVersion(version,licenseKey);
			}
			else{
				// Each later line must be non-empty, since getOperation reads its first character.
				// Lines starting with anything other than '+' or '-' are skipped.
				String operator = getOperation(line);
				
				if (operator.equals("+")) {						
					MalwareSite newSite = runOperationMalwareBlackSite(line,licenseKey);
					// New rows get status 1 and removals status 3 before they go to the provider.
					newSite.setStatus(1);
					newMalwareSites.add(newSite);
				}
				else if (operator.equals("-")) {
					MalwareSite deleteSite = runOperationMalwareBlackSite(line,licenseKey);
					deleteSite.setStatus(3);
					deletedMalwareSites.add(deleteSite);					
				}	
			}
		}
		// All additions are written first, then all removals.
		malwareProvider.createMalwareBlackSites(newMalwareSites);
		malwareProvider.deleteMalwareBlackSites(deletedMalwareSites);
	}
	private void savePhishingLicense(String responseLicense,String licenseKey){
		ArrayList<PhishingSite> newPhishingSites = new ArrayList<PhishingSite>();
		ArrayList<PhishingSite> deletedPhishingSites = new ArrayList<PhishingSite>();
		
		// Parsed exactly like saveMalwareLicense, into phishing rows.
		String[] lines = responseLicense.split("\n");
		for (int j = 0; j < lines.length; j++) {					
			String line = lines[j];
			if (j==0){
				String version = lines[0];
				createVersion(version,licenseKey);
			}
			else{				
				String operator = getOperation(line);
				
				if (operator.equals("+")) {
					PhishingSite newSite = runOperationPhishingBlackSite(line,licenseKey);
					newSite.setStatus(1);
					newPhishingSites.add(newSite);
				}
				else if (operator.equals("-")) {
					PhishingSite deleteSite = runOperationPhishingBlackSite(line,licenseKey);
					deleteSite.setStatus(3);
					deletedPhishingSites.add(deleteSite);
				}
			}
		}
		phishingProvider.createPhishingBlackSites(newPhishingSites);
		phishingProvider.deletePhishingBlackSites(deletedPhishingSites);
	}
	
	private String getOperation(String line){
		// An empty line throws StringIndexOutOfBoundsException here.
		String operator = String.valueOf(line.charAt(0));
		return operator;
	}
	
	private MalwareSite runOperationMalwareBlackSite(String line,String lk){
		// A data line is operator, hash, "|", host. "+abc|site.com" gives hashed "abc" and host
		// "site.com". A line without "|" throws ArrayIndexOutOfBoundsException.
		String[] singleLine = line.split("\\|");
		String hashed = singleLine[0].substring(1);
		String host = singleLine[1];
		MalwareSite site = new MalwareSite();
		site.hashed = hashed;
		site.host = host;
		site.lk = lk;
		return site;
	}
	private PhishingSite runOperationPhishingBlackSite(String line,String lk){
		String[] singleLine = line.split("\\|");
		String hashed = singleLine[0].substring(1);
		String host = singleLine[1];
		PhishingSite site = new PhishingSite();
		site.hashed = hashed;
		site.host = host;
		site.lk = lk;
		return site;
	}
	private void createVersion(String version,String lk){
		WebBlacklistVersion listVersion = new WebBlacklistVersion();
		// The header is split on whitespace. The text after "[" in the first token becomes the
		// list name, with the dash-free license appended. The text before "]" in the second token
		// is the version. "[easy-phish-hhash 7.2]" with license "AB-CD" gives name
		// "easy-phish-hhash_ABCD" and version "7.2", the form getVersionPhishing looks up.
		String[] split = version.split("\\s+");
		
		String VersionName = String.format("%s_%s",split[0].split("\\[")[1],lk.replaceAll("-", ""));
		
		String VersionNumber =split[1].split("\\]")[0];
		
		listVersion.list_version = VersionNumber;
		listVersion.list_name = VersionName;
		// last_update holds the current time as a GMT string. The provider skips the row if one
		// with the same name, license and version already exists.
		listVersion.last_update = new Date().toGMTString();
		listVersion.lk = lk;
		blacklistVersionProvider.createVersion(listVersion);
	}
	
}
