package net.teldalix.dsb.connection_protector.pinning;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Singleton holding the system's trusted root certificates: the AndroidCAStore on a device, or,
 * where that store does not exist (a plain JVM), the platform's default trust store named by the
 * javax.net.ssl.trustStore properties, else the JDK's cacerts.
 */
public class SystemKeyStore {

	private static SystemKeyStore INSTANCE = null;

	public final KeyStore trustStore;

	private SystemKeyStore() throws GeneralSecurityException, IOException {
		KeyStore store;
		try {
			store = KeyStore.getInstance("AndroidCAStore");
			store.load(null, null);
		} catch (KeyStoreException noAndroidStore) {
			store = getPlatformTrustStore();
		}
		this.trustStore = store;
	}

	private static KeyStore getPlatformTrustStore() throws GeneralSecurityException, IOException {
		String path = System.getProperty("javax.net.ssl.trustStore");
		if (path == null) {
			path = System.getProperty("java.home") + File.separator + "lib" + File.separator
					+ "security" + File.separator + "cacerts";
		}
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		KeyStore store = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType",
				KeyStore.getDefaultType()));
		InputStream in = new FileInputStream(path);
		try {
			store.load(in, password == null ? null : password.toCharArray());
		} finally {
			in.close();
		}
		return store;
	}

	public static synchronized SystemKeyStore getInstance(Context context)
			throws GeneralSecurityException, IOException {
		if (INSTANCE == null) {
			INSTANCE = new SystemKeyStore();
		}
		return INSTANCE;
	}
}
