/*
 * Both directions rebuild the key on each call from a new DeviceProfile and share no state but the
 * context, so text encrypted here decrypts only while the device's fingerprint key stays the same.
 */
package net.teldalix.dsb.application;

import android.content.Context;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher of the SDK's stored values (secured SMS, SIM history, secure preferences): the key is
 * the device's fingerprint key, the cipher text is hex.
 */
public class EncryptHelper {
	private Context myContext;

	public EncryptHelper(Context context) {
		myContext = context;
	}

	public String encryptAESData(String mensaje)

	{
		DeviceProfile dp = new DeviceProfile(myContext);
		String finger = dp.getDeviceFingerprintKey();

		// Each pair of hex characters becomes one key byte, so AES needs a fingerprint key of 32,
		// 48 or 64 characters; an odd last character is ignored.
		byte[] saltBytes = new byte[finger.length() / 2];
		for (int saltBytesIterator = 0; saltBytesIterator < saltBytes.length; saltBytesIterator++) {
			int index = saltBytesIterator * 2;
			int value = Integer.parseInt(finger.substring(index, index + 2), 16);
			saltBytes[saltBytesIterator] = (byte) value;
		}
		try {
			Cipher CIPHER = Cipher.getInstance("AES");
			CIPHER.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(saltBytes, "AES"));
			byte[] encrypted = CIPHER.doFinal(mensaje.getBytes("UTF-8"));

			// More readable output:
			StringBuilder eb = new StringBuilder(encrypted.length << 1);
			// Each byte becomes two lower-case hex digits: 0x0a gives "0a", -5 (0xfb) gives "fb".
			for (byte b : encrypted) {
				if ((b & 0xff) < 0x10)
					// Prepend zero:
					eb.append('0');
				eb.append(Long.toString(b & 0xff, 16));
			}
			return eb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String decryptAESData(String mensaje) {
		DeviceProfile dp = new DeviceProfile(myContext);
		String finger = dp.getDeviceFingerprintKey();
		String decrypMensaje = null;
		try {
			SecretKeySpec sksSpec = new SecretKeySpec(toBytes(finger), "AES");
			Cipher CIPHER = Cipher.getInstance("AES");
			CIPHER.init(Cipher.DECRYPT_MODE, sksSpec);
			byte[] decrypted = CIPHER.doFinal(toBytes(mensaje));
			decrypMensaje = new String(decrypted);
		} catch (Exception ex) {
			// Unlike encryption, a failure here is only printed and the method returns null.
			ex.printStackTrace();
		}
		return decrypMensaje;
	}

	/**
	 * Inverse of the hex output of encryptAESData: "0afb" gives the bytes 0x0a and 0xfb.
	 */
	private byte[] toBytes(String s) {
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			bytes[i] = (byte) v;
		}
		return bytes;
	}
}
