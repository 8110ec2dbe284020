package net.teldalix.dsb.connection_protector.pinning;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpClient socket factory for the "https" scheme whose TLS trusts a server only through a
 * PinningTrustManager, then checks the host name as HttpClient's own SSL socket factory does.
 * It implements the legacy LayeredSocketFactory rather than extending SSLSocketFactory: Android's
 * framework carries its own copy of that class (and of these interfaces) which shadows
 * HttpClient's; the interfaces match in both copies, the class does not.
 */
public class PinningSSLSocketFactory implements LayeredSocketFactory {

	private final PinningTrustManager trustManager;
	private final SSLSocketFactory sslSocketFactory;
	private final BrowserCompatHostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();

	public PinningSSLSocketFactory(Context context, HttpMode mode, URL url, ArrayList<String> pins,
			long enforceUntilTimestampMillis) throws GeneralSecurityException, IOException {
		trustManager = new PinningTrustManager(context, SystemKeyStore.getInstance(context), mode,
				url, pins, enforceUntilTimestampMillis);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new TrustManager[] { trustManager }, null);
		sslSocketFactory = sslContext.getSocketFactory();
	}

	public void setFailListener(CertficatePinningFailListener failListener) {
		trustManager.setFailPinListener(failListener);
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslSocketFactory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
			int localPort, HttpParams params) throws IOException {
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
		if (localAddress != null || localPort > 0) {
			sslSocket.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		sslSocket.connect(new InetSocketAddress(host, port),
				HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return handshake(sslSocket, host);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return handshake((SSLSocket) sslSocketFactory.createSocket(socket, host, port, autoClose), host);
	}

	/**
	 * An explicit handshake lets a trust failure surface as the SSLException itself, which
	 * HttpClient does not retry, so a failing chain reaches the trust manager only once.
	 */
	private SSLSocket handshake(SSLSocket sslSocket, String host) throws IOException {
		sslSocket.startHandshake();
		hostnameVerifier.verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public boolean isSecure(Socket sock) {
		return sock instanceof SSLSocket;
	}
}
