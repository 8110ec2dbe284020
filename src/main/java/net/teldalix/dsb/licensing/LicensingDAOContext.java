/*
 * Opens the DB_LICENSE database at version 1 through the framework's ObjectContext and exposes one
 * ObjectSet each for ProtectedSite, License and Event. getInstance creates the context once and
 * returns that same object afterwards, so the Context from the first call is the one kept.
 * Providers read these public sets directly rather than opening their own.
 */
package net.teldalix.dsb.licensing;

import android.content.Context;

import com.rennera.ada.easy.ObjectContext;
import com.rennera.ada.easy.ObjectSet;
import com.rennera.ada.easy.exceptions.AdaFrameworkException;

import net.teldalix.dsb.licensing.events.Event;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSite;

public class LicensingDAOContext extends ObjectContext {
	
	/*==========================================================================*
	 * CONSTANTS
	 *==========================================================================*/
	private static final String  DATABASE_NAME    = "DB_LICENSE";
	private static final int     DATABASE_VERSION = 1;
	
	
	/*==========================================================================*
	 * SINGLETON
	 *==========================================================================*/
	private static LicensingDAOContext instance    = null;
	
	
	
	public ObjectSet<ProtectedSite> protectedSiteDao;
	public ObjectSet<License> licenseDao;
	public ObjectSet<Event> eventDAO;

	
	/**
	 * Factory instance.
	 */
	public static LicensingDAOContext getInstance(final Context pContext) {
		// Any Context passed after the first creation is ignored.
		if (instance == null) {
			instance = new LicensingDAOContext(pContext);
		}
		
		return instance;
	}
	
	
	private LicensingDAOContext(final Context pContext) {
		super(pContext, DATABASE_NAME, DATABASE_VERSION);
		
		// All three sets are created in one try block, so if one constructor throws, the sets
		// after it stay null and only a stack trace is printed.
		try {
			if (protectedSiteDao == null) {
				protectedSiteDao = new ObjectSet<ProtectedSite>(ProtectedSite.class, this);
			}
			if (licenseDao == null) {
				licenseDao = new ObjectSet<License>(License.class, this);
			}
			if (eventDAO == null) {
				eventDAO = new ObjectSet<Event>(Event.class, this);
			}

		}
		catch (AdaFrameworkException exc) {
			exc.printStackTrace();
		}
	}

}
