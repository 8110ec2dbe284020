package net.teldalix.dsb.web_protector.blacklist;

import android.util.Log;

import com.rennera.ada.easy.ObjectSet;
import com.rennera.ada.easy.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Singleton over the phishing site set: the first data context passed to getInstance is kept, and
 * later arguments are ignored.
 */
public class PhishingSiteDAOProvider {
	private WebProtectorDAOContext dataContext;
	private ObjectSet<PhishingSite> DAO;
	private static PhishingSiteDAOProvider instance = null;
	public static PhishingSiteDAOProvider getInstance(WebProtectorDAOContext _dataContext){
		if(instance == null){
			instance = new PhishingSiteDAOProvider(_dataContext);
		}
		return instance;
	}
	private PhishingSiteDAOProvider(WebProtectorDAOContext _dataContext){
		this.dataContext = _dataContext;
		this.DAO = dataContext.phishingSiteDAO;
	}
	private void fill(){
		try {
			this.DAO.fill();
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Rows whose host hash equals hostHash, read straight from the table; empty, never null, when
	 * none or on error.
	 */
	public ArrayList<PhishingSite> getAllPhishingBlackSitesByHost(String hostHash){
		ArrayList<PhishingSite> sites = new ArrayList<PhishingSite>();
		try {
			sites.addAll(this.DAO.search(this.DAO.getDataBaseTableName(), false, null, PhishingSite.HOST + " = ?", new String[]{hostHash}, null, null, null, null, null));
		} catch (AdaFrameworkException e) {
			Log.e("Androcode",new StringBuilder("Error cargando PhishingSite: ").append(e.getMessage()).toString());
		}
		return sites;
	}
	/**
	 * The items come marked new (status 1) and are all stored in one save.
	 */
	public void createPhishingBlackSites(ArrayList<PhishingSite> sites){
		try {
			this.DAO.addAll(sites);
			this.DAO.save();
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
	}
	/**
	 * The items are new objects, so the stored rows with the same hash, host and license are the
	 * ones deleted.
	 */
	public void deletePhishingBlackSites(ArrayList<PhishingSite> sites){
		HashSet<String> keys = new HashSet<String>();
		for (PhishingSite site : sites) {
			keys.add(key(site));
		}
		this.fill();
		for (PhishingSite site : this.DAO) {
			if (keys.contains(key(site))){
				site.setStatus(3);
			}
		}
		try {
			this.DAO.save();
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
	}
	private static String key(PhishingSite site){
		return site.hashed + "|" + site.host + "|" + site.lk;
	}
	/**
	 * Keeps rows whose lk occurs anywhere in chainLicenses as plain substring text, then saves
	 * once.
	 */
	public void deleteAllDistincLicense(String chainLicenses){
		this.fill();
		for (int i = 0; i < this.DAO.size(); i++) {
			PhishingSite site = this.DAO.get(i);
			if (!chainLicenses.contains(site.lk)){
				this.DAO.remove(site);
			}
		}
		try {
			this.DAO.save();
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
	}
}
