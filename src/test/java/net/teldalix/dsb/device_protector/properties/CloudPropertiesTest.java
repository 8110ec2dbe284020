/*
 * Robolectric tests for the device protector's cloud properties. The static helpers json and
 * storeVerified let other test classes put properties in secure preferences just as an accepted
 * download would. The test checks that a download failing its signature is refused and reported as
 * a blocked connection. It also checks that stored 3.0 properties drive root paths, host
 * exceptions and emulator detection, and that unusable stored properties fall back to the built-in
 * defaults.
 */
package net.teldalix.dsb.device_protector.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.teldalix.dsb.DSB;
import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.application.ConfApp;
import net.teldalix.dsb.application.SecurePreferences;
import net.teldalix.dsb.connection_protector.ConnectionController;
import net.teldalix.dsb.device_protector.analytics.DeviceSystemAnalytics;
import net.teldalix.dsb.stubs.DSBServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Cloud properties: the download behind the maker's signature, and what stored properties drive. */
@RunWith(RobolectricTestRunner.class)
public class CloudPropertiesTest {

	/** Properties with the given root path, emulator model and hosts exceptions, the rest empty. */
	public static String json(String rootPath, String model, String ip, String domain) {
		// Each argument becomes a one-element array and the other lists stay empty; version 3.0
		// matches what storeVerified records alongside it.
		return "{\"version\":\"3.0\",\"dsbVersion\":\"DSB_SDK_V3.3.1\",\"rootPaths\":[\"" + rootPath + "\"],\"rootCommands\":[],"
				+ "\"emulatorModel\":[\"" + model + "\"],\"emulatorBrand\":[],\"hostIpExceptions\":[\"" + ip + "\"],"
				+ "\"hostDomainExceptions\":[\"" + domain + "\"],\"dsbPins\":[],\"digest\":\"c2lnbmVk\"}";
	}

	/** Stores properties where, and as, downloadCloudProperties stores a download whose signature checked out. */
	public static void storeVerified(Context context, String json) {
		// The version is stored apart from the JSON, under its own key in the same preferences
		// file.
		SecurePreferences.getInstance(context).saveString("dsb_preferences", "version_properties", "3.0");
		SecurePreferences.getInstance(context).saveString("dsb_preferences", "device_protector_properties", json);
	}

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void unsignedDownloadRefusedStoredPropertiesOrDefaults() throws Exception {
		final List<String> blocked = new ArrayList<>();
		DSB.sdk(app).setBlockedConnectionListener(blocked::add);
		DeviceDynamicPropertiesController controller = DeviceDynamicPropertiesController.getInstance(app);
		// One request is made; the download fails its signature check, so its URL goes to the
		// blocked-connection listener and ConnectionController switches to its backup rules.
		controller.downloadCloudProperties();
		assertEquals(1, DSBServerStub.shared().requests("/mobile_properties/android_properties").size());
		assertEquals(Arrays.asList(ConfApp.DSB_CLOUD_PROPERTIES_URL), blocked);
		assertTrue(ConnectionController.getInstance(app).useBackupRules);

		// Nothing was stored, so the defaults apply: version 2.0, /sbin/su as the second root
		// path, and loopback addresses as IP exceptions.
		DeviceDynamicProperties properties = controller.getDeviceProtectorProperties();
		assertEquals("2.0", properties.version);
		assertEquals("/sbin/su", properties.rootPaths[1]);
		assertArrayEquals(new String[] {"127.0.0.1", "::1"}, properties.hostIpExceptions);
		assertFalse(DeviceSystemAnalytics.getInstance(app).checkIsEmulator());

		// Using the device's own Build.MODEL as the emulator model is what later makes
		// checkIsEmulator return true.
		storeVerified(app, json("/data/su", Build.MODEL, "203.0.113.9", "bank.example"));
		properties = controller.getDeviceProtectorProperties();
		assertEquals("3.0", properties.version);
		assertArrayEquals(new String[] {"/data/su"}, properties.rootPaths);
		assertArrayEquals(new String[] {"203.0.113.9"}, properties.hostIpExceptions);
		assertArrayEquals(new String[] {"bank.example"}, properties.hostDomainExceptions);
		// The stored properties survive this reset, and afterwards DeviceSystemAnalytics matches
		// the emulator model taken from them.
		TestSupport.reset();
		assertTrue(DeviceSystemAnalytics.getInstance(app).checkIsEmulator());

		// A 4.0 document missing most fields is not used; a fresh controller falls back to the
		// defaults, version 2.0.
		storeVerified(app, "{\"version\":\"4.0\",\"rootPaths\":[]}");
		assertEquals("2.0", DeviceDynamicPropertiesController.getInstance(app).getDeviceProtectorProperties().version);
	}
}
