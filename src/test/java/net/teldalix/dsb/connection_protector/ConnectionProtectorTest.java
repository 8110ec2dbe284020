/*
 * Exercises ConnectionProtectorAPI against two loopback servers, one HTTPS and one plain HTTP.
 * Both answer 200 with no body and record the request count and method. The first setUp builds a
 * self-signed RSA root and a localhost server certificate it signs. It writes the root to a
 * temporary PKCS12 file named by the javax.net.ssl.trustStore properties, and keeps the server key
 * entry and the root's pin in static fields for later tests. Told records what the listener heard.
 */
package net.teldalix.dsb.connection_protector;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import net.teldalix.dsb.TestSupport;
import net.teldalix.dsb.device_protector.properties.DeviceDynamicPropertiesController;
import net.teldalix.dsb.licensing.LicensingDAOContext;
import net.teldalix.dsb.licensing.events.Event;
import net.teldalix.dsb.licensing.events.EventProvider;
import net.teldalix.dsb.licensing.events.EventType;
import net.teldalix.dsb.stubs.DSBServerStub;
import net.teldalix.dsb.connection_protector.risk.FactorType;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The connection protector on loopback: risk rules, certificate pinning, secure connections. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionProtectorTest {
	/** The test's CA (trusted through javax.net.ssl.trustStore) and the server's key entry it signed. */
	static KeyStore serverKeys;
	static String rootPin;

	private final Context app = RuntimeEnvironment.getApplication();
	private ConnectionProtectorAPI api;
	private HttpsServer tls;
	private HttpServer http;
	/**
	 * Counts requests handled by either server. method keeps the last request's method.
	 */
	private int gets;
	private String method;

	static X509Certificate cert(KeyPair subject, String dn, KeyPair signer, String issuer, boolean ca) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		// A nanosecond timestamp as serial keeps the root's and the server's serials apart.
		g.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
		g.setSubjectDN(new X500Principal(dn));
		g.setIssuerDN(new X500Principal(issuer));
		// Valid from one hour before creation to one hour after.
		g.setNotBefore(new Date(System.currentTimeMillis() - 3600000));
		g.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
		g.setPublicKey(subject.getPublic());
		g.setSignatureAlgorithm("SHA256withRSA");
		g.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		if (!ca) g.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(g.generate(signer.getPrivate()).getEncoded()));
	}

	@Before
	public void setUp() throws Exception {
		// serverKeys is static, so the keys, the trust file and the system properties are made
		// only in the first setUp of the class.
		if (serverKeys == null) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			KeyPair ca = gen.generateKeyPair(), server = gen.generateKeyPair();
			X509Certificate root = cert(ca, "CN=Test Root", ca, "CN=Test Root", true);
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("root", root);
			File file = File.createTempFile("trust", ".p12");
			file.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(file)) {
				trust.store(out, "test".toCharArray());
			}
			// The JDK's default trust managers read these properties, so default-configured
			// connections trust the test root.
			System.setProperty("javax.net.ssl.trustStore", file.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", "test");
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			serverKeys = KeyStore.getInstance("PKCS12");
			serverKeys.load(null, null);
			serverKeys.setKeyEntry("server", server.getPrivate(), "test".toCharArray(),
					new Certificate[] {cert(server, "CN=localhost", ca, "CN=Test Root", false), root});
			rootPin = pin(root);
		}
		// Singletons are dropped before the API is made, so it works with new controllers for this
		// test.
		TestSupport.reset();
		api = new ConnectionProtectorAPI(app);
		// Port 0 takes a free port. tlsUrl and the plain URL read it back through getAddress.
		tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeys, "test".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		tls.setHttpsConfigurator(new HttpsConfigurator(context));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		for (HttpServer server : new HttpServer[] {tls, http}) {
			server.createContext("/", ex -> {
				gets++;
				method = ex.getRequestMethod();
				ex.sendResponseHeaders(200, -1);
				ex.close();
			});
			server.start();
		}
	}

	@After
	public void tearDown() {
		tls.stop(0);
		http.stop(0);
	}

	/** A pin as the pin list carries it: hex SHA-1 of the certificate's public key. */
	static String pin(X509Certificate c) throws Exception {
		// Parsing the SubjectPublicKeyInfo and re-encoding only its key drops the algorithm
		// wrapper, so the digest covers the bare key structure.
		byte[] key = SubjectPublicKeyInfo.getInstance(c.getPublicKey().getEncoded()).parsePublicKey().getEncoded();
		// %040x zero-pads the 160-bit digest to 40 hex digits. A digest whose first byte is zero
		// therefore still gives 40 characters.
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(key)));
	}

	/** The pins as a verified (signed) pin download leaves them. */
	void pins(String... pins) throws Exception {
		Field f = ConnectionController.class.getDeclaredField("certificatePins");
		f.setAccessible(true);
		// Replaces the controller's list with a mutable ArrayList of the given pins.
		f.set(ConnectionController.getInstance(app), new ArrayList<>(Arrays.asList(pins)));
	}

	String tlsUrl() {
		return "https://localhost:" + tls.getAddress().getPort() + "/";
	}

	/** What the SDK told the app's BlockingConnectionResponseListener. */
	static class Told implements BlockingConnectionResponseListener {
		int certificateFails;
		Map<String, Boolean> risk;
		@Override public void onCertificateFailingResponse() { certificateFails++; }
		@Override public void onRiskBlockingConnectionResponse(Map<String, Boolean> responseMap) { risk = responseMap; }
	}

	String lastEventType() {
		List<Event> events = EventProvider.getInstance(LicensingDAOContext.getInstance(app)).getAllEvents();
		// null when no event is stored. Otherwise this is the type of the last event in
		// getAllEvents order.
		return events.isEmpty() ? null : events.get(events.size() - 1).eventtype;
	}

	@Test
	public void riskRulesFromTheServerThenBackupRules() throws Exception {
		Told told = new Told();
		api.setBlockingConnectionResponseListener(told);
		// The first download goes to DSBServerStub, and await waits for the rules to be stored.
		ConnectionController.getInstance(app).downloadConnectionBlockingRulesTask();
		assertTrue(TestSupport.await(() -> ConnectionController.getInstance(app).getBlockinConnectionRules() != null));
		assertTrue(api.isSecureByRiskRules());
		assertNull(told.risk);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		// Turning on unknown sources fails the rules. The listener gets that single factor, and a
		// MOBILE_BLOCK_RULES_EVENT is stored and reported with eventtype 22 in its body.
		assertFalse(api.isSecureByRiskRules());
		assertEquals("{unknownSourcesEnable=true}", told.risk.toString());
		assertEquals(EventType.MOBILE_BLOCK_RULES_EVENT.getValue(), lastEventType());
		assertTrue(DSBServerStub.shared().requests("/dsbserver/v3/event_report.htm").get(0).body.startsWith("eventtype=22\r\n"));
		// The server down at the next download: the rules in force stay.
		DSBServerStub.shared().stop();
		// With tasks run inline, the failed download leaves the earlier rules in place, so unknown
		// sources still fail.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ConnectionController.getInstance(app).downloadConnectionBlockingRulesTask();
		ShadowLooper.idleMainLooper();
		assertFalse(api.isSecureByRiskRules());
		// Calling shared again brings the server back for the steps that follow.
		DSBServerStub.shared();

		// Under these backup rules, unknown sources alone still pass. Once face_down is true the
		// check fails, and the listener map names both factors.
		api.setBackupRiskRules(new ArrayList<>(Arrays.asList(FactorType.APP_INTEGRITY)),
				new ArrayList<>(Arrays.asList(FactorType.FACE_DOWN, FactorType.ENABLE_UNKNOWN_SOURCES)));
		DeviceDynamicPropertiesController.getInstance(app).downloadCloudProperties(); // unsigned: the SDK turns to backup rules
		assertTrue(api.isSecureByRiskRules());
		app.getSharedPreferences("dsb_preferences", 0).edit().putBoolean("face_down", true).commit();
		assertFalse(api.isSecureByRiskRules());
		assertEquals(Map.of("isDeviceFaceDown", true, "unknownSourcesEnable", true), told.risk);
	}

	@Test
	public void pinnedChainConnects() throws Exception {
		// No pins stored, and the server's are unsigned: no pinned connection, and no unpinned one in its place.
		assertFalse(api.isSecureCertificate(tlsUrl()));
		assertThrows(CertificateException.class, () -> api.DSBHttpsURLConnection(tlsUrl()));
		assertThrows(CertificateException.class, () -> api.DSBHttpClient(tlsUrl()));
		// Pinning the root alone is enough: the check passes on the chain the server sends.
		pins(rootPin);
		assertTrue(api.isSecureCertificate(tlsUrl()));
		HttpsURLConnection post = api.DSBHttpsURLConnection(tlsUrl());
		post.setRequestMethod("POST");
		assertEquals(200, post.getResponseCode());
		assertEquals("POST", method);
		// Creating DSBHttpClient makes exactly one request, seen as gets rising by one.
		int before = gets;
		assertNotNull(api.DSBHttpClient(tlsUrl()));
		assertEquals(before + 1, gets);
	}

	@Test
	public void wrongPinFailsAndAsksTheServerForPins() throws Exception {
		// Twenty zero bytes written as 40 hex characters, a pin that matches neither key here.
		pins("00".repeat(20));
		Told told = new Told();
		api.setBlockingConnectionResponseListener(told);
		assertFalse(api.isSecureCertificate(tlsUrl()));
		// One failed check tells the listener once and stores a CERTIFICATE_PINNING_EVENT. It also
		// posts the chain's pins, the root's among them, to updateCertificates, while the stored
		// pin list stays unchanged.
		assertEquals(1, told.certificateFails);
		assertEquals(EventType.CERTIFICATE_PINNING_EVENT.getValue(), lastEventType());
		List<DSBServerStub.Request> asked = DSBServerStub.shared().requests("/dsbserver/rest/v3/mob/updateCertificates");
		assertEquals(1, asked.size());
		assertTrue(asked.get(0).body.contains(rootPin));
		assertEquals(Arrays.asList("00".repeat(20)), ConnectionController.getInstance(app).getCertificatePins());
	}

	@Test
	public void secureConnectionUpAndDown() throws Exception {
		pins(rootPin);
		String plain = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		assertTrue(api.isSecureConnection(plain));
		HttpURLConnection post = api.DSBHttpURLConnection(plain);
		post.setRequestMethod("POST");
		assertEquals(200, post.getResponseCode());
		assertEquals("POST", method);
		assertTrue(api.isSecureConnection(tlsUrl()));
		// Backup rules hold APP_INTEGRITY alone. With unknown-app blocking enabled the plain URL
		// is refused, and disabling the blocking lets it through again.
		api.setBackupRiskRules(new ArrayList<>(Arrays.asList(FactorType.APP_INTEGRITY)), new ArrayList<FactorType>());
		DeviceDynamicPropertiesController.getInstance(app).downloadCloudProperties(); // unsigned: the SDK turns to backup rules
		api.enableUnknownAppBlockingConnection(true);
		assertFalse(api.isSecureConnection(plain));
		api.enableUnknownAppBlockingConnection(false);
		assertTrue(api.isSecureConnection(plain));
		// With both servers stopped, neither URL counts as secure, so isSecureConnection needs a
		// server that answers.
		tearDown();
		assertFalse(api.isSecureConnection(plain));
		assertFalse(api.isSecureConnection(tlsUrl()));
	}
}
