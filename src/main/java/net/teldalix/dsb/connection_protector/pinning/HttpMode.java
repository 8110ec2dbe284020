/*
 * The connection mode PinningTrustManager passes to its fail listener.
 */
package net.teldalix.dsb.connection_protector.pinning;

public enum HttpMode {
	HTTPS_URLCONNECTION, HTTPCLIENT
}
