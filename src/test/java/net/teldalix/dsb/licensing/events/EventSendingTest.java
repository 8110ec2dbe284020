/*
 * Robolectric tests that send each kind of event through EventSenderController and
 * UsernameController to the shared server stub. They read back both the request bodies and the
 * rows EventProvider stored. They also cover an event queued while the stub is stopped and then
 * sent, and a licence check the stub refuses. setUp clears the stub's recorded requests after the
 * reset, so counts start at zero.
 */
package net.teldalix.dsb.licensing.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.LicensingDAOContext;
import net.teldalix.dsb.licensing.UsernameController;
import net.teldalix.dsb.stubs.DSBServerStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Events reach the server stand-in in the form the SDK builds them; the licence check is refused. */
@RunWith(RobolectricTestRunner.class)
public class EventSendingTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private DSBServerStub server;
	private EventSenderController sender;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = DSBServerStub.shared();
		server.clear();
		sender = EventSenderController.getInstance(app);
	}

	@Test
	public void eachKindOfEventReachesTheServer() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone where it is now 15:xx, which a 12-hour clock would store as 03:xx.
		TimeZone afternoon = TimeZone.getTimeZone("GMT+" + Math.floorMod(15 - OffsetDateTime.now(ZoneOffset.UTC).getHour(), 24));
		TimeZone.setDefault(afternoon);
		try {
			sender.sendPhishingEvent("LK1", "phishing-site.test");
		} finally {
			// The default zone is restored even if sending throws, so later tests keep the zone
			// they started with.
			TimeZone.setDefault(zone);
		}
		String report = server.requests("/dsbserver/v3/event_report.htm").get(0).body;
		// The report body is key=value lines joined by CRLF, starting with the event type.
		assertTrue(report.startsWith("eventtype=" + EventType.PHISHING_BROWSER_INCIDENT.getValue() + "\r\n"));
		assertTrue(report.contains("\r\nlicensekey=LK1\r\n") && report.contains("\r\ndata=phishing-site.test\r\n"));
		List<Event> stored = EventProvider.getInstance(LicensingDAOContext.getInstance(app)).getAllEvents();
		assertEquals(1, stored.size());
		// The stored row is marked sent once the post succeeds.
		assertTrue(stored.get(0).send);
		SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		clock.setTimeZone(afternoon);
		// Parsed with a 24-hour pattern in the same zone; a time stored as 03:xx would land 12
		// hours off and fail the one-minute tolerance.
		assertEquals(System.currentTimeMillis(), clock.parse(stored.get(0).datetime).getTime(), 60000);

		ArrayList<String> keys = new ArrayList<>(Arrays.asList("LK1", "LK2"));
		assertTrue(sender.sendDeviceStatusEventJson(keys, "{\"rooted\":true}"));
		JSONObject status = new JSONObject(server.requests("/dsbserver/rest/device/status").get(0).body);
		// Licence keys are posted as an array in the order given.
		assertEquals("LK2", status.getJSONArray("licenseKeys").getString(1));
		assertTrue(status.getJSONObject("deviceStatus").getBoolean("rooted"));

		sender.sendAppStatus(keys, "{\"package\":\"net.teldalix.dsb\"}", "7");
		JSONObject appStatus = new JSONObject(server.requests("/dsbserver/rest/app/analyze").get(0).body);
		assertEquals(sender.getDeviceID(), appStatus.getString("machineId"));
		// The version code passed is kept in dsb_preferences under the key "1.0".
		assertEquals("7", app.getSharedPreferences("dsb_preferences", 0).getString("1.0", null));

		UsernameController.getInstance(app).setUsername("alice", 0, false);
		// The user is posted in the background, so the test polls until the request shows up.
		assertTrue(TestSupport.await(() -> !server.requests("/dsbserver/rest/users/addNewUser").isEmpty()));
		JSONObject user = new JSONObject(server.requests("/dsbserver/rest/users/addNewUser").get(0).body);
		assertEquals("alice", user.getString("userId"));
		// The user hash is expected in bcrypt form with cost 7.
		assertTrue(user.getString("userHash").startsWith("$2a$07$"));
	}

	@Test
	public void eventKeptWhileServerDownIsSentOnceItIsBack() throws Exception {
		EventProvider events = EventProvider.getInstance(LicensingDAOContext.getInstance(app));
		// While the stub is stopped the event is stored but stays unsent; shared() is called again
		// so the rest of the test has a running stub.
		server.stop();
		try {
			sender.sendMalwareBrowsingEvent("LK1", "malware-site.test");
			assertEquals(1, events.getNotSendEvents().size());
		} finally {
			server = DSBServerStub.shared();
		}
		sender.sendAllPendingEvents();
		// The second call posts nothing, because the first marked the event sent; the row itself
		// is kept.
		sender.sendAllPendingEvents();
		assertEquals(1, server.requests("/dsbserver/v3/event_report.htm").size());
		assertTrue(events.getNotSendEvents().isEmpty());
		assertEquals(1, events.getAllEvents().size());
	}

	@Test
	public void licenceCheckIsRefusedAndStoresNoLicence() {
		LicensingController controller = new LicensingController(app);
		// A refused check returns an empty string after posting the key as a one-element JSON
		// array, and stores neither a licence nor the last licence response.
		assertEquals("", controller.licenseValidation("SOME-KEY"));
		assertEquals("[\"SOME-KEY\"]", server.requests("/dsbserver/rest/v3/client_from_key_controllerV5").get(0).body);
		assertTrue(controller.getDSBLicenses().isEmpty());
		assertFalse(app.getSharedPreferences("dsb_preferences", 0).contains("last_response_license"));
	}
}
