/*
 * Decides whether a browsed URL is malicious and drives the periodic web-analysis service. A
 * single lazily built instance holds the blacklist helper, the pharming controller, the license
 * lookup and the event sender, and it answers checks by combining their verdicts into booleans,
 * URLState objects, their JSON form, notifications and browser blocking pages. The user's trust,
 * trust-entry and block lists are kept in memory and also as JSON arrays in the "dsb_preferences"
 * store; each mutation rewrites the whole array and commits it. The analyzer service is started,
 * rescheduled by alarm while the screen is on, and cancelled through a PendingIntent built with
 * the same request code. Host checks read ExpressionGenerator's host and path lists, which are
 * filled by the isValidURL call made just before.
 */
package net.teldalix.dsb.web_protector.antiphishing;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.util.ArrayList;

import net.teldalix.dsb.DSB;
import net.teldalix.dsb.application.ExpressionGenerator;
import net.teldalix.dsb.device_protector.analytics.DeviceSystemAnalytics;
import net.teldalix.dsb.licensing.License;
import net.teldalix.dsb.licensing.LicenseResponse;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.events.EventSenderController;
import net.teldalix.dsb.web_protector.ScreenReceiver;
import net.teldalix.dsb.web_protector.WebAnalyzerService;
import net.teldalix.dsb.web_protector.WebProtectorPreferences;
import net.teldalix.dsb.web_protector.blacklist.WebBlackListHelper;
import net.teldalix.dsb.web_protector.blacklist.WebProtectorDAOContext;
import net.teldalix.dsb.web_protector.browser.BlockingPage;
import net.teldalix.dsb.web_protector.browser.BrowserHelper;
import net.teldalix.dsb.web_protector.browser.BrowserType;
import net.teldalix.dsb.web_protector.browser.URLState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntiphishingController
{
	private Context myContext;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private WebProtectorDAOContext dataContext;
	private WebBlackListHelper webBlackListHelper;
	private WebPharmingController webPharmingController;
	/**
	 * Base notification id: the app at index i of a license's malware list is notified under M_ID
	 * + i, so several apps from one license each get their own notification.
	 */
	private static final int M_ID = 301;
	/**
	 * volatile, so the double-checked locking in createInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile AntiphishingController INSTANCE = null;	
	private LicensingController licensingController;
	private ExpressionGenerator expressionGenerator;	
	private EventSenderController eventSender;
	/**
	 * The three lists are in-memory copies of the stored trust, trust-entry and block arrays; the
	 * add/remove methods change them and then write them back whole.
	 */
	private ArrayList<String> trustPages;
	private ArrayList<String> trustEntries;
	private ArrayList<String> blockedPages;
	private BrowserHelper browserHelper;
	/**
	 * Optional; null until setWebAnalyzerListener is called, and both service methods check for
	 * null before notifying.
	 */
	private WebAnalyzerListener webAnalyzerListener;
	
	/**
	 * The context is used only by the first call that builds the instance; contexts passed in
	 * later calls are ignored.
	 */
	public static AntiphishingController getInstance(Context context)
	{		
		AntiphishingController.createInstance(context);
		return INSTANCE;
	}
	
	private static void createInstance(Context context) 
	{
		if (INSTANCE == null)
		{
			synchronized (AntiphishingController.class)
			{				
				if (INSTANCE == null) 
				{				
					INSTANCE = new AntiphishingController(context);				
				}
			}
		}		
	}
	
	private AntiphishingController(Context context)
	{
		this.myContext = context;
		this.dataContext = WebProtectorDAOContext.getInstance(myContext);
		this.preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		this.editor = preferences.edit();
		this.browserHelper = new BrowserHelper(myContext);
		this.expressionGenerator = new ExpressionGenerator();
		this.licensingController = new LicensingController(myContext);
		this.webBlackListHelper = new WebBlackListHelper(myContext, dataContext);
		this.webPharmingController = new WebPharmingController(myContext);
		this.eventSender = EventSenderController.getInstance(myContext);	
		// The lists are created empty first because one malformed stored array throws and skips
		// the reads after it; for example, a bad "trust_entries_pages" leaves trustPages parsed
		// but trustEntries and blockedPages empty.
		this.trustPages = new ArrayList<String>();
		this.trustEntries = new ArrayList<String>();
		this.blockedPages = new ArrayList<String>();
		try
		{
			this.trustPages = readJSONArrayString(new JSONArray(preferences.getString("trust_pages", "[]")));
			this.trustEntries = readJSONArrayString(new JSONArray(preferences.getString("trust_entries_pages", "[]")));
			this.blockedPages = readJSONArrayString(new JSONArray(preferences.getString("block_pages", "[]")));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}	
	
	/**
	 * Each call creates and registers a new ScreenReceiver for screen-off broadcasts on the given
	 * context.
	 */
	public void userPresentBroadcataRegister(Context context)
	{
		ScreenReceiver userPresentReceiver = new ScreenReceiver();
		IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);       
        context.registerReceiver(userPresentReceiver, filter);	
	}
	
	
	/**
	 * The listener is told the analyzer is on even when "web_protector_enable" is false and no
	 * service is started; a missing key counts as enabled.
	 */
	public void startWebAnalyzerService()
	{
		if(this.webAnalyzerListener != null)
		{
			this.webAnalyzerListener.onWebAnalyzerOn();
		}
		
		boolean webProtectorEnable = preferences.getBoolean("web_protector_enable", true);
		if(webProtectorEnable)
		{
			Intent service = new Intent(myContext, WebAnalyzerService.class);
			myContext.startService(service);
			
		}
	}
	
	/**
	 * The PendingIntent is rebuilt with the same request code and intent as in
	 * scheduleNextWebAnalyzer, so it matches the pending alarm; the alarm is cancelled before the
	 * running service is stopped.
	 */
	public void stopWebAnalyzerService()
	{
		if(this.webAnalyzerListener != null)
		{
			this.webAnalyzerListener.onWebAnalyzerOff();
		}
		
		Log.i("SERVICE", "Stoping web protector");
		String alarm = Context.ALARM_SERVICE;		
		AlarmManager am = (AlarmManager) myContext.getSystemService(alarm);
		Intent service = new Intent(myContext, WebAnalyzerService.class);		
		PendingIntent op = PendingIntent.getService(myContext, WebProtectorPreferences.REQUEST_CODE_WEB_PROTECTOR,
				service, 0);
		op.cancel();
		am.cancel(op);
		myContext.stopService(service);		
	}
	
	/**
	 * Returns false when the response text cannot be parsed, because readLicenseJSON then yields
	 * null.
	 */
	public boolean updateBrowsingBlackList(String responseLicense)
	{	
		LicenseResponse[] licenses = this.readLicenseJSON(responseLicense);
		return this.validateLicense(licenses);		
	}
	
	/**
	 * Returns null when the text is not a JSON array or one of its elements fails to parse.
	 */
	private LicenseResponse[] readLicenseJSON(String licenseJSON)
	{
		LicenseResponse[] licenseResponses = null;
		
		try 
		{
			JSONArray jArray = new JSONArray(licenseJSON);
		
			// Any element that lacks one of the seven keys or has the wrong type throws, which
			// discards every license parsed so far. An input of "[]" gives an empty array, not
			// null, so validateLicense still cleans the blacklist and reports success.
			int cant = jArray.length();
			licenseResponses = new LicenseResponse[cant];
			LicenseResponse license;
			JSONObject lkJSON;
			for (int i = 0; i < cant; i++) 
			{
				license = new LicenseResponse();
				lkJSON = jArray.getJSONObject(i);
				license.licenseKey = lkJSON.getString("licenseKey");
				license.malwareActive = lkJSON.getBoolean("malwareActive");
				license.licenseStatus = lkJSON.getInt("licenseStatus");
				license.status = lkJSON.getString("status");
				license.clientName = lkJSON.getString("clientName");
				license.protectedSites = readJSONArrayString(lkJSON.getJSONArray("protectedSites"));
				license.descriptionProtectedSites = readJSONArrayString(lkJSON.getJSONArray("descriptionProtectedSites"));
				licenseResponses[i] = license;
			}
		} catch (JSONException e)
		{
			licenseResponses = null;
			e.printStackTrace();
		}
		return licenseResponses;
	}
	
	/**
	 * Copies the elements in order with getString; an empty array yields an empty list, and any
	 * failure is left to the caller.
	 */
	private ArrayList<String> readJSONArrayString( JSONArray jArray)throws JSONException
	{
		ArrayList<String> protectedSites;
		
		int cant = jArray.length();
		protectedSites = new ArrayList<String>();
		for (int i = 0; i < cant; i++) 
		{
			protectedSites.add(jArray.getString(i));
		}		
		return protectedSites;
	}
	
	/**
	 * All licenses go to cleanBlacklist, but a blacklist version is saved only for licenses that
	 * have a key and a licenseStatus of 0. A null array touches nothing and returns false.
	 */
	public boolean validateLicense(LicenseResponse[] licenses)
	{
		boolean success = false;
		if(licenses != null)
		{
			this.webBlackListHelper.cleanBlacklist(licenses);
			for(LicenseResponse license: licenses)
			{
				if(license.licenseKey != null && license.licenseStatus == 0)
					this.webBlackListHelper.saveBlackListVersion(license.licenseKey);
			}
			success = true;
		}		
		return success;
	}	
	
	/**
	 * While the screen is on, this sets a one-shot alarm on the elapsed-realtime clock; an
	 * interval of 5000 fires about five seconds from now. The same request code makes a new alarm
	 * replace any earlier one. With the screen off, the service is stopped instead.
	 */
	public void scheduleNextWebAnalyzer(long interval)
	{
		boolean isScreenOn = DeviceSystemAnalytics.getInstance(myContext).screenIsOn();
		if(isScreenOn)
		{
			String alarm = Context.ALARM_SERVICE;		
			AlarmManager am = (AlarmManager) myContext.getSystemService(alarm);
			Intent service = new Intent(myContext, WebAnalyzerService.class);		
			PendingIntent op = PendingIntent.getService(myContext, WebProtectorPreferences.REQUEST_CODE_WEB_PROTECTOR,
					service, 0);
			int type = AlarmManager.ELAPSED_REALTIME;
			long triggerTime = SystemClock.elapsedRealtime() + interval;
			am.set(type, triggerTime, op);
		}else
		{
			Log.d("RECEIVER", "PowerManager Screen Off");
			this.stopWebAnalyzerService();
		}
		
	}	
	
	/**
	 * Checks run in order (malware, then pharming, then phishing) and stop at the first match; no
	 * events are sent, unlike the analyzer methods.
	 */
	public boolean isMaliciousURL(String url)
	{
		boolean isMalicious = false;
		if(this.webBlackListHelper.isMalwareIncident(url)
		|| this.webPharmingController.isPharmingIncident(url)
		|| this.webBlackListHelper.isPhishingIncident(url))
			isMalicious = true;	
		return isMalicious;
	}
	
	/**
	 * The event is sent only when the URL matches and subimEvents is true; the licenses listing
	 * the site are sent with the URL.
	 */
	public boolean phishingAnalyzer(String url, boolean subimEvents)
	{
		boolean isMaliciousURL = false;
		if(this.webBlackListHelper.isPhishingIncident(url))
		{
			if(subimEvents)
			{
				String foundPhishingSitesLicenses = this.webBlackListHelper.findLicensesForPhishingBlackSites(url);
				this.eventSender.sendPhishingEvent(foundPhishingSitesLicenses, url);
			}			
			isMaliciousURL = true;
		}
		return isMaliciousURL;	
	}
	
	public boolean isMalwareAppInfected(String url, boolean showNotification)
	{
		boolean isMalwareApp = false;		
		boolean subimEvents = preferences.getBoolean("submit_events", true);		
		if(this.expressionGenerator.isValidURL(url))
		{
			ArrayList<String> hosts = this.expressionGenerator.getHostList();			
			String urlPath = hosts.get(0);
			String wwwUrlPath = String.format("www.%s", urlPath);				
			this.editor.putString("url_malware", urlPath);
			this.editor.commit();
			License license = this.licensingController.licenseByURL(urlPath);			
			if(license == null)
			{				
				license = this.licensingController.licenseByURL(wwwUrlPath);
				urlPath = wwwUrlPath;				
				this.editor.putString("url_malware", wwwUrlPath);
				this.editor.commit();
			}
			
			if(license != null)
			{					
				if(license.malware)
				{
					if(subimEvents)
					{
						this.sendFakeAppBrowsingEvent(license);
					}					
					
					String[] names = license.malwareApps.split(",");
					String[] packageNames = license.malwarePackages.split(",");
					
					for(int i = 0; i < names.length; i++)
					{						
						if(WebUtilsHelper.isAppInstalled(myContext, packageNames[i]))
						{
							isMalwareApp = true;
							boolean allowNotification = preferences.getBoolean("malware_app_notification", true);
							if(allowNotification && showNotification)
								createMalwareNotificaction(M_ID + i, names[i], packageNames[i]);										
						}						
					}					
				}
			}
		}	
		return isMalwareApp;
	}
	
	/**
	 * Uses the same bare-host and then www-host license lookup as isMalwareAppInfected. The
	 * connection is risky only when a license with a key exists for the host and the connection
	 * protector reports the full URL as not secure.
	 */
	public boolean isRiskyConnection(String url)
	{
		boolean isRiskyConnection = false;		
		boolean subimEvents = preferences.getBoolean("submit_events", true);		
		if(this.expressionGenerator.isValidURL(url))
		{
			ArrayList<String> hosts = this.expressionGenerator.getHostList();			
			String urlPath = hosts.get(0);	
			String wwwUrlPath = String.format("www.%s", urlPath);				
			this.editor.putString("url_malware", urlPath);
			this.editor.commit();
			License license = this.licensingController.licenseByURL(urlPath);			
			if(license == null)
			{				
				license = this.licensingController.licenseByURL(wwwUrlPath);
				urlPath = wwwUrlPath;				
				this.editor.putString("url_malware", wwwUrlPath);
				this.editor.commit();
			}
			
			if(license != null)
			{			
				if(license.licenseKey != null)
				{
					if(!DSB.sdk(myContext).CONNECTION_PROTECTOR_API.isSecureConnection(url))
					{
						isRiskyConnection = true;
					}
				}
			}
			
		}	
		return isRiskyConnection;
	}
	
	/**
	 * The event is sent from an AsyncTask so the caller is not blocked by the send.
	 */
	private void sendFakeAppBrowsingEvent(final License license)
	{				
		new AsyncTask<Void, Void, Void>() 
		{
			protected Void doInBackground(Void... params) 
			{
				eventSender.sendFakeAppBrowsingEvent(license.licenseKey, license.malwareApps, license.malwareSignatures);
				return null;
			}			
		}.execute();
		
	}
	
	/**
	 * Same pattern as phishingAnalyzer, but for the malware blacklist and malware events.
	 */
	public boolean browsingMalwareAnalyzer(String url, boolean subimEvents)
	{
		boolean isMaliciousURL = false;
		if(this.webBlackListHelper.isMalwareIncident(url))
		{
			if(subimEvents)
			{
				String foundMalwareSitesLicenses = this.webBlackListHelper.findLicensesforMalwareBlackSites(url);
				this.eventSender.sendMalwareBrowsingEvent(foundMalwareSitesLicenses, url);
			}			
			isMaliciousURL = true;
		}
		return isMaliciousURL;	
	}
	
	/**
	 * Returns a default URLState when the URL or "current_browser" is missing.
	 * isMalwareAppInfected is called with notifications off, but it still writes "url_malware" and
	 * may send a fake-app event.
	 */
	public URLState getURLState(String url)
	{
		String currentBrowser =  preferences.getString("current_browser", null);
		URLState state = new URLState();
		if(url != null && currentBrowser != null)
		{
			state.isMalware = this.webBlackListHelper.isMalwareIncident(url);
			state.isPharming = this.webPharmingController.isPharmingIncident(url);
			state.isPhishing = this.webBlackListHelper.isPhishingIncident(url);
			state.pharmingIP = this.webPharmingController.getPharmingIP(url);			
			state.isMalwareApp = this.isMalwareAppInfected(url, false);
			// An empty stored browser name leaves state.currentBrowser unset.
			if(currentBrowser != null && currentBrowser.length() > 0)
				state.currentBrowser = BrowserType.valueOf(currentBrowser);		
			if(state.isMalware || state.isPharming || state.isPhishing)
			{
				// For a flagged URL, the state URL is the host plus the first path when the path
				// is longer than one character: host "example.com" with path "/login" gives
				// "example.com/login", and path "/" gives just "example.com". Unflagged URLs keep
				// only the host.
				if(this.expressionGenerator.isValidURL(url))
				{
					if(this.expressionGenerator.getPathExpressionList().get(0) != null
					&& this.expressionGenerator.getPathExpressionList().get(0).length() > 1)
					{
						String urlPath = String.format("%s%s", this.expressionGenerator.getHostList().get(0), this.expressionGenerator.getPathExpressionList().get(0));
						state.url = urlPath;
					}else
					{
						state.url = this.expressionGenerator.getHostList().get(0);
					}					
				} 				
			}else
			{
				if(this.expressionGenerator.isValidURL(url))
				{
					String urlhost =  this.expressionGenerator.getHostList().get(0);
					state.url = urlhost;
				}				
			}
		}
		return state;
	}
	
	/**
	 * Reads the stored array on each call instead of the in-memory list. A page matches when its
	 * entry contains the host as a substring: "shop.example.com/x" matches host "example.com". A
	 * malformed array counts as empty, giving false.
	 */
	public boolean isUserPageTrust(String url)
	{
		if(this.expressionGenerator.isValidURL(url))
		{			
			String urlPath = this.expressionGenerator.getHostList().get(0);
			String rawTrustPages = preferences.getString("trust_pages", null);
			if(rawTrustPages != null)
			{
				ArrayList<String> trustPages = new ArrayList<String>();				
				try 
				{
					JSONArray jsArray = new JSONArray(rawTrustPages);
					trustPages = readJSONArrayString(jsArray);
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				for(String page: trustPages)
				{
					if(page.contains(urlPath))
						return true; 
				}			
			}
			
		}
		return false;	
	}
	
	/**
	 * Same substring match as isUserPageTrust, against the stored "block_pages" array.
	 */
	public boolean isUserPageMalicius(String url)
	{
		if(this.expressionGenerator.isValidURL(url))
		{			
			String urlPath = this.expressionGenerator.getHostList().get(0);
			String rawBlockedPages = preferences.getString("block_pages", null);
			if(rawBlockedPages != null)
			{
				ArrayList<String> blockedPages = new ArrayList<String>();				
				try 
				{
					JSONArray jsArray = new JSONArray(rawBlockedPages);
					blockedPages = readJSONArrayString(jsArray);
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				for(String page: blockedPages)
				{
					if(page.contains(urlPath))
						return true; 
				}			
			}
			
		}
		return false;	
	}
	
	
	
	/**
	 * A title, message or icon stored in preferences overrides the built-in text. Otherwise the
	 * Spanish text is used when the device language is "es", and English in every other case.
	 */
	@SuppressLint("InlinedApi")
	private void createMalwareNotificaction(int mId, String malwareAppName, String packageName) 
    {
		String currentLanguage = myContext.getResources().getConfiguration().locale.getLanguage();
		String title = preferences.getString("web_malware_title", null);
		String message = preferences.getString("web_malware_message", null);
		int icon = preferences.getInt("web_malware_icon", 0);
		
		if(message == null)
		{
			if(currentLanguage.equalsIgnoreCase("es"))
			{
				message = String.format("%s - %s", malwareAppName, "Esta navegando en un sitio infectado con una aplicac\u00f3n maliciosa");
			}else
			{
				message = String.format("%s - %s", malwareAppName, "You are trying to access a site infected with a malicious app");
			}			
		}
			
			
		if(title == null)
		{
			if(currentLanguage.equalsIgnoreCase("es"))
			{
				title = "\u00a1Peligro! Sitio infectado con una aplicaci\u00f3n maliciosa";
			}else
			{
				title = "Warning! Malicious infection";
			}
		}
		
		// default system drawable resource id
		if(icon == 0)
			icon = android.R.drawable.ic_dialog_alert;
		
	
		
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this.myContext);
		mBuilder.setSmallIcon(icon);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setAutoCancel(true);
		// The pattern waits 0 ms, vibrates 100 ms, pauses 200 ms, then vibrates 300 ms.
		long[] vibrate = new long[]{ 0, 100, 200, 300 };
		mBuilder.setVibrate(vibrate);
		mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);		
		
		Uri packageURI = Uri.parse("package:"+packageName);
		Intent resultIntent = new Intent();
		// ACTION_UNINSTALL_PACKAGE exists only from API 14, so older devices fall back to
		// ACTION_DELETE; either way, tapping the notification opens the system removal screen for
		// that package.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			resultIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		} else 
		{
			resultIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI);
		}
				
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.myContext);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            0,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		// Auto-cancel, set above, dismisses the notification once this intent is used.
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) this.myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(mId, mBuilder.build());
	
	}		
	
	/**
	 * Writes the English and Spanish loader and blocking pages to app files, in a mode that lets
	 * other apps read them.
	 */
	public void initDSBBlockPage()
	{
		WebUtilsHelper.createFileWithContent(this.myContext, "loader.html", BlockingPage.loader_en, Context.MODE_WORLD_READABLE);
		WebUtilsHelper.createFileWithContent(this.myContext, "blocking.html", BlockingPage.english, Context.MODE_WORLD_READABLE);
		WebUtilsHelper.createFileWithContent(this.myContext, "loader-es.html", BlockingPage.loader_es, Context.MODE_WORLD_READABLE);
		WebUtilsHelper.createFileWithContent(this.myContext, "blocking-es.html", BlockingPage.spanish, Context.MODE_WORLD_READABLE);
	}
	
	public void setWebAnalyzerListener(WebAnalyzerListener webAnalyzerListener)
	{
		this.webAnalyzerListener = webAnalyzerListener;
	}
	
	/**
	 * Fully delegated; pharming checks and events are handled by WebPharmingController.
	 */
	public boolean pharmingAnalyzer(String url, boolean subimEvents)
	{		
		return this.webPharmingController.pharmingAnalyzer(url, subimEvents);			
	}
	
	/**
	 * Requires "current_browser" to hold a BrowserType name, since valueOf is called without a
	 * null check; types other than the three listed do nothing.
	 */
	public void loadCurrentBlockingPage()
	{
		String browser = preferences.getString("current_browser", null);		
		BrowserType browserType = BrowserType.valueOf(browser);
		switch(browserType)
		{
			case CHROME:
				this.browserHelper.loadChromeBlockingPage();
				break;
			case NATIVE:
				this.browserHelper.loadNativeBlockingPage();
				break;
			case NEW_NATIVE:
				this.browserHelper.loadNewNativeBlockingPage();
				break;
		}
	}	

	/**
	 * Does nothing unless both the browser and the URL are stored.
	 */
	public void loadCurrentURL()
	{
		String browser = preferences.getString("current_browser", null);
		String url = preferences.getString("current_url", null);
		if(browser != null && url != null)
		{
			BrowserType browserType = BrowserType.valueOf(browser);
			switch(browserType)
			{
				case CHROME:
					this.browserHelper.loadChromeURL(url);
					break;
				case NATIVE:
					this.browserHelper.loadNativeURL(url);
					break;
				case NEW_NATIVE:
					this.browserHelper.loadNewNativeURL(url);
					break;
			}
		}
	}
	
	/**
	 * Returns "" when no "current_url" is stored. It expects "current_browser" to be set, because
	 * currentBrowser.name() is read without a check. A null pharmingIP or url removes that key
	 * from the JSON instead of storing null.
	 */
	public String getSerializeURLState()
	{
		String rawState = "";
		String url = preferences.getString("current_url", null);
		if(url != null)
		{
			URLState state = this.getURLState(url);
			JSONObject jstate = new JSONObject();
			try 
			{
				jstate.put("isMalware", state.isMalware);
				jstate.put("isMalwareApp", state.isMalwareApp);
				jstate.put("isPharming", state.isPharming);
				jstate.put("isPhishing", state.isPhishing);
				jstate.put("currentBrowser", state.currentBrowser.name());
				jstate.put("pharmingIP", state.pharmingIP);
				jstate.put("url", state.url);
			} catch (JSONException e) 
			{
				e.printStackTrace();
			}
			rawState = jstate.toString();
		}
		return rawState;		
	}
	
	/**
	 * Removing the page from the block list first keeps a page out of both lists. Duplicates are
	 * not checked: adding "a.com" twice stores ["a.com","a.com"].
	 */
	public void addTrustPages(String page)
	{
		this.removeBlockedPage(page);
		this.trustPages.add(page);
		JSONArray jsArray = new JSONArray(this.trustPages);
		String rawTrustPages = jsArray.toString();
		this.editor.putString("trust_pages", rawTrustPages);
		this.editor.commit();
	}
	
	/**
	 * ArrayList.remove drops only the first equal entry, so a duplicated page needs one removal
	 * per copy.
	 */
	public void removeTrustPage(String page)
	{
		this.trustPages.remove(page);
		JSONArray jsArray = new JSONArray(this.trustPages);
		String rawTrustPages = jsArray.toString();
		this.editor.putString("trust_pages", rawTrustPages);
		this.editor.commit();
	}
	
	/**
	 * Works as a toggle: a page already present is removed, otherwise it is added.
	 */
	public void addTrustEntry(String page)
	{
		if(this.trustEntries.contains(page))
			this.trustEntries.remove(page);
		else
			this.trustEntries.add(page);
		JSONArray jsArray = new JSONArray(this.trustEntries);
		String rawTrustEntries = jsArray.toString();
		this.editor.putString("trust_entries_pages", rawTrustEntries);
		this.editor.commit();
	}
	
	public void removeTrustEntry(String page)
	{
		this.trustEntries.remove(page);
		JSONArray jsArray = new JSONArray(this.trustEntries);
		String rawTrustEntries = jsArray.toString();
		this.editor.putString("trust_entries_pages", rawTrustEntries);
		this.editor.commit();
	}
	
	/**
	 * Mirrors addTrustPages: the page is removed from the trust list before it is blocked.
	 */
	public void addBlockedPages(String page)
	{
		this.removeTrustPage(page);
		this.blockedPages.add(page);
		JSONArray jsArray = new JSONArray(this.blockedPages);
		String rawBlockedPages = jsArray.toString();
		this.editor.putString("block_pages", rawBlockedPages);
		this.editor.commit();
	}
	
	public void removeBlockedPage(String page)
	{
		this.blockedPages.remove(page);
		JSONArray jsArray = new JSONArray(this.blockedPages);
		String rawBlockedPages = jsArray.toString();
		this.editor.putString("block_pages", rawBlockedPages);
		this.editor.commit();
	}
}
