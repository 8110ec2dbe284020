/*
 * Holds the single ObjectContext for the web protector database, schema version 1. It exposes one
 * ObjectSet each for malware sites, phishing sites and blacklist versions, which the DAO providers
 * then use. getInstance builds it once with the first Context given and returns that same object
 * afterwards.
 */
package net.teldalix.dsb.web_protector.blacklist;

import android.content.Context;

import com.rennera.ada.easy.ObjectContext;
import com.rennera.ada.easy.ObjectSet;
import com.rennera.ada.easy.exceptions.AdaFrameworkException;

public class WebProtectorDAOContext extends ObjectContext  {	
    /**
     * Declare database and version
     */
    private static final String DATABASE_NAME = "DB_WEB_PROTECTOR";
    private static final int    DATABASE_VERSION = 1;    
    //DAOs declaration
    public  ObjectSet<MalwareSite> malwareSiteDAO;
    public  ObjectSet<PhishingSite> phishingSiteDAO;
    public  ObjectSet<WebBlacklistVersion> listVersionDAO;
    //Instance
    private static WebProtectorDAOContext instance = null;
    public static WebProtectorDAOContext getInstance(Context context){    	 
    	if(instance == null){
			instance = new WebProtectorDAOContext(context);        		
    	}
    	return instance;
    }
    private WebProtectorDAOContext(Context pContext) {
        // The base class gets the database name and version before the sets are built on this
        // context.
        super(pContext, DATABASE_NAME, DATABASE_VERSION);       
        // If building a set fails, the error is printed, and that set and any after it stay null.
        try {
           if (malwareSiteDAO==null){
        	   malwareSiteDAO = new ObjectSet<MalwareSite>(MalwareSite.class, this);
           }
            if (phishingSiteDAO==null){
            	phishingSiteDAO = new ObjectSet<PhishingSite>(PhishingSite.class, this);
            }
            if (listVersionDAO==null){
            	listVersionDAO = new ObjectSet<WebBlacklistVersion>(WebBlacklistVersion.class, this);
            }
        } 
        catch (AdaFrameworkException e) {
        	e.printStackTrace();
        }     
    }
}
