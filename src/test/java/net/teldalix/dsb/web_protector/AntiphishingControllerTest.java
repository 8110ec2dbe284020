/*
 * Checks AntiphishingController against three sources: a shared DSBServerStub for the blacklist
 * update, a local HttpServer that stops answering for the risky-connection check, and rows written
 * through WebAnalyzerServiceTest.listed for URL matching. setUp resets the SDK and takes the
 * controller. The lists test takes it again after a second reset to see that trust and block lists
 * persist. The last test reaches the controller's listener through WebProtectorAPI.
 */
package net.teldalix.dsb.web_protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.licensing.LicenceSeed;
import net.teldalix.dsb.stubs.DSBServerStub;
import net.teldalix.dsb.web_protector.antiphishing.AntiphishingController;
import net.teldalix.dsb.web_protector.antiphishing.WebAnalyzerListener;
import net.teldalix.dsb.web_protector.blacklist.WebBlacklistVersion;
import net.teldalix.dsb.web_protector.blacklist.WebBlacklistVersionDAOProvider;
import net.teldalix.dsb.web_protector.blacklist.WebProtectorDAOContext;
import net.teldalix.dsb.web_protector.browser.URLState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The blacklist update; a protected site's risky connection; trust and block lists, URL state, the analyzer listener. */
@RunWith(RobolectricTestRunner.class)
public class AntiphishingControllerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Re-taken with getInstance after each TestSupport.reset.
	 */
	private AntiphishingController controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		controller = AntiphishingController.getInstance(app);
	}

	@Test
	public void blacklistUpdateFromTheServer() throws Exception {
		// As an update of the phishing list to its version 1.1 would have left it, without its rows.
		WebBlacklistVersion stored = new WebBlacklistVersion();
		// The list name joins the list with the licence key minus its dashes: DSB-TEST-KEY gives
		// DSBTESTKEY.
		stored.list_name = "easy-phish-hhash_DSBTESTKEY";
		stored.list_version = "1.1";
		stored.last_update = "then";
		stored.lk = "DSB-TEST-KEY";
		WebBlacklistVersionDAOProvider versions = WebBlacklistVersionDAOProvider.getInstance(WebProtectorDAOContext.getInstance(app));
		versions.createVersion(stored);
		// %s takes the licence key and %d its licenseStatus.
		String reply = "[{\"licenseKey\":\"%s\",\"malwareActive\":true,\"licenseStatus\":%d,\"status\":\"\",\"clientName\":\"Test\","
				+ "\"protectedSites\":[],\"descriptionProtectedSites\":[]}]";
		DSBServerStub server = DSBServerStub.shared();

		// A second licence gets the same malware list text: it is stored for both.
		String copy = String.format(reply, "DSB-COPY-KEY", 0);
		// Dropping the copy's leading [ and replacing the first reply's closing ] with a comma
		// joins both objects into one two-licence array.
		assertTrue(controller.updateBrowsingBlackList(String.format(reply, "DSB-TEST-KEY", 0).replaceFirst("]$", "," + copy.substring(1))));
		// Only requests under DSB-TEST-KEY count. Each tail reads name:1:minor for a stored
		// version 1.minor, with -1 where nothing is stored, as the second update's 1:1 and 1:2
		// after 1.1 and 1.2 show.
		assertEquals("malware:1:-1 phish:1:1 ", asked(server));
		// The copy licence's malware list is stored at 1.1 though no counted request used its key.
		assertEquals("1.1 1.2 1.1", versions.getVersionByListName("easy-malware-hhash_DSBTESTKEY").list_version + " "
				+ versions.getVersionByListName("easy-phish-hhash_DSBTESTKEY").list_version + " "
				+ versions.getVersionByListName("easy-malware-hhash_DSBCOPYKEY").list_version);
		assertTrue(controller.browsingMalwareAnalyzer("http://malware-site.test/", false));
		assertTrue(controller.phishingAnalyzer("http://login-trap.test/", false)); // added by 1.2
		assertFalse(controller.phishingAnalyzer("http://old-phish.test/", false)); // removed by 1.2
		assertFalse(controller.phishingAnalyzer("http://phishing-site.test/", false)); // 1.1, not asked again

		assertTrue(controller.updateBrowsingBlackList(String.format(reply, "DSB-TEST-KEY", 0)));
		// Both stored minors, 1 and 2, are now sent.
		assertEquals("malware:1:1 phish:1:2 ", asked(server));
		assertTrue(controller.phishingAnalyzer("http://login-trap.test/", false));
		// A reply whose second licence lacks its fields is refused whole.
		assertFalse(controller.updateBrowsingBlackList(String.format(reply, "DSB-TEST-KEY", 0).replaceFirst("]$", ",{\"licenseKey\":\"LK2\"}]")));

		// The licence left the reply, and the one there is not active: its rows and versions go, nothing is asked.
		assertTrue(controller.updateBrowsingBlackList(String.format(reply, "LK2", 1)));
		assertEquals("", asked(server));
		assertFalse(controller.isMaliciousURL("http://login-trap.test/") || controller.isMaliciousURL("http://malware-site.test/"));
		// DSB-COPY-KEY is also missing from the reply, so its stored version goes as well.
		assertTrue(versions.getAllVersions().isEmpty());

		// Every licence withdrawn: a reply with none drops the lists.
		assertTrue(controller.updateBrowsingBlackList(String.format(reply, "DSB-TEST-KEY", 0)));
		// An empty array is accepted and clears the rows that the previous update brought back.
		assertTrue(controller.updateBrowsingBlackList("[]"));
		assertFalse(controller.isMaliciousURL("http://login-trap.test/") || controller.isMaliciousURL("http://malware-site.test/"));
	}

	/** The list versions the SDK asked the server stand-in for since the last call. */
	private static String asked(DSBServerStub server) {
		String all = "";
		for (DSBServerStub.Request request : server.requests("/dsbserver/update?client=api&apikey=DSB-TEST-KEY&version=easy-")) {
			// Keeps the path tail after version=easy- with -hhash removed, e.g. malware:1:-1.
			all += request.path.replaceAll(".*version=easy-|-hhash", "") + " ";
		}
		// Clearing makes each call report only the requests made since the previous one.
		server.clear();
		return all;
	}

	@Test
	public void riskyConnectionOfAProtectedSite() throws Exception {
		// Port 0 lets the system pick a free port; the handler answers 200 with no body (length
		// -1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String site = "127.0.0.1:" + server.getAddress().getPort();
		// LK1 makes this host and port a protected site.
		LicenceSeed.licence(app, "LK1", site);
		try {
			assertFalse(controller.isRiskyConnection("http://" + site + "/login"));
		} finally {
			server.stop(0);
		}
		// With the server stopped the connection fails, and that counts as risky.
		assertTrue(controller.isRiskyConnection("http://" + site + "/login"));
		assertFalse(controller.isRiskyConnection("http://shop.example/")); // no protected site: nothing tried
	}

	@Test
	public void listsURLStateAndAnalyzerListener() throws Exception {
		WebAnalyzerServiceTest.listed(app, false, "203.0.113.7/login", "203.0.113.7");
		String hex = "http://0xcb.0.0x71.7/login"; // 203.0.113.7 with hex parts
		assertTrue(controller.isMaliciousURL(hex));
		assertFalse(controller.isMaliciousURL("http://shop.example/login"));
		WebAnalyzerServiceTest.listed(app, false, "cafe.example/men%C3%BA", "cafe.example"); // a path that is not ASCII, as a list row holds it
		// The percent-encoded row matches the URL both encoded and with the raw character.
		assertTrue(controller.isMaliciousURL("http://cafe.example/men%C3%BA") && controller.isMaliciousURL("http://cafe.example/men\u00fa"));

		// commit writes synchronously, so the controller reads the new current_url at once.
		app.getSharedPreferences("dsb_preferences", 0).edit().putString("current_browser", "CHROME").putString("current_url", hex).commit();
		// The hex URL is reported as a dotted decimal host plus path, with no scheme and the slash
		// JSON-escaped. Only isPhishing is set, matching the phishing row listed above.
		assertEquals("{\"isMalware\":false,\"isMalwareApp\":false,\"isPharming\":false,\"isPhishing\":true,"
				+ "\"currentBrowser\":\"CHROME\",\"pharmingIP\":\"\",\"url\":\"203.0.113.7\\/login\"}", controller.getSerializeURLState());
		URLState clean = controller.getURLState("http://shop.example/a/b");
		// A URL with no match reports its host alone.
		assertEquals("shop.example", clean.url);
		assertFalse(clean.isPhishing);

		controller.loadCurrentURL();
		Intent shown = shadowOf(app).getNextStartedActivity();
		// loadCurrentURL opens the saved URL unchanged in Chrome's Main activity.
		assertEquals("com.android.chrome/.Main " + hex, shown.getComponent().flattenToShortString() + " " + shown.getDataString());
		controller.loadCurrentBlockingPage();
		assertEquals("https://portal.example/server/loader.html", shadowOf(app).getNextStartedActivity().getDataString());

		String page = "http://shop.example/cart";
		// Whichever add comes later wins: adding a page to one list removes it from the other, as
		// the following checks show.
		controller.addBlockedPages("shop.example");
		assertTrue(controller.isUserPageMalicius(page));
		controller.addTrustPages("shop.example");
		assertFalse(controller.isUserPageMalicius(page));
		assertTrue(controller.isUserPageTrust(page));
		controller.addBlockedPages("shop.example");
		assertFalse(controller.isUserPageTrust(page));
		controller.removeBlockedPage("shop.example");
		assertFalse(controller.isUserPageMalicius(page));
		controller.addTrustPages("shop.example");
		controller.removeTrustPage("shop.example");
		assertFalse(controller.isUserPageTrust(page));
		controller.addTrustPages("bank.example");
		controller.addBlockedPages("casino.example");
		TestSupport.reset(); // as a restart of the app's process
		controller = AntiphishingController.getInstance(app);
		// An add after the restart must keep the entries saved before it.
		controller.addTrustPages("news.example");
		assertTrue(controller.isUserPageTrust("http://bank.example/") && controller.isUserPageTrust("http://news.example/"));
		assertTrue(controller.isUserPageMalicius("http://casino.example/"));

		StringBuilder heard = new StringBuilder();
		controller.setWebAnalyzerListener(new WebAnalyzerListener() {
			public void onWebAnalyzerOn() { heard.append("on "); }
			public void onWebAnalyzerOff() { heard.append("off "); }
		});
		WebProtectorAPI api = new WebProtectorAPI(app);
		// Turning protection off then on calls the listener off then on, and turning it on starts
		// WebAnalyzerService.
		api.setWebProtectionEnabled(false);
		api.setWebProtectionEnabled(true);
		assertEquals("off on ", heard.toString());
		assertEquals(".web_protector.WebAnalyzerService", shadowOf(app).getNextStartedService().getComponent().getShortClassName());
	}
}
