/*
 * Callback that PinningTrustManager calls when pinning fails, with the mode, the URL and the
 * chain's hex pins.
 */
package net.teldalix.dsb.connection_protector.pinning;

import java.net.URL;
import java.util.ArrayList;

public interface CertficatePinningFailListener {
	public void onInvalidCertificatePinning(HttpMode mode, URL url,ArrayList<String> pins);
}
