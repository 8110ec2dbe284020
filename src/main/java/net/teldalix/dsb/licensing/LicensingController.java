/*
 * Forwards license operations to a LicenseHelper and protected-site operations to the
 * ProtectedSitesDAOProvider, both built from the Context given at construction. The constructor
 * gets the shared LicensingDAOContext singleton first, because the site provider is obtained from
 * it. The URL-based queries first resolve the URL to its ProtectedSite through the provider, then
 * ask the helper for the License named by that site's lk field, and finally read one flag from it.
 * Callers get results straight from the helper or provider, with no caching or extra checks here.
 */
package net.teldalix.dsb.licensing;

import android.content.Context;

import java.util.ArrayList;

import net.teldalix.dsb.licensing.protected_sites.ProtectedSite;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSitesDAOProvider;

public class LicensingController {
	
	private Context myContext;
	
	private LicenseHelper helper;
	private ProtectedSitesDAOProvider protectedSiteProvider;
	private LicensingDAOContext dataContext;
	
	public LicensingController(Context context){
		
		myContext = context;
		
		helper = new LicenseHelper(this.myContext);
		// Must run before the next line, since the protected-site provider is built from this
		// shared data context.
		this.dataContext = LicensingDAOContext.getInstance(this.myContext);
		protectedSiteProvider = ProtectedSitesDAOProvider.getInstance(this.dataContext);
	}
	
	public String licenseValidation(String currentLK) {
		
		return helper.validateLicense(currentLK);
	}

	public String getChainLicenseKey() {
		
		return helper.chanLicense();		
	}
	
	public ArrayList<String> getChainArrayLicenseKey() {
		
		return helper.chanArrayLicense();		
	}
	
	public ArrayList<ProtectedSite> getAllProtectedSites(){		
		
		return protectedSiteProvider.getAllProtectedSites();
	}
	public ArrayList<ProtectedSite> getAllUserProtectedSites(){		
		
		return protectedSiteProvider.getAllUserProtectedSites();
	}
		
	public ArrayList<ProtectedSite> getProtectedSitesByLK(String lk){
		return protectedSiteProvider.getDSBProtectedSitesByLK(lk);
	}

	public void saveProtectedSite(ProtectedSite site){
		protectedSiteProvider.createProtectedSite(site);
	}

	public void updateProtectedSite(ProtectedSite site){
		protectedSiteProvider.updateProtectedSite(site);
	}

	public void deleteProtectedSite(ProtectedSite site){
		protectedSiteProvider.deleteProtectedSite(site);
	}

	public ArrayList<License> getDSBLicenses(){
		return helper.getLicenses();
	}

	public void setLicenseMalwareState(String lk, boolean state, String app, String appPackage, String signature){
		helper.changeMalwareStateLicense(lk, state,  app,  appPackage,  signature);
	}

	public void setLicenseCertificateState(String lk, boolean state, String app, String appPackage, String signature){
		helper.changeCertificateStateLicense(lk, state,  app,  appPackage,  signature);
	}


	/**
	 * Two-step lookup: URL to ProtectedSite, then site.lk to License; whatever the helper returns
	 * for that key is passed back unchanged.
	 */
	public License licenseByURL(String url){
		ProtectedSite site = protectedSiteProvider.getDSBProtectedSite(url);
		License license = helper.getLicense(site.lk);
		return license;
	}

	public boolean licenseHasMalware(String url){
		ProtectedSite site = protectedSiteProvider.getDSBProtectedSite(url);
		License license = helper.getLicense(site.lk);
		boolean hasMalware = false;
		// A null license counts as no malware, so false is returned both when no license is found
		// and when its malware flag is off.
		if(license != null && license.malware)
		{
			hasMalware = true;
		}
		return hasMalware;
	}

	public boolean licenseIsCertificate(String url, boolean state){
		ProtectedSite site = protectedSiteProvider.getDSBProtectedSite(url);
		License license = helper.getLicense(site.lk);
		boolean isCertificate = false;
		// Same rule as the malware check: a missing license and a license with certificate off
		// both give false.
		if(license != null && license.certificate)
		{
			isCertificate = true;
		}
		return isCertificate;
	}
}
