/*
 * Guards outbound connections with device risk rules, checked through the ConnectionController
 * singleton, and with certificate pinning built from pins that ConnectionController supplies. Each
 * public connection method parses the URL and calls one of three generate methods. These run the
 * risk check, fetch pins, build the connection or client, send one test request, and leave the
 * result in an instance field that the public method returns. When pinning fails, pinFailListener
 * asks for updated pins, rebuilds the connection or client into that same field and sets the
 * succes_pin_update preference, which the generate methods read to decide whether to report the
 * failure. Blocks and pinning failures go to EventSenderController and the optional
 * BlockingConnectionResponseListener; the isSecure methods reduce all of this to a boolean.
 */
package net.teldalix.dsb.connection_protector;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.teldalix.dsb.connection_protector.pinning.CertficatePinningFailListener;
import net.teldalix.dsb.connection_protector.pinning.HttpMode;
import net.teldalix.dsb.connection_protector.pinning.PinningSSLSocketFactory;
import net.teldalix.dsb.connection_protector.pinning.PinningTrustManager;
import net.teldalix.dsb.connection_protector.pinning.SystemKeyStore;
import net.teldalix.dsb.connection_protector.risk.Factor;
import net.teldalix.dsb.connection_protector.risk.FactorType;
import net.teldalix.dsb.connection_protector.risk.Rule;
import net.teldalix.dsb.licensing.events.EventSenderController;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 *DSB ConnectionProtectorAPI supports safe mechanisms for establishing connections in your application:
 *<p>Risk rules blocking</p>
 *<p>Unknown App Integrity</p>
 *<p>Certificate Pinning</p>
 *
 */
public class ConnectionProtectorAPI {
	/**
	 * Used to open the preference store and passed to every ConnectionController,
	 * EventSenderController, ESLog and SystemKeyStore lookup.
	 */
	private Context myContext;
	/**
	 * Result slot for the HTTPS methods. generateDSBHttpsURLConnectionProtocol nulls and fills it,
	 * and pinFailListener can overwrite it while the test request runs, so the public method
	 * returns whichever value was written last.
	 */
	private HttpsURLConnection dsbHttpsURLConnection;
	/**
	 * Result slot for the plain HTTP methods, nulled and filled by
	 * generateDSBHttpURLConnectionProtocol and read right after by the public methods.
	 */
	private HttpURLConnection dsbHttpURLConnection;
	/**
	 * Optional; every notification is guarded by a null check, so without a listener blocks and
	 * failures are only sent as events and logged.
	 */
	private BlockingConnectionResponseListener connectionListener;
	/**
	 * The "dsb_preferences" store. Besides unknown_app_integrity it carries succes_pin_update, the
	 * flag that links pinFailListener to the catch blocks of the generate methods.
	 */
	private SharedPreferences preferences;
	/**
	 * One editor is kept for the instance's lifetime; every write is followed by commit(), which
	 * writes synchronously, so a read right after sees the new value.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * The instance itself is the tag passed to every ESLog call.
	 */
	private Object TAG=this;
	/**
	 * Result slot for the deprecated Apache HttpClient path, filled by
	 * generateDSBHttpClientProtocol or replaced by pinFailListener in HTTPCLIENT mode.
	 */
	@Deprecated
	private HttpClient dsbHttpClient;

