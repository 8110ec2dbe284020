package net.teldalix.dsb.example;

import android.app.Application;

import java.util.Map;

import net.teldalix.dsb.DSB;
import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.UpdateListener;
import net.teldalix.dsb.device_protector.DeviceProtectorEventListener;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.LicensingDAOContext;
import net.teldalix.dsb.licensing.events.Event;
import net.teldalix.dsb.licensing.events.EventProvider;
import net.teldalix.dsb.malware_protector.MalwareProtectorEventListener;
import net.teldalix.dsb.stubs.DSBServerStub;
import net.teldalix.dsb.web_protector.WebProtectorEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host app, no test: it does what an app that embeds the SDK does, inside Robolectric
 * (the Android here), against the server stand-in of stubs/. The README's start command runs it:
 * mvn -B test -Dtest=ExampleHost -Dlicence_key=KEY
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	private static void print(String line) {
		System.out.println("HOST: " + line);
	}

	@Test
	public void start() throws Exception {
		DSBServerStub server = DSBServerStub.shared();
		Application app = RuntimeEnvironment.getApplication();
		// Android installs an app signed; Robolectric's package gets that signature here.
		TestSupport.sign(app, "CN=Example Host,O=Example", 1);

		DSB dsb = DSB.sdk(app);
		dsb.setUpdateListener(new UpdateListener() {
			public void onPreUpdate() { print("update started"); }
			public void onPostUpdate() { print("update finished"); }
		});
		dsb.setBlockedConnectionListener(description -> print("blocked connection: " + description));
		dsb.DEVICE_PROTECTOR_API.setEventsReportListener(new DeviceProtectorEventListener() {
			public void onScanDeviceStateEvent(Map<String, String> data) { print("device state event: " + data); }
			public void onScanHostsEvent(Map<String, String> data) { print("hosts event: " + data); }
		});
		dsb.WEB_PROTECTOR_API.setEventsReportListener(new WebProtectorEventListener() {
			public void onBrowsingPhishingEvent(Map<String, String> data) { print("phishing event: " + data); }
			public void onBrowsingMalwareAppEvent(Map<String, String> data) { print("malware app event: " + data); }
			public void onBrowsingPharmingEvent(Map<String, String> data) { print("pharming event: " + data); }
		});
		dsb.MALWARE_PROTECTOR_API.setEventsReportListener(new MalwareProtectorEventListener() {
			public void onMalwareAppScanEvent(Map<String, String> data) { print("malware scan event: " + data); }
		});
		dsb.init(System.getProperty("licence_key", "DSB-TEST-KEY"));
		// The reporting user once init has stored the key, which its request carries.
		TestSupport.await(() -> app.getSharedPreferences("dsb_preferences", 0).getString("license_key", null) != null);
		dsb.setEventReportingUsername("example-user", 1, true);

		// The SDK's background work: until the daily event is in, then a few seconds more.
		TestSupport.await(() -> server.requests("/dsbserver/v3/event_report.htm").size() > 0);
		for (int i = 0; i < 3; i++)
			TestSupport.await(() -> false);

		for (DSBServerStub.Request request : server.requests())
			print("the stand-in received " + request.method + " " + request.path);
		for (Event event : EventProvider.getInstance(LicensingDAOContext.getInstance(app)).getAllEvents())
			print("stored event: type " + event.eventtype + ", sent " + event.send + ", data " + event.data);
		print("stored licences: " + new LicensingController(app).getDSBLicenses().size());
		print("stored licence key: " + app.getSharedPreferences("dsb_preferences", 0).getString("license_key", null));
	}
}
