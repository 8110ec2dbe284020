/*
 * Runs WebAnalyzerService one pass at a time over the last page visited in the two browsers that
 * BrowserStandIn installs. Each check covers what the pass opens, which events reach the server
 * stub, the listener and the event store, and the next alarm. listed writes blacklist rows
 * straight to the database, and AntiphishingControllerTest uses it too. A second test checks the
 * malicious-app notification shown when a protected site is visited.
 */
package net.teldalix.dsb.web_protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.SystemClock;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.licensing.LicenceSeed;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.LicensingDAOContext;
import net.teldalix.dsb.licensing.events.Event;
import net.teldalix.dsb.licensing.events.EventProvider;
import net.teldalix.dsb.stubs.DSBServerStub;
import net.teldalix.dsb.web_protector.antiphishing.AntiphishingController;
import net.teldalix.dsb.web_protector.antiphishing.WebUtilsHelper;
import net.teldalix.dsb.web_protector.blacklist.BlackSite;
import net.teldalix.dsb.web_protector.blacklist.MalwareSite;
import net.teldalix.dsb.web_protector.blacklist.MalwareSiteDAOProvider;
import net.teldalix.dsb.web_protector.blacklist.PhishingSite;
import net.teldalix.dsb.web_protector.blacklist.PhishingSiteDAOProvider;
import net.teldalix.dsb.web_protector.blacklist.WebProtectorDAOContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Analyzer passes over the page the browser stand-ins last visited. */
@RunWith(RobolectricTestRunner.class)
public class WebAnalyzerServiceTest {
	/**
	 * The two history authorities; NATIVE serves both the older and the newer native browser
	 * package.
	 */
	static final String CHROME = "com.android.chrome.browser", NATIVE = "browser";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each pass runs to its end in startCommand
		BrowserStandIn.install(CHROME, "com.android.chrome");
		BrowserStandIn.install(NATIVE, "com.android.browser");
	}

	/** A malware or phishing list row of LK1 as the blacklist update stores it: MD5 of an expression (host and path) and of its host. */
	static void listed(Application app, boolean malware, String expression, String host) {
		WebProtectorDAOContext db = WebProtectorDAOContext.getInstance(app);
		BlackSite row = malware ? new MalwareSite() : new PhishingSite();
		// Both columns hold MD5 hashes, so a lookup must hash the URL's expression and host the
		// same way to match.
		row.hashed = WebUtilsHelper.getHashMD5(expression);
		row.host = WebUtilsHelper.getHashMD5(host);
		row.lk = "LK1";
		row.setStatus(1);
		if (malware)
			MalwareSiteDAOProvider.getInstance(db).createMalwareBlackSites(new ArrayList<>(Arrays.asList((MalwareSite) row)));
		else
			PhishingSiteDAOProvider.getInstance(db).createPhishingBlackSites(new ArrayList<>(Arrays.asList((PhishingSite) row)));
	}

	/** The events the server stand-in got: type, licence and data of each. */
	private static String posted() throws Exception {
		String all = "";
		for (DSBServerStub.Request request : DSBServerStub.shared().requests("/dsbserver/v3/event_report.htm")) {
			Properties event = new Properties();
			// Each request body is parsed with Properties.load as key=value lines.
			event.load(new StringReader(request.body));
			all += event.getProperty("eventtype") + " " + event.getProperty("licensekey") + " " + event.getProperty("data") + "|";
		}
		return all;
	}

	/** The events stored, each with whether it was sent. */
	private String stored() {
		String all = "";
		for (Event event : EventProvider.getInstance(LicensingDAOContext.getInstance(app)).getAllEvents()) all += event.eventtype + " " + event.send + "|";
		return all;
	}

	/** One pass over the page just visited in that browser: what it opened there, "" if nothing. */
	private String pass(String browser, String url) {
		BrowserStandIn.visit(browser, url);
		// Builds a new service for each pass and starts it with flags 0 and start id 1.
		Robolectric.buildService(WebAnalyzerService.class).create().startCommand(0, 1);
		// Lets main-thread work posted by the pass finish before the started activity is read.
		ShadowLooper.idleMainLooper();
		Intent opened = shadowOf(app).getNextStartedActivity();
		return opened == null ? "" : opened.getComponent().getPackageName() + " " + opened.getDataString();
	}

	@Test
	public void analyzerPassBlocksListedPages() throws Exception {
		listed(app, false, "phish.example/", "phish.example");
		listed(app, true, "malware.example/files/", "malware.example");
		WebProtectorAPI api = new WebProtectorAPI(app);
		StringBuilder heard = new StringBuilder();
		api.setEventsReportListener(new WebProtectorEventListener() {
			public void onBrowsingPhishingEvent(Map<String, String> data) { heard.append(data.get("DATA")).append('|'); }
			public void onBrowsingMalwareAppEvent(Map<String, String> data) { heard.append("app|"); }
			public void onBrowsingPharmingEvent(Map<String, String> data) { heard.append("pharming|"); }
		});

		String chromeLoader = "com.android.chrome https://portal.example/server/loader.html";
		// The row for phish.example/ blocks phish.example/login by opening the portal loader in
		// Chrome.
		assertEquals(chromeLoader, pass(CHROME, "http://phish.example/login"));
		File loader = new File(app.getFilesDir(), "loader.html");
		// In the native browser the block opens loader.html from the app's files directory, whose
		// content points to blocking.html.
		assertEquals("com.android.browser file://" + loader, pass(NATIVE, "http://malware.example/files/a.apk"));
		assertTrue(new String(Files.readAllBytes(loader.toPath()), "UTF-8").contains("url=blocking.html"));
		assertEquals("", pass(CHROME, "http://clean.example/"));

		AntiphishingController.getInstance(app).addTrustPages("phish.example");
		// Trust lets the page load, yet its phishing event is still posted below.
		assertEquals("", pass(CHROME, "http://phish.example/account"));
		AntiphishingController.getInstance(app).addBlockedPages("mine.example");
		// A user-blocked page opens the loader without posting any event.
		assertEquals(chromeLoader, pass(CHROME, "http://mine.example/"));
		// Only the newer native browser: its history is read (same provider) and the page blocked there.
		shadowOf(app.getPackageManager()).deletePackage("com.android.browser");
		PackageInfo newNative = new PackageInfo();
		newNative.packageName = "com.google.android.browser";
		shadowOf(app.getPackageManager()).installPackage(newNative);
		// The loader opens in the newer package, whose history is read from the same NATIVE
		// authority.
		assertEquals("com.google.android.browser https://portal.example/server/loader.html", pass(NATIVE, "http://mine.example/new"));

		api.setWebBlockingEnabled(false);
		// With blocking off nothing opens, but the malware event for b.apk is still posted.
		assertEquals("", pass(CHROME, "http://malware.example/files/b.apk"));

		// Trust only spares the page; the malware event goes to the listener's phishing call, its only browsing one.
		assertEquals("3 LK1 http://phish.example/login|4 LK1 http://malware.example/files/a.apk|"
				+ "3 LK1 http://phish.example/account|4 LK1 http://malware.example/files/b.apk|", posted());
		// Stripping the type and licence leaves each event's DATA, which must equal what the
		// phishing callback heard, malware events included.
		assertEquals(posted().replaceAll("\\d LK1 ", ""), heard.toString());
		// All four events are stored and marked sent.
		assertEquals("3 true|4 true|3 true|4 true|", stored());
		for (Cursor read : BrowserStandIn.cursors)
			assertTrue(read.isClosed());
		// The list is not empty, so the loop above did check at least one cursor.
		assertFalse(BrowserStandIn.cursors.isEmpty());

		ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The pass schedules the next run 3000 ms ahead of elapsed realtime.
		assertEquals(3000, next.getTriggerAtMs() - SystemClock.elapsedRealtime());
		assertEquals(".web_protector.WebAnalyzerService", shadowOf(next.operation).getSavedIntent().getComponent().getShortClassName());
	}

	@Test
	public void maliciousAppNotificationOnAProtectedSite() throws Exception {
		String site = DSBServerStub.shared().url().substring(7).replace("/", ""); // a protected site that answers: no risky connection
		LicenceSeed.licence(app, "LK1", site);
		new LicensingController(app).setLicenseMalwareState("LK1", true, "Evil", "com.evil", "s1");
		// A second malware state for LK1; only com.evil gets installed.
		new LicensingController(app).setLicenseMalwareState("LK1", true, "Other", "com.other", "s2");
		PackageInfo evil = new PackageInfo();
		evil.packageName = "com.evil";
		shadowOf(app.getPackageManager()).installPackage(evil);
		WebProtectorAPI api = new WebProtectorAPI(app);
		api.configureBrowsingMalwareGUINotification(android.R.drawable.ic_secure, "Bank alert", "Remove it");

		assertEquals("", pass(CHROME, "http://" + site + "/login"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		// 301 is the id the malicious-app notification is posted under.
		Notification posted = shadowOf(manager).getNotification(301);
		assertEquals("Bank alert|Remove it", posted.extras.getString(Notification.EXTRA_TITLE) + "|" + posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(android.R.drawable.ic_secure, posted.getSmallIcon().getResId());

		manager.cancelAll();
		api.setBrowsingMalwareGUINotificationEnabled(false);
		// With the notification turned off, the visit still posts its event but shows nothing.
		assertEquals("", pass(CHROME, "http://" + site + "/account"));
		assertEquals(0, shadowOf(manager).size());
		// Both passes report event 15 naming both malware states, including Other, though
		// com.other is not installed.
		assertEquals("15 LK1 Evil,Other|15 LK1 Evil,Other|", posted());
	}
}