	/**
	 * Opens the preference store and its editor once; the context must be non-null because
	 * getSharedPreferences is called on it here.
	 */
	public ConnectionProtectorAPI(Context context) {
		super();
		this.myContext = context;
		this.preferences=myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		this.editor=preferences.edit();
	
		
	}
	/**
	 *Set the backup risk rules
	 * @param strictRule Factor types combined in an OR rule
	 * @param jointRule Factor types combined in an AND rule
	 */
	public void setBackupRiskRules(ArrayList<FactorType> strictRule,ArrayList<FactorType> jointRule){
		Rule backupRuleOr;
		Rule backupRuleAnd;
		backupRuleOr=new Rule();
		backupRuleOr.operation="OR";
		ArrayList<Factor> orfactors=new ArrayList<Factor>();
		// Each factor gets the type code from geTypeValue and the value true; an empty input list
		// still yields a rule, just with no factors.
		for (FactorType factorType : strictRule) {
			Factor f=new Factor();
			f.type=factorType.geTypeValue();
			f.value=true;
			orfactors.add(f);
		}
		backupRuleOr.factors=orfactors;
		backupRuleAnd=new Rule();
		backupRuleAnd.operation="AND";
		ArrayList<Factor> andfactors=new ArrayList<Factor>();
		for (FactorType factorType : jointRule) {
			Factor f=new Factor();
			f.type=factorType.geTypeValue();
			f.value=true;
			andfactors.add(f);
		}
		backupRuleAnd.factors=andfactors;
		
		// Example: strictRule [A, B] and jointRule [C] give the list [AND(C), OR(A, B)].
		ArrayList<Rule> rules=new ArrayList<Rule>();
		// The AND rule goes first, as in the server's rules: blockConnection stops after the first OR rule.
		if(backupRuleAnd!=null){
			rules.add(backupRuleAnd);
		}
		if(backupRuleOr!=null){
			rules.add(backupRuleOr);
		}
		// Replaces rather than merges the backup rules on the controller, so the latest call's
		// rules are the ones kept.
		ConnectionController.getInstance(myContext).backupRules=rules;
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Setup Backup Rules", true);
	
	}

	/**
	 * Sets a BlockingConnectionResponseListener notified when a connection is blocked by risk rules or the certificate pinning fails
	 * @param connectionListener A BlockingConnectionResponseListener object
	 *
	 */
	public void setBlockingConnectionResponseListener(BlockingConnectionResponseListener connectionListener) {
		this.connectionListener = connectionListener;
	}

	/**
	 * Enable or disable the unknown app integrity feature
	 * @param enable a boolean value stored as the unknown_app_integrity preference
	 */
	public void enableUnknownAppBlockingConnection(boolean enable) {
		// This class only writes the flag; nothing here reads it back.
		this.editor.putBoolean("unknown_app_integrity", enable);
		this.editor.commit();

	}

	/**
	 *  Check the risk rules and the live connection in same time
	 * @param url a String value the destination target
	 * @return A boolean for the connection of sites. true: system and the destination are secure. false: for Risk Factor or no connection.
	 */

