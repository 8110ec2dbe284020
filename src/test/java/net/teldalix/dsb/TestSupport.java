package net.teldalix.dsb;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import net.teldalix.dsb.stubs.DSBServerStub;

/** What the tests share: the SDK's singletons dropped, so each test starts on a new app. */
public final class TestSupport {
	private static final String[] SINGLETONS = {
		"DSB", "application.HttpsConnectionHelper", "application.SecurePreferences",
		"connection_protector.ConnectionController", "connection_protector.pinning.SystemKeyStore",
		"device_protector.DeviceProtectorController", "device_protector.properties.DeviceDynamicPropertiesController",
		"device_protector.analytics.DeviceNetworkAnalytics", "device_protector.analytics.DeviceSystemAnalytics",
		"device_protector.analytics.DeviceSensorsAnalytics", "licensing.LicensingDAOContext", "licensing.LicenseProvider",
		"licensing.UsernameController", "licensing.events.EventSenderController", "licensing.events.EventProvider",
		"licensing.protected_sites.ProtectedSitesDAOProvider", "malware_protector.analyzer.MalwareAnalyzerController",
		"sms_protector.SMSProtectorController", "web_protector.antiphishing.AntiphishingController",
		"web_protector.blacklist.WebProtectorDAOContext", "web_protector.blacklist.WebBlacklistVersionDAOProvider",
		"web_protector.blacklist.MalwareSiteDAOProvider", "web_protector.blacklist.PhishingSiteDAOProvider" };

	private TestSupport() {
	}

	public static void reset() throws Exception {
		DSBServerStub.shared(); // up before ConfApp first loads: it reads dsb_host then
		for (String name : SINGLETONS) {
			Class<?> type = Class.forName("net.teldalix.dsb." + name);
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}
}
