package net.teldalix.dsb.licensing.protected_sites;

import android.util.Log;

import com.rennera.ada.easy.ObjectSet;
import com.rennera.ada.easy.exceptions.AdaFrameworkException;

import java.util.ArrayList;

import net.teldalix.dsb.licensing.LicensingDAOContext;

/**
 * Singleton over the context's protected site set; the first data context passed to getInstance
 * is kept.
 */
public class ProtectedSitesDAOProvider {

	private LicensingDAOContext dataContext;
	private ObjectSet<ProtectedSite> DAO;

	private static ProtectedSitesDAOProvider instance = null;

	public static ProtectedSitesDAOProvider getInstance(LicensingDAOContext _dataContext){
		if (instance == null){
			instance = new ProtectedSitesDAOProvider(_dataContext);
		}
		return instance;
	}

	private ProtectedSitesDAOProvider(LicensingDAOContext _dataContext){
		dataContext = _dataContext;
		DAO = dataContext.protectedSiteDao;
	}

	/**
	 * Reloads the set before each read; a failure is only printed.
	 */
	private void fill(){
		try {
			DAO.fill();
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<ProtectedSite> getAllProtectedSites(){
		fill();
		return new ArrayList<ProtectedSite>(DAO);
	}

	public ArrayList<ProtectedSite> getAllUserProtectedSites(){
		fill();
		ArrayList<ProtectedSite> sites = new ArrayList<ProtectedSite>();
		for (ProtectedSite site : DAO) {
			if (site.user)
				sites.add(site);
		}
		return sites;
	}

	public ArrayList<ProtectedSite> getAllDSBProtectedSites(){
		fill();
		ArrayList<ProtectedSite> sites = new ArrayList<ProtectedSite>();
		for (ProtectedSite site : DAO) {
			if (!site.user)
				sites.add(site);
		}
		return sites;
	}

	public ArrayList<ProtectedSite> getDSBProtectedSitesByLK(String lk){
		ArrayList<ProtectedSite> sites = new ArrayList<ProtectedSite>();
		for (ProtectedSite site : getAllDSBProtectedSites()) {
			if (lk.equals(site.lk))
				sites.add(site);
		}
		return sites;
	}

	/**
	 * The license site whose url equals the given host ("bank.com" and "www.bank.com" are
	 * different sites). With none, an empty site (lk null), so callers find no license.
	 */
	public ProtectedSite getDSBProtectedSite(String url){
		for (ProtectedSite site : getAllDSBProtectedSites()) {
			if (site.url.equals(url))
				return site;
		}
		return new ProtectedSite();
	}

	public void createProtectedSite(ProtectedSite site){
		try {
			site.setStatus(1);
			DAO.add(site);
			DAO.save();
		} catch (Exception e) {
			Log.e("Androcode", "Error guardando ProtectedSite: " + e.getMessage());
		}
	}

	public void updateProtectedSite(ProtectedSite site){
		try {
			site.setStatus(2);
			DAO.save(site);
		} catch (Exception e) {
			Log.e("Androcode", "Error guardando ProtectedSite: " + e.getMessage());
		}
	}

	public void deleteProtectedSite(ProtectedSite site){
		try {
			site.setStatus(3);
			DAO.save(site);
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every license site; the user's own sites stay.
	 */
	public void deleteAllDSBProtectedSites(){
		fill();
		for (ProtectedSite site : DAO) {
			if (!site.user)
				site.setStatus(3);
		}
		try {
			DAO.save();
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
	}
}
