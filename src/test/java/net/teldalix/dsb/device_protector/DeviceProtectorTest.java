/*
 * Robolectric tests that drive the device protector through its API and controllers. They feed it
 * shadowed system services (Wi-Fi, subscriptions, sensors, battery, location), files in a
 * temporary folder and cloud properties stored as verified. They then assert on the API's answers,
 * on listener callbacks and on the requests the shared server stub recorded. Work the SDK hands to
 * background tasks is only checked after drain(), which other test classes also call. The command
 * helper also installs a security manager, so the process exit that a command link causes can be
 * caught and its status checked.
 */
package net.teldalix.dsb.device_protector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;


import net.teldalix.dsb.DSB;
import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.device_protector.analytics.DeviceNetworkAnalytics;
import net.teldalix.dsb.device_protector.analytics.DeviceSensorsAnalytics;
import net.teldalix.dsb.device_protector.analytics.status.DeviceLocation;
import net.teldalix.dsb.device_protector.analytics.status.DeviceSensors;
import net.teldalix.dsb.device_protector.properties.CloudPropertiesTest;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSite;
import net.teldalix.dsb.stubs.DSBServerStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowWifiInfo;

/** The device protector through DeviceProtectorAPI and its controllers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtectorTest {
	/**
	 * Holds the su files and other files the tests create; JUnit deletes it after each test, so a
	 * root path made in one test cannot make another device look rooted.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Taken again in every setUp, after TestSupport.reset(); its requests(path) lists are the only
	 * view the tests have of what the SDK posted.
	 */
	private DSBServerStub stub;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		stub = DSBServerStub.shared();
	}

	/**
	 * Waits for the SDK's background tasks (AsyncTask runs them one after another), the tasks they
	 * start, and their results.
	 */
	public static void drain() throws Exception {
		// Two rounds are needed because a task finished in the first round may queue another task
		// or post its result to the main looper; the second round lets those follow-ups run too.
		for (int round = 0; round < 2; round++) {
			// The empty task queues behind every task already on AsyncTask's serial executor, so
			// get() returns only after they have run, or throws TimeoutException after 10 seconds.
			new AsyncTask<Void, Void, Void>() {
				@Override protected Void doInBackground(Void... none) { return null; }
			}.execute().get(10, TimeUnit.SECONDS);
			// Runs callbacks posted to the main thread, such as onPostExecute, which could start
			// the tasks the next round waits for.
			ShadowLooper.idleMainLooper();
		}
	}

	/** Connects the device to a network whose scan result carries these capabilities. */
	private void wifi(String capabilities) {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Cafe");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(wifi).setConnectionInfo(info);
		// Only the second scan result matches the connected SSID and BSSID, so its capabilities
		// decide the answer; the first always advertises WPA2 and must not make an open network
		// look secure.
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Other", "66:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
				ShadowScanResult.newInstance("Cafe", "00:11:22:33:44:55", capabilities, -50, 2412)));
	}

	@Test
	public void rootedUnknownSourcesAndInsecureNetwork() throws Exception {
		// The file does not exist yet, and the properties stored next list it as the only root
		// path, so rootedness here depends on this one file.
		File su = new File(folder.getRoot(), "xbin/su");
		CloudPropertiesTest.storeVerified(app, CloudPropertiesTest.json(su.getPath(), "none", "127.0.0.1", "localhost"));
		DeviceProtectorAPI api = new DeviceProtectorAPI(app);
		// The same api instance answers false and then true once the file exists, so the check is
		// made on each call rather than fixed at construction.
		assertFalse(api.isDeviceRooted());
		assertTrue(su.getParentFile().mkdirs() && su.createNewFile());
		assertTrue(api.isDeviceRooted());

		assertFalse(api.isDeviceAllowingUnknownSources());
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		assertTrue(api.isDeviceAllowingUnknownSources());

		// A WPA2 network counts as secure, while WEP and a network with no cipher listed count as
		// insecure.
		wifi("[WPA2-PSK-CCMP][ESS]");
		assertFalse(api.isDeviceOnInsecureNetwork());
		wifi("[WEP][ESS]");
		assertTrue(api.isDeviceOnInsecureNetwork());
		wifi("[ESS]");
		assertTrue(api.isDeviceOnInsecureNetwork());
	}

	/**
	 * The subscription id is slot + 1, and the carrier name embeds the ICC id, so listener output
	 * can be matched to its SIM: sim("8934001", 0) gives id 1 and carrier "Carrier 8934001".
	 */
	private static SubscriptionInfo sim(String iccId, int slot) {
		return SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setIccId(iccId).setSimSlotIndex(slot).setCarrierName("Carrier " + iccId)
				.setMnc("07").setCountryIso("es").buildSubscriptionInfo();
	}

	@Test
	public void simChangeAndHistory() {
		SubscriptionManager manager = app.getSystemService(SubscriptionManager.class);
		shadowOf(manager).setActiveSubscriptionInfos(sim("8934001", 0));
		DeviceProtectorAPI api = new DeviceProtectorAPI(app);
		List<String> changed = new ArrayList<>();
		api.setSimChangeListener(info -> changed.add(info.get("SIM_SERIAL_NUMBER") + "/" + info.get("NETWORK_OPERATOR_NAME")));
		// Three checks give two callbacks: the first fires because no SIM has been recorded yet,
		// the repeat with the same ICC id fires nothing, and the changed ICC id fires again.
		api.verifySIMChange();
		api.verifySIMChange();
		shadowOf(manager).setActiveSubscriptionInfos(sim("8934002", 0));
		api.verifySIMChange();
		assertEquals(Arrays.asList("8934001/Carrier 8934001", "8934002/Carrier 8934002"), changed);

		shadowOf(manager).setActiveSubscriptionInfos(sim("8934002", 0), sim("8934003", 1));
		// A SIM in slot 1 reported as LOADED makes the SDK record it without any verifySIMChange
		// call, which is why the listener count grows to 3 and the history lists it first, newest
		// before oldest.
		app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED").putExtra("slot", 1));
		ShadowLooper.idleMainLooper();
		String history = "";
		for (Map<String, String> entry : api.getSIMHistory()) history += entry.get("SIM_SERIAL_NUMBER") + "@" + entry.get("SLOT") + " ";
		assertEquals("8934003@1 8934002@0 8934001@0 ", history);
		assertEquals(3, changed.size());
	}

	@Test
	public void sensorsBatteryAndLocation() {
		SensorManager manager = app.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(manager).addSensor(accelerometer);
		shadowOf(manager).addSensor(proximity);
		// Constructing the API registers its listeners on both sensors; sensors added after this,
		// or events sent before it, would not reach them.
		new DeviceProtectorAPI(app);
		// The proximity reading of 0 comes first, so the accelerometer entry logged next carries
		// proximity true.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0}).build(), proximity);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, 0.25f, 9.75f}).build(), accelerometer);
		// This z of -9.8 sets isDeviceFaceDown, yet the log keeps one entry with z 9.75, so the
		// test expects only the first reading to be logged.
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, -9.8f}).build(), accelerometer);
		// A level of 3 on a scale of 4 is logged as 75 percent, and a plugged value of 2 (USB) is
		// logged as plugged.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 3).putExtra("scale", 4).putExtra("plugged", 2));
		ShadowLooper.idleMainLooper();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.25);
		fix.setLongitude(-3.5);
		// The fix reaches the SDK's location listener only when the main looper is idled on the
		// next line.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();

		DeviceSensors sensors = DeviceSensorsAnalytics.getInstance(app).getDeviceSensors();
		assertTrue(sensors.isDeviceFaceDown);
		assertEquals(1, sensors.devicePositionLog.length);
		assertEquals(9.75f, sensors.devicePositionLog[0].z, 0);
		assertTrue(sensors.devicePositionLog[0].proximity);
		assertEquals(1, sensors.deviceBatteryLog.length);
		assertEquals(75, sensors.deviceBatteryLog[0].level);
		assertTrue(sensors.deviceBatteryLog[0].plugged);
		DeviceLocation location = DeviceNetworkAnalytics.getInstance(app).getDeviceLoacation();
		assertEquals(40.25, location.latitude, 0);
		assertEquals(-3.5, location.longitude, 0);
	}

	/** Opens this link as a browser does, through the activity the package manager resolves it to, and waits for that to end the process, which a security manager stops. */
	private void command(String link) throws Exception {
		// Every permission check passes so the test runs as usual, while System.exit turns into a
		// SecurityException carrying its status; the finally block removes the manager so later
		// tests are unaffected.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission permission) {}
			@Override public void checkPermission(Permission permission, Object context) {}
			@Override public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
			// If no activity in the manifest handles the link as a browsable view, resolveActivity
			// returns null and the test fails here with a NullPointerException.
			ActivityInfo target = app.getPackageManager().resolveActivity(view, 0).activityInfo;
			// The intent is pointed explicitly at the resolved activity so Robolectric starts
			// exactly that class; Class.forName requires it on the test class path.
			Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), view.setClassName(target.packageName, target.name)).create();
			drain();
			// Reached only if no exit happened while the activity was created or its background
			// work ran; an AssertionError is not caught by the catch below.
			throw new AssertionError("the process was not ended");
		} catch (SecurityException e) {
			// The process must end with status 0; any other status fails the assertion.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}

	@Test
	public void commandLinkPostsTheProtectedSiteUser() throws Exception {
		// The stored current URL's host is what the command link is matched against when looking
		// for a protected site.
		app.getSharedPreferences("dsb_preferences", 0).edit().putString("current_url", "https://bank.example/login").commit();
		command("dsb://command?uid0=a+b&hid0=h1");
		// With no protected site for that host the link still ends the process, but nothing is
		// posted.
		assertTrue(stub.requests().isEmpty());

		ProtectedSite site = new ProtectedSite();
		site.url = "bank.example";
		site.lk = "LK1";
		new LicensingController(app).saveProtectedSite(site);
		// Once a site with licence LK1 covers the host, the same link posts the user; uid0 arrives
		// as "a+b", so the plus sign is not turned into a space.
		command("dsb://command?uid0=a+b&hid0=h1");
		JSONObject user = new JSONObject(stub.requests("/dsbserver/rest/users/addNewUser").get(0).body);
		assertEquals("a+b", user.getString("userId"));
		assertEquals("h1", user.getString("userHash"));
		assertEquals("LK1", user.getString("license"));
		assertEquals(DSB.sdk(app).getDeviceID(), user.getString("machineUserId"));
	}

	@Test
	public void checkAppOncePerVersionCode() throws Exception {
		DeviceProtectorController controller = DeviceProtectorController.getInstance(app);
		TestSupport.sign(app, "CN=Android Debug,O=Android,C=US", 7);
		// Of the three calls with version code 7, only one post results, and version code 8 gives
		// a second, so the posts are expected in the order 7, then 8.
		controller.checkApp(false);
		TestSupport.sign(app, "CN=Release,O=Example", 7);
		controller.checkApp(false);
		drain();
		controller.checkApp(false);
		drain();
		TestSupport.sign(app, "CN=Release,O=Example", 8);
		controller.checkApp(false);
		drain();
		List<DSBServerStub.Request> posted = stub.requests("/dsbserver/rest/app/analyze");
		assertEquals(2, posted.size());
		assertEquals("7", new JSONObject(posted.get(0).body).getJSONObject("appData").getString("internalVersion"));
		assertEquals("8", new JSONObject(posted.get(1).body).getJSONObject("appData").getString("internalVersion"));
	}

	@Test
	public void scanDeviceStatusAndAutomaticScan() throws Exception {
		// The file exists from the start, so the device is rooted for the first scan.
		File su = folder.newFile("su");
		CloudPropertiesTest.storeVerified(app, CloudPropertiesTest.json(su.getPath(), "none", "127.0.0.1", "localhost"));
		TestSupport.sign(app, "CN=Release,O=Example", 7);
		File positions = new File(app.getFilesDir(), "position_log.txt");
		// One position entry, seeded as pipe-separated fields, whose fourth field is expected back
		// as z in the posted status.
		Files.write(positions.toPath(), "1000|0.5|0.25|9.75|true\n".getBytes("UTF-8"));
		DSB dsb = DSB.sdk(app);
		final List<Map<String, String>> events = new ArrayList<>();
		dsb.DEVICE_PROTECTOR_API.setEventsReportListener(new DeviceProtectorEventListener() {
			@Override public void onScanDeviceStateEvent(Map<String, String> data) { events.add(data); }
			@Override public void onScanHostsEvent(Map<String, String> data) {}
		});
		// The update runs the automatic device scan, which is on unless disabled, and posts the
		// device status.
		dsb.update();
		drain();
		List<DSBServerStub.Request> status = stub.requests("/dsbserver/rest/device/status");
		assertEquals(1, status.size());
		JSONObject device = new JSONObject(status.get(0).body).getJSONObject("deviceStatus");
		assertTrue(device.getJSONObject("system").getBoolean("rooted"));
		assertEquals(9.75, device.getJSONObject("sensors").getJSONArray("devicePositionLog").getJSONObject(0).getDouble("z"), 0);
		// The position log file is deleted once its entries are sent, so they are not posted
		// again.
		assertFalse(positions.exists());
		assertEquals(1, events.size());
		assertEquals("17", events.get(0).get("EVENT_TYPE"));
		assertEquals("{\"rooted\":true}", events.get(0).get("DATA"));

		// With su gone, a manual scan still posts the status but raises no new event.
		assertTrue(su.delete());
		dsb.DEVICE_PROTECTOR_API.scanDeviceStatus();
		drain();
		assertEquals(2, stub.requests("/dsbserver/rest/device/status").size());
		assertEquals(1, events.size());

		// With automatic scanning off, a second update still reaches the licence endpoint (two
		// calls in all) but posts no device status.
		dsb.DEVICE_PROTECTOR_API.setAutomaticScanDeviceEnabled(false);
		dsb.update();
		drain();
		assertEquals(2, stub.requests("/dsbserver/rest/v3/client_from_key_controllerV5").size());
		assertEquals(2, stub.requests("/dsbserver/rest/device/status").size());
	}
}
