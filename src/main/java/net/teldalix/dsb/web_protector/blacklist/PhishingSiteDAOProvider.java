/*
 * Gives callers one shared entry to the phishing site table. Each public method passes its
 * argument straight to a BlackSiteStore built over the context's phishingSiteDAO, and that store
 * does the reading, saving and deleting.
 */
package net.teldalix.dsb.web_protector.blacklist;

import java.util.ArrayList;

/**
 * Singleton over the phishing site set: the first data context passed to getInstance is kept, and
 * later arguments are ignored.
 */
public class PhishingSiteDAOProvider {
	private BlackSiteStore<PhishingSite> store;
	private static PhishingSiteDAOProvider instance = null;
	/**
	 * TestSupport.reset sets instance back to null, so the next call builds the provider over the
	 * context it is given then.
	 */
	public static PhishingSiteDAOProvider getInstance(WebProtectorDAOContext _dataContext){
		if(instance == null){
			instance = new PhishingSiteDAOProvider(_dataContext);
		}
		return instance;
	}
	private PhishingSiteDAOProvider(WebProtectorDAOContext _dataContext){
		this.store = new BlackSiteStore<PhishingSite>(_dataContext.phishingSiteDAO);
	}
	public ArrayList<PhishingSite> getAllPhishingBlackSitesByHost(String hostHash){
		return this.store.getAllByHost(hostHash);
	}
	public void createPhishingBlackSites(ArrayList<PhishingSite> sites){
		this.store.create(sites);
	}
	public void deletePhishingBlackSites(ArrayList<PhishingSite> sites){
		this.store.delete(sites);
	}
	public void deleteAllDistincLicense(String chainLicenses){
		this.store.deleteAllDistincLicense(chainLicenses);
	}
}
