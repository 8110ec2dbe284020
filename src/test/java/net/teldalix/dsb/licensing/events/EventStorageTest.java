package net.teldalix.dsb.licensing.events;

import static org.junit.Assert.*;

import net.teldalix.dsb.licensing.LicensingDAOContext;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSite;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSitesDAOProvider;
import net.teldalix.dsb.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Event storage job through EventProvider, and the protected site rules, on LicensingDAOContext. */
@RunWith(RobolectricTestRunner.class)
public class EventStorageTest {
	private LicensingDAOContext context;

	@Before
	public void reset() throws Exception {
		TestSupport.reset();
		context = LicensingDAOContext.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void keepsEventsAndMarksTheStoredOneSent() {
		EventProvider provider = EventProvider.getInstance(context);
		for (String day : new String[] { "01", "03" }) {
			Event e = new Event(); // licence key left null, as preferences may give it
			e.eventtype = "T";
			e.datetime = "2024-01-" + day + " 10:00:00.000";
			provider.saveNewEvent(e);
		}
		assertEquals(1, provider.getEventsByInterval("2024-01-02", "2024-01-04").size());
		Event pending = provider.getNotSendEvents().get(0);
		// As EventSenderController.validateSendEvent does after posting.
		pending.send = true;
		provider.saveNewEvent(pending);
		assertEquals(2, provider.getAllEvents().size());
		assertEquals(1, provider.getNotSendEvents().size());
	}

	@Test
	public void unknownHostGivesEmptySiteAndUserSitesStay() {
		ProtectedSitesDAOProvider provider = ProtectedSitesDAOProvider.getInstance(context);
		for (boolean user : new boolean[] { false, true }) {
			ProtectedSite s = new ProtectedSite();
			s.url = "bank.com";
			s.lk = user ? null : "K";
			s.user = user;
			provider.createProtectedSite(s);
		}
		assertEquals("K", provider.getDSBProtectedSite("bank.com").lk);
		assertNull(provider.getDSBProtectedSite("www.bank.com").lk);
		provider.deleteAllDSBProtectedSites();
		assertTrue(provider.getAllProtectedSites().get(0).user);
		assertEquals(1, provider.getAllProtectedSites().size());
	}
}
