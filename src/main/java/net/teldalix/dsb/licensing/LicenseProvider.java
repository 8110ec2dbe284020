/*
 * Wraps the ObjectSet<License> held by LicensingDAOContext with key lookups and writes. Each
 * lookup reloads the set through fill and then scans it in order, comparing licenseKey.
 * Single-license writes set the entity status before saving: 1 when adding, 2 when updating, 3
 * when deleting.
 */
package net.teldalix.dsb.licensing;

import android.util.Log;

import com.rennera.ada.easy.ObjectSet;
import com.rennera.ada.easy.exceptions.AdaFrameworkException;

import java.util.ArrayList;

class LicenseProvider {
	
	private LicensingDAOContext dataContext;
	private ObjectSet<License> DAO;
	
	/**
	 * Not synchronized; only the data context of the first call is used.
	 */
	private static LicenseProvider  instance = null;
	
	public static LicenseProvider getInstance(LicensingDAOContext _dataContext){
		if (instance == null){
			instance = new LicenseProvider(_dataContext);
		}
		return instance;
	}
	
	private LicenseProvider(LicensingDAOContext _dataContext){
		dataContext = _dataContext;
		DAO = dataContext.licenseDao;
	}
	
	/**
	 * Load errors are printed and swallowed, so lookups then scan whatever the set already holds.
	 */
	private void fill(){
		try {
			DAO.fill();
		} catch (AdaFrameworkException e) {			
			e.printStackTrace();
		}
	}

	
	public ArrayList<License> getAllLicenses(){
		fill();
		ArrayList<License> license = new ArrayList<License>();
		for(int i = 0; i < DAO.size(); i++){
			License page = DAO.get(i);
			license.add(page);
		}
		return license;
		
	}
	
	/**
	 * First match wins; null when no key is equal.
	 */
	public License getLicenseByLK(String lk){
		fill();
		for(int i = 0; i < DAO.size(); i++){
			License license = DAO.get(i);
			if(license.licenseKey.equals(lk))
				return license;
		}
		
		return null;
	}
	
	public boolean existLicense(String lk){
		fill();
		boolean exist=false;
		
		for(int i = 0; i < DAO.size(); i++){
			License existSite = DAO.get(i);
			if(existSite.licenseKey.equals(lk)){
				exist=true;
				break;
			}
		}
		return exist;
	}
	
	
	/**
	 * A key already present is skipped, so duplicates are not saved.
	 */
	public void createLicense(License license){
		if(!existLicense(license.licenseKey)){
			saveNewLicense(license);
		}
		
	}
	
	/**
	 * Adds and saves the whole list without the duplicate check or status marking used by
	 * createLicense.
	 */
	public void createAllLicense(ArrayList<License> licenses) {
		try {
			DAO.addAll(licenses);
			DAO.save();
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}
	}
	
	public void updateLicense(License site){
		 updateNewProtectedSite(site);
	}
	
	
	private void saveNewLicense(License site) {
		try {
			site.setStatus(1);
			DAO.add(site);
			DAO.save();
		} catch (Exception e) {
			Log.e("Androcode", "Error guardando ProtectedSite: " + e.getMessage());
		}		
	}

	
	private void updateNewProtectedSite(License site) {
		try {
			site.setStatus(2);
			DAO.save(site);
		} catch (Exception e) {
			Log.e("Androcode", "Error guardando ProtectedSite: " + e.getMessage());
		}
	}

	
	public void deleteLicense(License site) {
		try {
			site.setStatus(3);
			DAO.save(site);
		} catch (AdaFrameworkException e) {			
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Marks every loaded license with status 3, then saves the whole set once.
	 */
	public void deleteAllLicenses() {
		try {
			fill();
			License site = new License();
			int size = DAO.size();
			for(int i=0; i< size; i++){
				License existSite = DAO.get(i);
				site=existSite;
				site.setStatus(3);
			}
			DAO.save();
		} catch (AdaFrameworkException e) {		
			e.printStackTrace();
		}
	}
	
}
