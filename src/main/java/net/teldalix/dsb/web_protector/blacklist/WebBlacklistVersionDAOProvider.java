/*
 * Reads and writes blacklist version rows through the version ObjectSet of the data context, kept
 * as one process-wide instance. Each read and delete first reloads the set from the database with
 * fill, then filters in memory. Framework errors are printed or logged and otherwise ignored,
 * leaving the set as it was.
 */
package net.teldalix.dsb.web_protector.blacklist;

import android.util.Log;

import com.rennera.ada.easy.ObjectSet;
import com.rennera.ada.easy.exceptions.AdaFrameworkException;

import java.util.ArrayList;

public class WebBlacklistVersionDAOProvider {
	private WebProtectorDAOContext dataContext;
	private ObjectSet<WebBlacklistVersion> DAO;
	private static WebBlacklistVersionDAOProvider instance = null;
	/**
	 * The first call fixes the data context, and later arguments are ignored.
	 */
	public static WebBlacklistVersionDAOProvider getInstance(WebProtectorDAOContext _dataContext){
		if(instance == null){
			instance = new WebBlacklistVersionDAOProvider(_dataContext);
		}
		return instance;		
		
	}
	private WebBlacklistVersionDAOProvider(WebProtectorDAOContext _dataContext){
		this.dataContext = _dataContext;
		this.DAO = dataContext.listVersionDAO;
	}
	private void fill(){
		try {
			// A failed reload is only printed, so the loops below then work on whatever the set
			// already held.
			this.DAO.fill();
		} catch (AdaFrameworkException e) {			
			e.printStackTrace();
		}		
	}	
	/**
	 * Matches on list_name alone. createVersion keeps a row per version, so the last one stored,
	 * the newest, is returned.
	 */
	public WebBlacklistVersion getVersionByListName(String _listName){
		this.fill();
		WebBlacklistVersion found = null;
		for (WebBlacklistVersion version : this.DAO) {
			if (version.list_name.equals(_listName)){
				found = version;
			}
		}
        return found;
   }
	public ArrayList<WebBlacklistVersion> getAllVersions(){
		this.fill();
		ArrayList<WebBlacklistVersion>versions = new ArrayList<WebBlacklistVersion>(); 
		for(WebBlacklistVersion l : this.DAO){
			versions.add(l);
		}
		return versions;
	}
	/**
	 * Inserts only when no row has the same list name, license and version, so a header applied
	 * again adds nothing.
	 */
	public void createVersion(WebBlacklistVersion version){
		if (!this.existListVersion(version)){
			this.saveNewListVersion(version);
		}
	}	
	private void saveNewListVersion(WebBlacklistVersion version){
		try{
			version.setStatus(1);
			this.DAO.add(version);
			this.DAO.save();
		}
		catch(Exception e){
			// Save failures are only logged, so callers cannot tell that the row was not written.
			Log.e("Androcode",new StringBuilder("Error guardando BlacklistVersion: ").append(e.getMessage()).toString());
		}
	}
	public boolean existListVersion(WebBlacklistVersion version){
		boolean exist = false;
		this.fill();
		for (WebBlacklistVersion v : this.DAO) {
			if (v.list_name.equals(version.list_name) && v.lk.equals(version.lk) && v.list_version.equals(version.list_version)){
				exist = true;
				break;
			}
		}
		return exist;
	}
	public void deleteAll(){
		// Reloads, clears every version row and saves the empty set.
		this.fill();
		try {					
			this.DAO.removeAll();			
			this.DAO.save();			
		} catch (AdaFrameworkException e) {			
			e.printStackTrace();
		}
	}
	/**
	 * chainLicenses is the comma-joined text from cleanBlacklist. A row is kept when its lk occurs
	 * in that text, and one save at the end writes all removals.
	 */
	public void deleteAllDistincLicense(String chainLicenses){
		this.fill();
		for (int i = 0; i < this.DAO.size(); i++) {
			WebBlacklistVersion version = this.DAO.get(i);
			if (!chainLicenses.contains(version.lk)){
				this.DAO.remove(version);
			}
		}		
		try {
			this.DAO.save();
		} catch (AdaFrameworkException e) {
			
			e.printStackTrace();
		}
	}
}
