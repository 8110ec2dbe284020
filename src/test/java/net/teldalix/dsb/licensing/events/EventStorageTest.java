package net.teldalix.dsb.licensing.events;

import static org.junit.Assert.*;

import net.teldalix.dsb.licensing.LicensingDAOContext;
import net.teldalix.dsb.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Event storage through EventProvider on LicensingDAOContext. */
@RunWith(RobolectricTestRunner.class)
public class EventStorageTest {
	private EventProvider provider;

	@Before
	public void reset() throws Exception {
		TestSupport.reset();
		provider = EventProvider.getInstance(LicensingDAOContext.getInstance(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void eventsOfAnInterval() {
		for (String day : new String[] { "01", "03" }) {
			Event e = new Event(); // license key left null, as preferences may give it
			e.eventtype = "T";
			e.datetime = "2024-01-" + day + " 10:00:00.000";
			provider.saveNewEvent(e);
		}
		assertEquals(1, provider.getEventsByInterval("2024-01-02", "2024-01-04").size());
	}

	@Test
	public void eventsSavedFromTwoThreadsAtOnceAreAllStored() throws Exception {
		// As the main thread and a background task store events and read the pending ones.
		Runnable saver = () -> {
			for (int i = 0; i < 40; i++) {
				Event e = new Event();
				e.eventtype = "T";
				provider.saveNewEvent(e);
				provider.getNotSendEvents();
			}
		};
		Thread worker = new Thread(saver);
		worker.start();
		saver.run();
		worker.join();
		assertEquals(80, provider.getAllEvents().size());
	}
}
