/*
 * Robolectric test of the licensing store behind LicensingController. setUp creates licences LK1
 * and LK2 directly through LicenseProvider, so no licence server is called. The test then saves,
 * updates and deletes protected sites, sets malware and certificate states on a licence, and looks
 * licences up by a site's URL. Sites the user added (user true, no licence key) are kept apart
 * from sites tied to a licence, which the last step depends on.
 */
package net.teldalix.dsb.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSite;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSitesDAOProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Licensing data behind the licence check: licences as the licence server would have sent them. */
@RunWith(RobolectricTestRunner.class)
public class LicensingDataTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Created afresh in each setUp, after the reset, so it works on that test's empty store.
	 */
	private LicensingController controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		controller = new LicensingController(app);
		for (String lk : new String[] {"LK1", "LK2"}) {
			License license = new License();
			license.licenseKey = lk;
			LicenseProvider.getInstance(LicensingDAOContext.getInstance(app)).createLicense(license);
		}
	}

	/**
	 * The user flag marks a site the user added; such sites are counted separately from those a
	 * licence brings.
	 */
	static ProtectedSite site(String url, String lk, boolean user) {
		ProtectedSite site = new ProtectedSite();
		site.url = url;
		site.lk = lk;
		site.user = user;
		return site;
	}

	@Test
	public void protectedSitesAndLicenceStates() {
		controller.saveProtectedSite(site("bank.example", "LK1", false));
		ProtectedSite shop = site("shop.example", "LK2", false);
		controller.saveProtectedSite(shop);
		controller.saveProtectedSite(site("mine.example", null, true));
		assertEquals(3, controller.getAllProtectedSites().size());
		assertEquals("mine.example", controller.getAllUserProtectedSites().get(0).url);
		// Of the three saved sites, only the two with licence keys count as DSB protected sites.
		assertEquals(2, new LicenseHelper(app).getDSBProtecteSites().size());
		shop.description = "Shop";
		// The update is matched to the stored row through the same object that was saved, with
		// only its description changed.
		controller.updateProtectedSite(shop);
		assertEquals("Shop", controller.getProtectedSitesByLK("LK2").get(0).description);
		controller.deleteProtectedSite(shop);
		assertTrue(controller.getProtectedSitesByLK("LK2").isEmpty());
		// Deleting a site leaves both licences in place.
		assertEquals(2, controller.getDSBLicenses().size());

		controller.setLicenseMalwareState("LK1", true, "Evil", "com.evil", "s1");
		controller.setLicenseMalwareState("LK1", true, "Bad", "com.bad", "s2");
		// Repeating the first malware report adds nothing: packages are kept once each,
		// comma-joined in the order first seen.
		controller.setLicenseMalwareState("LK1", true, "Evil", "com.evil", "s1");
		assertTrue(controller.licenseHasMalware("bank.example"));
		assertEquals("com.evil,com.bad", controller.licenseByURL("bank.example").malwarePackages);
		// A false state clears the flag and empties the app list.
		controller.setLicenseMalwareState("LK1", false, "", "", "");
		assertFalse(controller.licenseHasMalware("bank.example"));
		assertEquals("", controller.licenseByURL("bank.example").malwareApps);

		controller.setLicenseCertificateState("LK1", true, "Proxy", "com.proxy", "s3");
		assertTrue(controller.licenseByURL("bank.example").certificate);
		assertEquals("com.proxy", controller.licenseByURL("bank.example").certificatePackages);

		// An unknown URL gives null and no malware rather than an exception.
		assertNull(controller.licenseByURL("nowhere.example"));
		assertFalse(controller.licenseHasMalware("nowhere.example"));

		// As a new license reply does before it stores its sites: the user's own site stays.
		ProtectedSitesDAOProvider.getInstance(LicensingDAOContext.getInstance(app)).deleteAllDSBProtectedSites();
		assertEquals("mine.example", controller.getAllProtectedSites().get(0).url);
		assertEquals(1, controller.getAllProtectedSites().size());
	}
}
