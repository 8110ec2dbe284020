/*
 * Trust manager that accepts a server chain only if the platform trust managers built from the
 * given key store accept it and at least one certificate in the cleaned chain has a public-key
 * SHA-1 digest equal to a configured pin. The pin check is skipped once a nonzero enforcement
 * deadline has passed. On a pin failure the Base64 chain is saved to shared preferences and the
 * listener gets each certificate's hex pin before the exception is thrown. Leaf certificates that
 * pass both checks are cached, so later checks of the same leaf return at once until clearCache is
 * called.
 */
package net.teldalix.dsb.connection_protector.pinning;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.net.URL;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.json.JSONArray;

public class PinningTrustManager implements X509TrustManager {

	private final TrustManager[] systemTrustManagers;
	private final SystemKeyStore systemKeyStore;
	
	/**
	 * Zero means there is no deadline, so pins are enforced on every check.
	 */
	private final long enforceUntilTimestampMillis;

	private URL url;

	/**
	 * Stays null when no pins are given, and then no certificate can match.
	 */
	private List<byte[]> pins = null;

	/**
	 * Synchronized because one instance may check chains from several connections at once; it
	 * holds only each accepted chain's first certificate.
	 */
	private final Set<X509Certificate> cache = Collections
			.synchronizedSet(new HashSet<X509Certificate>());

	private CertficatePinningFailListener failPinListener;
	private HttpMode mode;
	/**
	 * This instance is passed as the logging tag.
	 */
	private Object TAG = this;
	private Context myContext;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	public void setFailPinListener(
			CertficatePinningFailListener certficatePinningListener) {
		failPinListener = certficatePinningListener;
	}

	public PinningTrustManager(Context myContext, SystemKeyStore systemKeyStore,HttpMode mode, URL url,ArrayList<String> pins, long enforceUntilTimestampMillis) {
		this.myContext = myContext;
		preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		editor = preferences.edit();
		this.systemTrustManagers = initializeSystemTrustManagers(systemKeyStore);
		this.systemKeyStore = systemKeyStore;
		this.enforceUntilTimestampMillis = enforceUntilTimestampMillis;
		this.url = url;
		this.mode = mode;

		// pins arrive as hex strings
		if (pins != null && pins.size() > 0) {
			this.pins = new LinkedList<byte[]>();

			for (String pin : pins) {
				byte[] byteArray = hexStringToByteArray(pin);
				this.pins.add(byteArray);
			}
		}
	}

