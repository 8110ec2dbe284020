/*
 * Shared setup for the SDK tests. reset clears DSBServerStub's recorded state and checks that
 * ConfApp points at that server's URL. It then nulls each static field whose type is its own class
 * in every listed SDK class, so the next getInstance or sdk call builds a new object. await polls
 * a condition while running the main looper, and sign gives the package a self-signed certificate
 * and a version code.
 */
package net.teldalix.dsb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.robolectric.shadows.ShadowLooper;

import net.teldalix.dsb.application.ConfApp;
import net.teldalix.dsb.stubs.DSBServerStub;

/** What the tests share: the SDK's singletons dropped, so each test starts on a new app, with the server stand-in up. */
public final class TestSupport {
	/**
	 * Names are relative to net.teldalix.dsb. Each must exist, or Class.forName throws
	 * ClassNotFoundException and reset fails.
	 */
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
		DSBServerStub.shared().clear(); // dsb_host on the server stand-in before ConfApp first loads
		// A ConfApp loaded earlier would keep another host, so reset throws rather than let the
		// tests send requests there.
		if (!ConfApp.dsb_host.equals(DSBServerStub.shared().url()))
			throw new IllegalStateException("ConfApp was loaded before the server stand-in: " + ConfApp.dsb_host);
		for (String name : SINGLETONS) {
			Class<?> type = Class.forName("net.teldalix.dsb." + name);
			for (Field field : type.getDeclaredFields()) {
				// Matching on the field's own class picks only the instance field; other statics,
				// such as constants, are left alone.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
	}

	/** Runs the main looper until the condition holds, for five seconds at most; gives the last answer. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// 100 rounds of idling plus a 50 ms sleep gives the five seconds. The condition is checked
		// before each round, so a true result returns at once.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** Signs the app as an install does, with a new certificate for this subject, at this version code. */
	public static void sign(Context app, String subject, int versionCode) throws Exception {
		// A new EC key each call, so every sign gives a different certificate even for the same
		// subject.
		KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X509V1CertificateGenerator certificate = new X509V1CertificateGenerator();
		certificate.setSerialNumber(BigInteger.ONE);
		certificate.setIssuerDN(new X500Principal(subject));
		certificate.setSubjectDN(new X500Principal(subject));
		certificate.setNotBefore(new Date(0));
		// Valid from the epoch up to the moment it is generated.
		certificate.setNotAfter(new Date());
		certificate.setPublicKey(keys.getPublic());
		certificate.setSignatureAlgorithm("SHA256withECDSA");
		// Edits the shadow's package info in place, so later package info lookups see the new
		// signature and version code.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.signatures = new Signature[] {new Signature(certificate.generate(keys.getPrivate()).getEncoded())};
		info.versionCode = versionCode;
	}
}
