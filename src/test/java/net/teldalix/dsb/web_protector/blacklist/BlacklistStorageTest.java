package net.teldalix.dsb.web_protector.blacklist;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import net.teldalix.dsb.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Blacklist storage job: version, malware and phishing providers on one WebProtectorDAOContext. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistStorageTest {
	@Before
	public void reset() throws Exception {
		TestSupport.reset();
	}

	private static MalwareSite m(String line, int status) {
		String[] p = line.split("\\|");
		MalwareSite s = new MalwareSite();
		s.hashed = p[0];
		s.host = p[1];
		s.lk = p[2];
		s.setStatus(status);
		return s;
	}

	@Test
	public void storesLooksUpAndDeletes() {
		WebProtectorDAOContext context = WebProtectorDAOContext.getInstance(RuntimeEnvironment.getApplication());
		MalwareSiteDAOProvider malware = MalwareSiteDAOProvider.getInstance(context);
		PhishingSiteDAOProvider phishing = PhishingSiteDAOProvider.getInstance(context);
		WebBlacklistVersionDAOProvider versions = WebBlacklistVersionDAOProvider.getInstance(context);
		for (String lk : new String[] { "K1", "K2" }) {
			WebBlacklistVersion v = new WebBlacklistVersion();
			v.list_name = "easy-malware-hhash_" + lk;
			v.list_version = "5.2";
			v.last_update = "now";
			v.lk = lk;
			versions.createVersion(v);
		}
		malware.createMalwareBlackSites(new ArrayList<>(Arrays.asList(m("a|H|K1", 1), m("b|H|K2", 1), m("c|G|K1", 1))));
		PhishingSite p = new PhishingSite();
		p.hashed = "a";
		p.host = "H";
		p.lk = "K1";
		p.setStatus(1);
		phishing.createPhishingBlackSites(new ArrayList<>(Arrays.asList(p)));
		assertEquals(2, malware.getAllMalwareBlackSitesByHost("H").size());
		assertEquals("a", phishing.getAllPhishingBlackSitesByHost("H").get(0).hashed);
		assertTrue(malware.getAllMalwareBlackSitesByHost("X").isEmpty());

		// New objects marked deleted: only the stored row with the same hash, host and lk goes.
		malware.deleteMalwareBlackSites(new ArrayList<>(Arrays.asList(m("a|H|K1", 3), m("b|H|K9", 3))));
		assertEquals("b", malware.getAllMalwareBlackSitesByHost("H").get(0).hashed);
		assertEquals(1, malware.getAllMalwareBlackSitesByHost("G").size());

		malware.deleteAllDistincLicense("K2");
		phishing.deleteAllDistincLicense("K2");
		versions.deleteAllDistincLicense("K2");
		assertEquals(1, malware.getAllMalwareBlackSitesByHost("H").size());
		assertTrue(malware.getAllMalwareBlackSitesByHost("G").isEmpty());
		assertTrue(phishing.getAllPhishingBlackSitesByHost("H").isEmpty());
		assertEquals("K2", versions.getAllVersions().get(0).lk);
		assertEquals(1, versions.getAllVersions().size());
	}
}