	public boolean isSecureConnection(String url) {
		boolean isSecure = false;
		// Clearing the flag first keeps a pin update from an earlier call from hiding a pinning
		// failure in this one.
		this.editor.putBoolean("succes_pin_update", false);
		this.editor.commit();
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Checking isSecure URL:"+url, true);
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Risk rule blocking:"+isSecure, true);
		// The risk check runs here and again inside the single-argument DSBHttpsURLConnection and
		// DSBHttpURLConnection, since both pass checkDeviceRisk as true.
		boolean riskBlocker = ConnectionController.getInstance(myContext).blockConnection();
		if(riskBlocker){
			// The event is sent before the listener is told, and the method returns false without
			// any network call.
			EventSenderController.getInstance(myContext).sendRulesBlockingConnectionEvent(ConnectionController.getInstance(myContext).getRiskResponse());
    		if(connectionListener!=null){
        		connectionListener.onRiskBlockingConnectionResponse(ConnectionController.getInstance(myContext).getRiskResponse());
        	}
    		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection is insecure by Risk rules:"+ConnectionController.getInstance(myContext).getRiskResponse(), true);
			return false;
		}
		else{

			// The prefix test is exact and case-sensitive: an upper-case scheme or any other
			// scheme matches neither branch, and the method returns false without connecting.
			if(url.startsWith("https://")){
				try {
					HttpsURLConnection test=this.DSBHttpsURLConnection(url);
					// When the test request inside the generate method succeeded, the returned
					// connection is unused, so this call sends another request. A response code of
					// -1 means the reply was not valid HTTP; any real code, including 404 or 500,
					// counts as reachable.
					if(test!=null&&test.getResponseCode()!=-1){
						isSecure=true;
						test.disconnect();
						ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "The Connection by HTTPS is secure:"+url, true);
					}
				} catch (Exception e) {
					isSecure=false;
					ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection error:"+e.getMessage(), true);
					e.printStackTrace();
	      		
				}

			}
			else if(url.startsWith("http://")){
				try {
					// This path has no pinning; only the risk check and reachability decide the
					// result.
					HttpURLConnection testHttp=this.DSBHttpURLConnection(url);
					if(testHttp!=null&&testHttp.getResponseCode()!=-1){
						isSecure=true;
						testHttp.disconnect();
						ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "The Connection by HTTP is secure:"+url, true);
					}
				} catch (Exception e) {
					isSecure=false;
					e.printStackTrace();
				}
			}

		}
		return isSecure;

	}
	/**
	 * Check just the server certificate
	 * @param url a String value the destination target
	 * @return A boolean for the connection of sites. true: the destination site is secure. false: plain http, invalid certificate or no connection.
	 */

	public boolean isSecureCertificate(String url) {
		boolean isSecure = false;
		this.editor.putBoolean("succes_pin_update", false);
		this.editor.commit();
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Checking isSecure URL:"+url, true);
			if(url.startsWith("https://")){
				try {
					// Pinning is on and the risk check off, so device risk never affects this
					// result; update and failure reporting work as in isSecureConnection.
					HttpsURLConnection test=this.DSBHttpsURLConnection(url,true,false);
					if(test!=null&&test.getResponseCode()!=-1){
						isSecure=true;
						test.disconnect();
						ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "The Connection by HTTPS is secure:"+url, true);
					}
				} catch (Exception e) {
					isSecure=false;
					ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection error:"+e.getMessage(), true);
					e.printStackTrace();
	      		
				}

			}
			else if(url.startsWith("http://")){
				// Plain http gives false without any network call, since there is no certificate
				// to check.
				isSecure=false;
			}
		return isSecure;

	}

	/**
	 * Check only the risk rules of the device security
	 * @return A boolean for the security of the device. true: the device is secure. false: the device matches a risk rule
	 */
	public boolean isSecureByRiskRules() {
		// No network call is made; a block still sends the event and notifies the listener before
		// the inverted result is returned.
		boolean riskBlocker = ConnectionController.getInstance(myContext).blockConnection();
		if(riskBlocker){
			EventSenderController.getInstance(myContext).sendRulesBlockingConnectionEvent(ConnectionController.getInstance(myContext).getRiskResponse());
			if(connectionListener!=null){
				connectionListener.onRiskBlockingConnectionResponse(ConnectionController.getInstance(myContext).getRiskResponse());	
			}
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "The device is insecure by  the next Risk rules:"+ConnectionController.getInstance(myContext).getRiskResponse(), true);
		}
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "The device is isSecureByRiskRules:"+riskBlocker, true);
	return !riskBlocker;


	}

	
	/***
	 * Connect to the destination server with the certificate pinning feature and risk blockers check
	 * @param url The destination URL
	 * @return The DSB secured HTTPClient
	 * @throws CertificateException
	 * @throws MalformedURLException
	 */
	@Deprecated
	public HttpClient DSBHttpClient(String url) throws CertificateException, MalformedURLException{
		// new URL throws MalformedURLException before generateDSBHttpClientProtocol runs, so a bad
		// string leaves dsbHttpClient as the last call left it.
		URL u=new URL(url);
		this.generateDSBHttpClientProtocol(u,true,true);
		
		// The client is returned even when its test request failed; that failure reaches callers
		// only through the listener and the event.
		return this.dsbHttpClient;

	}
	/***
	 * Connect to the destination server
	 * @param url The destination URL
	 * @param checkCertificatePinning True to enable the certificate pinning check
	 * @param checkDeviceRisk True to enable the risk blocking check
	 * @return The DSB secured HTTPClient
	 * @throws CertificateException
	 * @throws MalformedURLException
	 */
	@Deprecated
	public HttpClient DSBHttpClient(String url,boolean checkCertificatePinning,boolean checkDeviceRisk) throws CertificateException, MalformedURLException{
		URL u=new URL(url);
		// Same as the overload above, with both checks chosen by the caller; with pinning off a
		// plain DefaultHttpClient comes back.
		this.generateDSBHttpClientProtocol(u,checkCertificatePinning,checkDeviceRisk);
		return this.dsbHttpClient;

	}

	/***
	 * Connect to the destination server with the certificate pinning feature and risk blockers check
	 * @param url The destination URL
	 * @return The safe connection url instance 
	 * @throws CertificateException
	 * @throws IOException
	 */
	public HttpsURLConnection DSBHttpsURLConnection(String url) throws IOException, CertificateException{
		URL u=new URL(url);
		this.generateDSBHttpsURLConnectionProtocol(u,true,true);
		// After a pinning failure absorbed by the generate method's catch, a connection is still
		// returned: the used one, or the replacement that pinFailListener built with updated pins.
		return this.dsbHttpsURLConnection;

	}
	/***
	 * Connect to the destination server 
	 * @param url The destination URL
	 * @param checkCertificatePinning True to enable the certificate pinning check
	 * @param checkDeviceRisk True to enable the risk blocking check
	 * @return The DSB safe connection instance 
	 * @throws CertificateException
	 * @throws IOException
	 */
	public HttpsURLConnection DSBHttpsURLConnection(String url,boolean checkCertificatePinning,boolean checkDeviceRisk) throws IOException, CertificateException{
		URL u=new URL(url);
		// With pinning off the URL must still use https, because the generate method casts the
		// opened connection to HttpsURLConnection.
		this.generateDSBHttpsURLConnectionProtocol(u,checkCertificatePinning,checkDeviceRisk);
		return this.dsbHttpsURLConnection;

	}

	/***
	 * Connect to the destination server with the risk control without HTTPS. 
	 * @param url The destination URL
	 * @return The DSB http safe connection instance
	 * @throws CertificateException
	 * @throws IOException
	 */
	public HttpURLConnection DSBHttpURLConnection(String url) throws IOException, CertificateException{
		URL u=new URL(url);
		// Risk check on; no pinning exists on this path because plain HTTP carries no certificate.
		this.generateDSBHttpURLConnectionProtocol(u,true);
		return this.dsbHttpURLConnection;

	}
	/***
	 * Connect to the destination server 
	 * @param url The destination URL
	 * @param checkDeviceRisk true to enable the risk blocker for the http connection
	 * @return The DSB secured HttpURLConnection instance 
	 * @throws CertificateException
	 * @throws IOException
	 */
	public HttpURLConnection DSBHttpURLConnection(String url,boolean checkDeviceRisk) throws IOException, CertificateException{
		URL u=new URL(url);
		// A https URL is rejected with IllegalArgumentException once the risk check has passed.
		this.generateDSBHttpURLConnectionProtocol(u,checkDeviceRisk);
		return this.dsbHttpURLConnection;

	}
	/**
	 * Registered on the first-attempt trust manager or socket factory and called with the mode,
	 * the URL and the pins that failed. It fetches updated pins for the URL and, when the list is
	 * non-empty, rebuilds the pinned connection or client in the result field for that mode. It
	 * then sets succes_pin_update so the calling generate method skips its failure callback.
	 */
	private CertficatePinningFailListener pinFailListener=new CertficatePinningFailListener() {
		
		@Override
		public void onInvalidCertificatePinning(HttpMode mode, URL url,
				ArrayList<String> pins) {
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "First Invalid Certificate Attempt pins:"+pins.toString(),true);
			// A null result and an empty list both end in a log line only: the result field and
			// the flag stay unchanged, so the caller's catch block still reports the failure.
			ArrayList<String> updatedPins=ConnectionController.getInstance(myContext).updateRootCertificateService(pins, url);
        	
        	if(updatedPins!=null){
        		if(updatedPins.size()==0){
        			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection fail: Second Invalid Certificate Attempt: no server update pins",true);
	        	}
	        	else{
	        		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "pins update request result:"+updatedPins.toString(),true);
	        	// Modes other than HTTPS_URLCONNECTION and HTTPCLIENT rebuild nothing and leave
	        	// the flag false.
	        	if(mode.equals(HttpMode.HTTPS_URLCONNECTION)){
	        		
	        		
	        		SSLContext sslContext = null;
	    			TrustManager[] tm=new TrustManager[1];
	    			try {
						// Unlike the first attempt, no fail listener is set on this replacement
						// trust manager.
						tm[0]=new PinningTrustManager(myContext,SystemKeyStore.getInstance(myContext), mode, url, updatedPins, 0);
						sslContext = SSLContext.getInstance("TLS");
		    			sslContext.init(null, tm, null);
		    			// The replacement is only opened, not connected; its first request is the
		    			// one the caller makes.
		    			HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
		    	        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
		    	        dsbHttpsURLConnection=urlConnection;
		    	        // The flag is set only after the replacement is stored, so a true flag
		    	        // always comes with a rebuilt connection.
		    	        editor.putBoolean("succes_pin_update", true);
		    	        editor.commit();
		    	        ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Success second attempt HttpsUrlconnection", true);
					} catch (Exception e) {
						ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection fail: Second Invalid Certificate Attempt:"+updatedPins.toString(),true);
						// Failure to build the replacement is rethrown unchecked as
						// AssertionError, keeping the cause.
						throw new AssertionError(e);
					}
		    		
	        		}
        		else if(mode.equals(HttpMode.HTTPCLIENT)){
	        			// Same registry layout as generateDSBHttpClientProtocol: plain sockets on
	        			// port 80, the pinning factory with the updated pins on 443.
	        			PinningSSLSocketFactory psf;
	        			SchemeRegistry schemeRegistry;
	        			schemeRegistry = new SchemeRegistry();
	    	    		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        			try {
	    	    			psf = new PinningSSLSocketFactory(myContext,mode, url, updatedPins, 0); 
	    	    			schemeRegistry.register(new Scheme("https", psf, 443));
	    	    		} catch (Exception e) {
	    	    			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection fail: Second Invalid Certificate Attempt:"+updatedPins.toString(),true);
	    	    			throw new AssertionError(e);
	    	    			
	    	    	    }
	        			
	        			// A new client with its own thread-safe connection manager replaces
	        			// dsbHttpClient, so the caller gets this one rather than the client whose
	        			// request failed.
	        			HttpParams httpParams = new BasicHttpParams();
	    	    		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
	        			dsbHttpClient = new DefaultHttpClient(connectionManager, httpParams);
	        			 ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Success second attempt DSBHttpClient", true);
	        			 editor.putBoolean("succes_pin_update", true);
	        			 editor.commit();
	        		}
	        	
	        	}
        	}
        	else if(updatedPins==null){
        		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "pins update request null", true);
        	}
				
		}
	};
		private void generateDSBHttpClientProtocol(URL url,boolean checkCertificatePinning,boolean checkDeviceRisk) throws MalformedURLException, CertificateException{
		// Reset so that only a pin update during this call can suppress the failure callback
		// below.
		this.editor.putBoolean("succes_pin_update", false);
	    this.editor.commit();
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "start DSBHttpClientProtocol url:"+url, true);
			// Nulled first, so after a risk block or a missing-pins throw the field holds no
			// client from an earlier call.
			dsbHttpClient=null;
		if(checkDeviceRisk){
				boolean riskBlocker = false;
				// A block surfaces as a CertificateException with a fixed message, after the
				// listener and the event have been told.
				riskBlocker = ConnectionController.getInstance(this.myContext).blockConnection();
				if(riskBlocker){
					if(this.connectionListener!=null){
					this.connectionListener.onRiskBlockingConnectionResponse(ConnectionController.getInstance(myContext).getRiskResponse());
					}
					EventSenderController.getInstance(myContext).sendRulesBlockingConnectionEvent(ConnectionController.getInstance(myContext).getRiskResponse());
					ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection was blocked by Risk rules:"+ConnectionController.getInstance(myContext).getRiskResponse(), true);
					throw new CertificateException("Connection was blocked by Risk Blocker");
				}
			}
		else{
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Risk rules validation disable", true);
		}
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Enable certificate pinning validation:"+checkCertificatePinning, true);
		if(!checkCertificatePinning){
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Start default HttpClient", true);
			// Without pinning the client is a plain DefaultHttpClient and no test request is sent.
			dsbHttpClient = new DefaultHttpClient();
			return;
		}
		
		// Cached pins come first; the server is asked only when the cache returns null. An empty,
		// non-null list passes on as is.
		ArrayList<String> pins=ConnectionController.getInstance(this.myContext).getCertificatePins();
		if(pins==null){
			pins=ConnectionController.getInstance(this.myContext).getCertificatePinsFromServer();
			if(pins==null){
				ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Server error:null", true);
				ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "No certificate pins: connection refused", true);
				throw new CertificateException("No certificate pins for the pinned connection");
			}
		}


    	PinningSSLSocketFactory psf;
    	SchemeRegistry schemeRegistry;
    	
		schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		try {
			// Only this first-attempt factory gets pinFailListener; the factory built inside the
			// listener has none.
			psf = new PinningSSLSocketFactory(this.myContext,HttpMode.HTTPCLIENT, url, pins, 0);
			psf.setFailListener(pinFailListener);
			schemeRegistry.register(new Scheme("https", psf, 443));
		} catch (Exception e) {
			EventSenderController.getInstance(myContext).sendCertificatePinningFailEvent(url);
			if(this.connectionListener!=null){
				this.connectionListener.onCertificateFailingResponse();
			}
			throw new AssertionError(e);
			
	    }
		
		HttpParams httpParams = new BasicHttpParams();
		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		this.dsbHttpClient = new DefaultHttpClient(connectionManager, httpParams);
	    try {
	        // The test GET goes to the full URL. For https the handshake runs the pin check, so a
	        // mismatch surfaces here, possibly after pinFailListener has replaced dsbHttpClient;
	        // for http the port-80 plain scheme is used and no pinning runs.
	        HttpResponse response = dsbHttpClient.execute(new HttpGet(url.toString()));
        if(response!=null){
				int responseCode=response.getStatusLine().getStatusCode();
				// A status other than 200 is only logged; the client is still kept and returned.
				if(responseCode==HttpURLConnection.HTTP_OK){
					ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Success first attempt code:"+responseCode, true);
				}
				else{
					ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "HttpClient server error code:"+responseCode, true);
				}
				// Consuming the body releases the connection back to the manager, so the returned
				// client can reuse it.
				if(response.getEntity()!=null){
					response.getEntity().consumeContent();
				}
        }
       
		} catch (Exception e) {
			EventSenderController.getInstance(myContext).sendCertificatePinningFailEvent(url);
    		// A true flag means pinFailListener installed a client with updated pins during this
    		// request, so the failure is still sent as an event but the listener callback is
    		// skipped.
    		boolean success_update=this.preferences.getBoolean("succes_pin_update", false);
    		if(this.connectionListener!=null&&!success_update){
    				this.connectionListener.onCertificateFailingResponse();
    			}
    		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection error:"+e.getMessage(), true);
    		e.printStackTrace();
    	}
		
		
	}
