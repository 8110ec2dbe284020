package net.teldalix.dsb.web_protector.blacklist;

import android.util.Log;

import com.rennera.ada.easy.ObjectSet;
import com.rennera.ada.easy.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The work the malware and phishing site providers share, over one site set.
 */
class BlackSiteStore<T extends BlackSite> {
	private ObjectSet<T> DAO;

	BlackSiteStore(ObjectSet<T> _DAO){
		this.DAO = _DAO;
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
	ArrayList<T> getAllByHost(String hostHash){
		ArrayList<T> sites = new ArrayList<T>();
		try {
			sites.addAll(this.DAO.search(this.DAO.getDataBaseTableName(), false, null, BlackSite.HOST + " = ?", new String[]{hostHash}, null, null, null, null, null));
		} catch (AdaFrameworkException e) {
			Log.e("Androcode",new StringBuilder("Error cargando ").append(this.DAO.getDataBaseTableName()).append(": ").append(e.getMessage()).toString());
		}
		return sites;
	}
	/**
	 * The items come marked new (status 1) and are all stored in one save.
	 */
	void create(ArrayList<T> sites){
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
	void delete(ArrayList<T> sites){
		HashSet<String> keys = new HashSet<String>();
		for (T site : sites) {
			keys.add(key(site));
		}
		this.fill();
		for (T site : this.DAO) {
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
	private static String key(BlackSite site){
		return site.hashed + "|" + site.host + "|" + site.lk;
	}
	/**
	 * Keeps rows whose lk occurs anywhere in chainLicenses as plain substring text, then saves
	 * once.
	 */
	void deleteAllDistincLicense(String chainLicenses){
		this.fill();
		for (int i = 0; i < this.DAO.size(); i++) {
			T site = this.DAO.get(i);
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
