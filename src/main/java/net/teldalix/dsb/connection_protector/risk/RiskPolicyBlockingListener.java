/*
 * Callback with one method that receives a message about a blocked connection.
 */
package net.teldalix.dsb.connection_protector.risk;

public interface RiskPolicyBlockingListener {
	public void onRiskBlockingConnection(String message);
}
