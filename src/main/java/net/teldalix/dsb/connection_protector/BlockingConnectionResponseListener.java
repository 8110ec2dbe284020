/*
 * Callbacks reporting a certificate failure or a risk-based connection block.
 */
package net.teldalix.dsb.connection_protector;

import java.util.Map;

public interface BlockingConnectionResponseListener {
	void onCertificateFailingResponse();
	void onRiskBlockingConnectionResponse(Map<String,Boolean> responseMap);
}