private void generateDSBHttpsURLConnectionProtocol(URL url,boolean checkCertificatePinning,boolean checkDeviceRisk) throws IOException, CertificateException{
	// Reset so that only a pin update during this call can suppress the failure callback below.
	this.editor.putBoolean("succes_pin_update", false);
    this.editor.commit();
	ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "start DSBHttpsClientProtocol url:"+url, true);
	// Nulled first, so a risk block or a missing-pins throw leaves no connection from an earlier
	// call in the field.
	dsbHttpsURLConnection=null;
	
	
	
	if(checkDeviceRisk){
		boolean riskBlocker = ConnectionController.getInstance(this.myContext).blockConnection();
		if(riskBlocker){
			EventSenderController.getInstance(myContext).sendRulesBlockingConnectionEvent(ConnectionController.getInstance(myContext).getRiskResponse());
			if(this.connectionListener!=null){
				this.connectionListener.onRiskBlockingConnectionResponse(ConnectionController.getInstance(myContext).getRiskResponse());	
			}
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection was blocked by Risk rules:"+ConnectionController.getInstance(myContext).getRiskResponse(), true);
			throw new CertificateException("Connection was blocked by Risk Blocker");
		}
	}
	else{
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Risk rules validation disable", true);
	}
	ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "enable certificate pinning validation:"+checkCertificatePinning, true);
	if(!checkCertificatePinning){
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Start default HttpsURLConnection", true);
		// Without pinning the connection is returned unconnected, with no test request; the cast
		// needs an https URL.
		dsbHttpsURLConnection=(HttpsURLConnection)url.openConnection();
		return;
	}

	// Cached pins first, server second; a null from both refuses the connection with a
	// CertificateException.
	ArrayList<String> pins=ConnectionController.getInstance(this.myContext).getCertificatePins();
	if(pins==null){
		pins=ConnectionController.getInstance(this.myContext).getCertificatePinsFromServer();
		if(pins==null){
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Server error:null", true);
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "No certificate pins: connection refused", true);
			throw new CertificateException("No certificate pins for the pinned connection");
		}
	}
	// This check runs after the pin lookup, so a pin fetch from the server can come before the
	// rejection.
	if (!url.getProtocol().equals("https")) {
        throw new IllegalArgumentException("Attempt to construct pinned non-https connection!");
    }

    SSLContext sslContext = null;
    TrustManager[] tm=new TrustManager[1];
    try {
    	
    	// The trust manager gets the system key store, the pins for this URL and the
    	// HTTPS_URLCONNECTION mode, then pinFailListener as its fail listener.
    	PinningTrustManager tempTrustManager =new PinningTrustManager(this.myContext,SystemKeyStore.getInstance(this.myContext), HttpMode.HTTPS_URLCONNECTION, url, pins, 0);

    	tempTrustManager.setFailPinListener(pinFailListener);
    	tm[0]=tempTrustManager;
		sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tm, null);
	} catch (Exception e) {
		EventSenderController.getInstance(myContext).sendCertificatePinningFailEvent(url);
		if(this.connectionListener!=null){
			this.connectionListener.onCertificateFailingResponse();
				
			}
		throw new AssertionError(e);
    }
    
    // The pinned factory is set on this connection only, so the process-wide default factory is
    // left as it was.
    HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
    this.dsbHttpsURLConnection = urlConnection;
    
    try {
    	// getResponseCode sends the test request, and its handshake runs the pin check.
    	if(this.dsbHttpsURLConnection!=null&&this.dsbHttpsURLConnection.getResponseCode()!=-1){
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Success first attempt DSBHttpsURLConnection", true);
			// The first attempt has sent its request: the caller gets an unused connection through the same pinned factory.
			urlConnection.disconnect();
			this.dsbHttpsURLConnection = (HttpsURLConnection)url.openConnection();
			this.dsbHttpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
		}
	} catch (Exception e) {
    	// Here the field holds either the used connection or the replacement that pinFailListener
    	// stored; it is returned as is, and the failure callback fires only if no replacement was
    	// made.
    	boolean success_update=this.preferences.getBoolean("succes_pin_update", false);
    	EventSenderController.getInstance(myContext).sendCertificatePinningFailEvent(url);
		if(this.connectionListener!=null&&!success_update){
			this.connectionListener.onCertificateFailingResponse();	
			}
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection error:"+e.getMessage(), true);
		e.printStackTrace();
	}
}
private void generateDSBHttpURLConnectionProtocol(URL url,boolean checkDeviceRisk) throws IOException, CertificateException{
	
	// Unlike the other two generate methods this one leaves succes_pin_update alone, since no
	// pinning runs here.
	this.dsbHttpURLConnection=null;
	
	
	if(checkDeviceRisk){
		boolean riskBlocker = ConnectionController.getInstance(this.myContext).blockConnection();
		if(riskBlocker){
			EventSenderController.getInstance(myContext).sendRulesBlockingConnectionEvent(ConnectionController.getInstance(myContext).getRiskResponse());
			if(this.connectionListener!=null){
				this.connectionListener.onRiskBlockingConnectionResponse(ConnectionController.getInstance(myContext).getRiskResponse());	
			}
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection was blocked by Risk rules:"+ConnectionController.getInstance(myContext).getRiskResponse(), true);
			throw new CertificateException("Connection was blocked by Risk Blocker");
		}
	}
	else{
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Risk rules validation disable", true);
	}
	
	// Runs after the risk check, so a https URL is rejected only on a device that passes the
	// rules.
	if (!url.getProtocol().equals("http")) {
        throw new IllegalArgumentException("Attempt to construct https secure connection with the wrong method!");
    }
	
	
    // No pinning and no custom socket factory: the connection comes straight from
    // URL.openConnection.
    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
    this.dsbHttpURLConnection = urlConnection;
    try {
    	// getResponseCode sends the test request; -1 means the reply was not valid HTTP, and then
    	// the used connection stays in the field.
    	if(this.dsbHttpURLConnection!=null&&this.dsbHttpURLConnection.getResponseCode()!=-1){
			ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Success first attempt DSBHttpURLConnection", true);
			// The first attempt has sent its request: the caller gets an unused connection.
			urlConnection.disconnect();
			this.dsbHttpURLConnection = (HttpURLConnection)url.openConnection();
		}
	} catch (Exception e) {
		// On failure the field keeps the connection whose test request failed, and it is returned
		// as is; no event is sent and the listener is not told.
		ESLog.sdk(myContext).log(TAG,"DSB",DSBLogConf.connection_protector, DSBLogConf.getMethodName(2), "Connection error:"+e.getMessage(), true);
		e.printStackTrace();
	}
}
}
