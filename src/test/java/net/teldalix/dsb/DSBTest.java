/*
 * Drives the DSB facade under Robolectric against DSBServerStub. The tests assert on the requests
 * it recorded, on the "dsb_preferences" store and on the AlarmManager shadow. setUp resets the
 * singletons, signs the app and registers listeners that all append to one list, heard: "pre" and
 * "post" around each update, and every blocked-connection message. Tests read both order and
 * counts from that list. TestSupport.await runs the main looper so queued results are delivered
 * before the checks.
 */
package net.teldalix.dsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.teldalix.dsb.application.ConfApp;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.LicensingDAOContext;
import net.teldalix.dsb.licensing.events.Event;
import net.teldalix.dsb.licensing.events.EventProvider;
import net.teldalix.dsb.licensing.events.EventType;
import net.teldalix.dsb.stubs.DSBServerStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** What DSB itself does: start, update, settings, identity, the reporting user, the blocked-connection listener. */
@RunWith(RobolectricTestRunner.class)
public class DSBTest {
	private final android.app.Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = app.getSharedPreferences("dsb_preferences", 0);
	private final List<String> heard = new CopyOnWriteArrayList<>();
	private DSBServerStub server;
	private DSB dsb;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		TestSupport.sign(app, "CN=Release,O=Example", 3);
		server = DSBServerStub.shared();
		dsb = DSB.sdk(app);
		dsb.setUpdateListener(new UpdateListener() {
			public void onPreUpdate() { heard.add("pre"); }
			public void onPostUpdate() { heard.add("post"); }
		});
		dsb.setBlockedConnectionListener(heard::add);
	}

	/**
	 * Picks event reports by their first body line, "eventtype=<value>" plus CRLF, because every
	 * event type posts to the same endpoint.
	 */
	private List<DSBServerStub.Request> events(EventType type) {
		List<DSBServerStub.Request> found = new CopyOnWriteArrayList<>();
		for (DSBServerStub.Request request : server.requests("/dsbserver/v3/event_report.htm"))
			if (request.body.startsWith("eventtype=" + type.getValue() + "\r\n")) found.add(request);
		return found;
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void initStoresTheKeyUpdatesAndStartsTheDownloads() throws Exception {
		// One active SIM in slot 0, so init records exactly one SIM history entry.
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Collections.singletonList(
				SubscriptionInfoBuilder.newBuilder().setId(1).setIccId("8934071").setSimSlotIndex(0).buildSubscriptionInfo()));
		dsb.init("DSB-TEST-KEY");
		assertEquals(1, dsb.DEVICE_PROTECTOR_API.getSIMHistory().size());
		// Waits until the update has ended and each download endpoint has had a request: risk
		// rules, certificate pins, device status and app analysis.
		assertTrue(TestSupport.await(() -> heard.contains("post") && !events(EventType.DAILY_RUN).isEmpty()
				&& !server.requests("/dsbserver/rest/v3/mob/risk/DSB-TEST-KEY/Android/rules").isEmpty()
				&& !server.requests("/dsbserver/rest/v3/mob/cert/ca/DSB-TEST-KEY/pins").isEmpty()
				&& !server.requests("/dsbserver/rest/device/status").isEmpty() && !server.requests("/dsbserver/rest/app/analyze").isEmpty()));
		assertEquals("DSB-TEST-KEY", preferences.getString("license_key", null));
		// Only the blocked-connection listener adds strings other than "pre" and "post", so it was
		// told the cloud properties URL.
		assertTrue(heard.contains(ConfApp.DSB_CLOUD_PROPERTIES_URL));
		// "pre" sits right before the first "post", so the update listener is called in that
		// order.
		assertEquals("pre", heard.get(heard.indexOf("post") - 1));
		assertTrue(events(EventType.DAILY_RUN).get(0).body.contains("\r\nlicensekey=DSB-TEST-KEY\r\n"));
		assertEquals(1, server.requests("/dsbserver/rest/v3/client_from_key_controllerV5").size());
	}

	@Test
	public void updateIsRefusedTheLicenceSendsPendingEventsAndSchedulesTheNext() throws Exception {
		// With a key stored beforehand, update can run without init. Device scan on init is turned
		// off.
		preferences.edit().putString("license_key", "DSB-TEST-KEY").putBoolean("allow_device_scan_on_init", false).commit();
		dsb.setAutomaticUpdateInterval(60000);
		Event pending = new Event();
		pending.eventtype = EventType.DAILY_RUN.getValue();
		EventProvider.getInstance(LicensingDAOContext.getInstance(app)).saveNewEvent(pending);
		// The two update calls overlap. The checks after show heard reaching four entries but only
		// one license request, so the overlapping call does not repeat the request.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the second update starts while the first has not ended
		dsb.update();
		dsb.update();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// success_update defaults to true here, so the wait ends only once update has stored
		// false.
		assertTrue(TestSupport.await(() -> heard.size() == 4 && !preferences.getBoolean("success_update", true)));
		assertEquals(1, server.requests("/dsbserver/rest/v3/client_from_key_controllerV5").size());
		assertTrue(new LicensingController(app).getDSBLicenses().isEmpty());
		// The pending DAILY_RUN event saved before update is sent exactly once.
		assertEquals(1, events(EventType.DAILY_RUN).size());
		assertEquals(1, server.requests("/dsbserver/rest/app/analyze").size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		// The next alarm is set one interval, 60000 ms, after now on the elapsed-realtime clock,
		// within one second.
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime, 1000);

		// Starting UpdateService by hand consumes the alarm and runs an update, giving a third
		// "post" and a second license request. It then schedules the next alarm at the same
		// interval.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		assertNull(alarms().getNextScheduledAlarm());
		assertTrue(TestSupport.await(() -> Collections.frequency(heard, "post") == 3));
		assertEquals(2, server.requests("/dsbserver/rest/v3/client_from_key_controllerV5").size());
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarms().getNextScheduledAlarm().triggerAtTime, 1000);

		// Disabling cancels the alarm and stops UpdateService. A manual update still reaches the
		// server afterwards but schedules nothing.
		dsb.setAutomaticUpdateEnabled(false);
		assertNull(alarms().getNextScheduledAlarm());
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		dsb.update();
		assertTrue(TestSupport.await(() -> server.requests("/dsbserver/rest/v3/client_from_key_controllerV5").size() == 3
				&& !preferences.getBoolean("success_update", true)));
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void settingsAreStoredAndHonoured() throws Exception {
		// With update on init off, init still sends DAILY_RUN but the update listener never hears
		// "pre".
		dsb.setUpdateOnInit(false);
		dsb.init("DSB-TEST-KEY");
		assertTrue(TestSupport.await(() -> !events(EventType.DAILY_RUN).isEmpty()));
		assertFalse(heard.contains("pre"));
		// Enabling starts UpdateService at once and stores automatic_update as true.
		dsb.setAutomaticUpdateEnabled(true);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		assertTrue(preferences.getBoolean("automatic_update", false));

		dsb.changeDSBVersion("DSB_SDK_TEST");
		// Unknown sources turned on gives the device status an incident. The status request and
		// the incident event go out only while events reporting is enabled.
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		dsb.setEventsReportingEnabled(false);
		dsb.update();
		assertTrue(TestSupport.await(() -> heard.contains("post")));
		assertTrue(server.requests("/dsbserver/rest/device/status").isEmpty());
		assertTrue(events(EventType.DEVICE_STATUS_INCIDENT).isEmpty());
		dsb.setEventsReportingEnabled(true);
		dsb.update();
		assertTrue(TestSupport.await(() -> Collections.frequency(heard, "post") == 2));
		assertEquals(1, server.requests("/dsbserver/rest/device/status").size());
		assertEquals(1, events(EventType.DEVICE_STATUS_INCIDENT).size());
		// The incident carries the version set by changeDSBVersion.
		assertTrue(events(EventType.DEVICE_STATUS_INCIDENT).get(0).body.contains("\r\nversion=DSB_SDK_TEST\r\n"));
	}

	@Test
	public void identityIsComputedFromTheDeviceAndStaysTheSame() throws Exception {
		// The ID is 40 lowercase hex digits, and getInformationAPI begins with it followed by "|".
		String deviceID = dsb.getDeviceID();
		assertTrue(deviceID.matches("[0-9a-f]{40}"));
		assertTrue(dsb.getInformationAPI().startsWith(deviceID + "|"));
		// With the singletons dropped, the ID is worked out again and matches. After the model and
		// serial change it differs, so it is derived from those device properties.
		TestSupport.reset();
		assertEquals(deviceID, DSB.sdk(app).getDeviceID());
		assertEquals(dsb.getInformationAPI(), DSB.sdk(app).getInformationAPI());
		ShadowBuild.setModel("Other Phone");
		ShadowBuild.setSerial("0123456789");
		TestSupport.reset();
		assertNotEquals(deviceID, DSB.sdk(app).getDeviceID());
	}

	@Test
	public void reportingUserIsHashedAndCipheredWithTheServersKey() throws Exception {
		// Sending the user first fetches the public key once. The body's userId is not the plain
		// name, while the recorded request's userId field reads "alice". userHash is a bcrypt hash
		// of the name, and machineUserId is the device ID.
		dsb.setEventReportingUsername("alice", 7, true);
		assertTrue(TestSupport.await(() -> !server.requests("/dsbserver/rest/users/addNewUser").isEmpty()));
		assertEquals(1, server.requests("/dsbkeystoreserver/v1/publicKey").size());
		DSBServerStub.Request user = server.requests("/dsbserver/rest/users/addNewUser").get(0);
		JSONObject body = new JSONObject(user.body);
		assertNotEquals("alice", body.getString("userId"));
		assertEquals("alice", user.userId);
		assertTrue(BCrypt.checkpw("alice", body.getString("userHash")));
		assertEquals(dsb.getDeviceID(), body.getString("machineUserId"));
	}
}