	/**
	 * Both checked exceptions become AssertionError, so a factory failure surfaces as an Error
	 * from the constructor.
	 */
	private TrustManager[] initializeSystemTrustManagers(
			SystemKeyStore systemKeyStore) {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init(systemKeyStore.trustStore);

			return tmf.getTrustManagers();
		} catch (NoSuchAlgorithmException nsae) {
			throw new AssertionError(nsae);
		} catch (KeyStoreException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Logs the issuer and the computed pin for every certificate checked while pins exist. A null
	 * digest, for example when parsing failed, counts as no match.
	 */
	private boolean isValidPin(X509Certificate certificate) {
		byte[] calculatedPin = calculateCertificatePIN(certificate);
		if (pins != null && pins.size() > 0 && calculatedPin != null) {

			String issuer = certificate.getIssuerDN().getName();
			ESLog.sdk(myContext).log(
					TAG,
					"DSB",
					DSBLogConf.connection_protector,
					DSBLogConf.getMethodName(2),
					"Root CA:" + issuer + ",Pin:"
							+ convertToHex(calculatedPin), true);
			// any matching pin is enough
			for (byte[] pin : pins) {

				if (Arrays.equals(pin, calculatedPin)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The certificate's encoded key is a SubjectPublicKeyInfo structure; parsePublicKey takes out
	 * the inner key, and only that inner encoding is hashed, without the algorithm identifier. Any
	 * failure is printed and gives null.
	 */
	private byte[] calculateCertificatePIN(X509Certificate certificate) {

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			byte[] publicKeyEncoded = certificate.getPublicKey().getEncoded();

			ASN1Sequence asn1Seq = ASN1Sequence.getInstance(publicKeyEncoded);
			SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance(asn1Seq);
			byte[] publicKeyInfoEncoded = pki.parsePublicKey().getEncoded();

			byte[] publicKeyDigested = digest.digest(publicKeyInfoEncoded);
			return publicKeyDigested;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Every factory trust manager must accept the chain; the first one to throw stops the check.
	 */
	private void checkSystemTrust(X509Certificate[] chain, String authType)
			throws CertificateException {
		for (TrustManager tm : systemTrustManagers) {
			((X509TrustManager) tm).checkServerTrusted(chain, authType);
		}
	}

	private void checkPinTrust(X509Certificate[] chain)
			throws CertificateException {

		// Example: with a deadline of 1000 and a current time of 1001, pin checking is skipped,
		// and only the system check that ran first applies.
		if (enforceUntilTimestampMillis != 0
				&& System.currentTimeMillis() > enforceUntilTimestampMillis) {
			ESLog.sdk(myContext).log(
					TAG,
					"DSB",
					DSBLogConf.connection_protector,
					DSBLogConf.getMethodName(2),
					"Certificate pins are stale, falling back to system trust",
					true);
			return;
		}

		// Cleaning comes first, so the saved certificates, the pins that are tried and the
		// reported pins all come from the cleaned chain.
		chain = CertificateChainCleaner.getCleanChain(chain, systemKeyStore);
		ArrayList<String> certs = new ArrayList<String>();
		for (X509Certificate x509certificate : chain) {
			byte[] bytesCert = x509certificate.getEncoded();
			String encodedCert = Base64.encodeToString(bytesCert, Base64.DEFAULT);
			certs.add(encodedCert);
		}

		for (X509Certificate cert : chain) {
			if (isValidPin(cert)) {
                ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),"Success Root Certificate Pinning Validation", true);
				return;
			}
		}
		
		// Committed synchronously before the listener runs, so the listener can already read
		// current_failed_certificates.
		JSONArray jsArrayCerts=new JSONArray(certs);
		editor.putString("current_failed_certificates", jsArrayCerts.toString());
		editor.commit();

		if (failPinListener != null) {
			// This list can be shorter than the chain when a digest can't be computed.
			ArrayList<String> pins = new ArrayList<String>();
			for (X509Certificate x509Certificate : chain) {
				byte[] calculatedPin = calculateCertificatePIN(x509Certificate);
				if (calculatedPin != null) {
					String strPin = convertToHex(calculatedPin);
					pins.add(strPin);
				}
			}
			failPinListener.onInvalidCertificatePinning(mode, url, pins);
		}

        ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                DSBLogConf.getMethodName(2),"Fail Certificate Pinning Validation:No valid pins found in chain!", true);
		throw new CertificateException("No valid pins found in chain!");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		throw new CertificateException("Client certificates not supported!");
	}

	/**
	 * Expects a non-empty chain, because chain[0] is read before any check. The system check runs
	 * before the pin check, and the leaf is cached only after both have passed.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {

		if (cache.contains(chain[0])) {
			return;
		}
		checkSystemTrust(chain, authType);
		checkPinTrust(chain);
		cache.add(chain[0]);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	/**
	 * Reads two characters per byte, high nibble first.
	 */
	private byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Writes two lowercase hex digits per byte. The mask clears sign extension: (byte)0xf0 widens
	 * to 0xfffffff0, and >>> 4 & 0x0F gives 0xf, so the output is "f0".
	 */
	private static String convertToHex(byte[] data) {
		StringBuffer buf = new StringBuffer(64);
		for (int i = 0; i < data.length; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	/**
	 * After clearing, previously accepted leaves go through both checks again.
	 */
	public void clearCache() {

		cache.clear();
	}

}
