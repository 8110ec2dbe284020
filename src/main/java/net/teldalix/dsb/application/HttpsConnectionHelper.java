/*
 * Sends the SDK's requests to the DSB servers through one shared instance, so every call uses the
 * same context, pin-failure listener and connect timeout. All but the cloud properties download
 * get their connection from getDSBProtocol, which installs a pinning trust manager built from the
 * device's configured pins. Each public method then sets the method, headers and timeout, writes
 * any body, and reads the reply only when the status is 200. Posting methods return true or false,
 * most fetch methods return the reply text or an empty string, getClientPublickey returns a
 * two-slot array and the properties download returns text or null. A failed TLS handshake switches
 * ConnectionController to backup rules and notifies the optional blocked connection listener with
 * the URL, as the pin-failure callback also does.
 */
package net.teldalix.dsb.application;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;

import net.teldalix.dsb.BlockedConnectionListener;
import net.teldalix.dsb.connection_protector.ConnectionController;
import net.teldalix.dsb.connection_protector.pinning.CertficatePinningFailListener;
import net.teldalix.dsb.connection_protector.pinning.CertificateRequest;
import net.teldalix.dsb.connection_protector.pinning.HttpMode;
import net.teldalix.dsb.connection_protector.pinning.PinningTrustManager;
import net.teldalix.dsb.connection_protector.pinning.SystemKeyStore;
import net.teldalix.dsb.device_protector.antipharming.AntipharmingHelper;
import net.teldalix.dsb.device_protector.properties.DeviceDynamicPropertiesController;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one process-wide instance. Its context and pin-failure listener are fixed when getInstance
 * first runs, while the blocked connection listener can be replaced at any time through its
 * setter.
 */
public class HttpsConnectionHelper {

    /**
     * Connect timeout in milliseconds, so 10000 is 10 seconds. Every request method applies it
     * before connecting, but it bounds only connection setup, because no read timeout is set
     * anywhere in this class.
     */
    private final int TIME_OUT_CONNECTION = 10000;
    /**
     * Log tag passed to every ESLog call. It is this instance itself rather than a string.
     */
    private Object TAG = this;
    /**
     * Context from the first getInstance call. It is used for logging, device properties, the
     * system key store and ConnectionController lookups.
     */
    private Context myContext;
    /**
     * volatile so that the double-checked creation in createInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile HttpsConnectionHelper INSTANCE = null;
    /**
     * Optional callback that is given the URL of a connection dropped by a handshake failure or by
     * the pin-failure callback. While it is null, nobody is told.
     */
    private BlockedConnectionListener blockedConnectionListener;

    /**
     * Returns the listener last passed to the setter, or null if none has been set.
     */
    public BlockedConnectionListener getBlockedConnectionListener(){
        return this.blockedConnectionListener;
    }


    /**
     * Creates the instance on first use. The context passed on later calls is ignored, so the
     * first caller's context is kept for the life of the process.
     */
    public static HttpsConnectionHelper getInstance(Context context) {
        HttpsConnectionHelper.createInstance(context);
        return INSTANCE;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check under the class lock stops two threads that both saw null from each building an
     * instance.
     */
    private static void createInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (HttpsConnectionHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HttpsConnectionHelper(context);
                }

            }
        }
    }

    /**
     * Private, so only createInstance constructs it. Field initializers, including
     * pinFailListener, have already run when this body starts, so the listener exists before any
     * connection can be made.
     */
    private HttpsConnectionHelper(Context context) {
        this.myContext = context;
        // The hosts check runs once, at construction, on the calling thread, and finishes before
        // getInstance returns the instance to anyone.
        this.pharmingProtectionPolicy();
    }



    public void setBlockedConnectionListener(BlockedConnectionListener listener){
        this.blockedConnectionListener = listener;
    }

    /**
     * Asks AntipharmingHelper whether either service host shows a pharming incident and, if so,
     * resets the device hosts. Because || short-circuits, the second host is checked only when the
     * first is clean. Any exception is printed and dropped, so a failure here does not stop
     * construction.
     */
    private void pharmingProtectionPolicy(){
        try {
            AntipharmingHelper antipharmingHelper = new AntipharmingHelper(this.myContext);
            if(antipharmingHelper.isPharmingIncident("https://dsbm.service.example/") || antipharmingHelper.isPharmingIncident("https://dsb.service.example/")){
                antipharmingHelper.resetDeviceHosts();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Shared by every connection that getDSBProtocol builds. As an inner instance it reads
     * myContext and blockedConnectionListener at the moment it fires, so a listener set after
     * construction is still used.
     */
    private CertficatePinningFailListener pinFailListener = new CertficatePinningFailListener() {

        // Registered on each PinningTrustManager through setFailPinListener. It logs the URL,
        // switches ConnectionController to backup rules and then passes the URL as a string to the
        // listener, if one is set. The mode and the list of used pins are not read.
        @Override
        public void onInvalidCertificatePinning(HttpMode modeUsed,  URL URLCertificatePinning,
                                                ArrayList<String> arrayListUsedPins) {
            ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                    DSBLogConf.getMethodName(2),  "Invalid Certificate Pinning URL = "+URLCertificatePinning,true);
            ConnectionController.getInstance(myContext).useBackupRules = true;

            if(blockedConnectionListener !=null ){
                blockedConnectionListener.onBlockedConnection(URLCertificatePinning.toString());
            }
        }
    };

    //request dsb protocol connection

    private HttpsURLConnection getDSBProtocol(String rq) {
        // Stays null if any step below throws, and that null is what the caller receives.
        HttpsURLConnection httpsUrlConClient = null;


        try {
            // Pins are read from the device dynamic properties on every call, so a pin change
            // there applies to the next connection without recreating this instance.
            String[] pins = DeviceDynamicPropertiesController.getInstance(this.myContext).getDeviceProtectorProperties().dsbPins;
            // Copied into an ArrayList, the type the trust manager constructor takes. A null pins
            // array throws here and ends in the catch below.
            ArrayList<String> dsbPins = new ArrayList<String>(Arrays.asList(pins));
            URL requestUrl = null;
            requestUrl = new URL(rq);
            TrustManager[] tmList = new TrustManager[1];
            // The trust manager is given the system key store, the request URL and the pin list,
            // so the certificate checks for this connection are tied to these pins and this URL.
            PinningTrustManager tm = new PinningTrustManager(this.myContext, SystemKeyStore.getInstance(this.myContext), HttpMode.HTTPS_URLCONNECTION, requestUrl, dsbPins, 0);
            tm.setFailPinListener(this.pinFailListener);
            tmList[0] = tm;
            // A fresh TLS context is built per call. init gets no key managers, so no client
            // certificate is offered, and a null random source, which selects the default one.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmList, null);
            //open the connection and pin it to the DSB certificates
            httpsUrlConClient = (HttpsURLConnection) requestUrl.openConnection();
            // This must be set before the connection is used. openConnection above does not
            // connect yet: the handshake, and so any SSLHandshakeException, happens later at
            // getOutputStream or getResponseCode in the caller, which is why every caller catches
            // that exception. The cast requires an https URL; any other scheme throws into the
            // catch.
            httpsUrlConClient.setSSLSocketFactory(sc.getSocketFactory());

		} catch (Exception e) {

			// Failures are logged and printed here but not rethrown.
			ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "Connection error:"+ e.getMessage(),true);
			e.printStackTrace();
		}

        return httpsUrlConClient;
    }

    /**
     * post report data to the Server
     *
     * @param data report body
     * @return true if the server answered 200
     */

    public boolean postReportEventData(String data) {
        // Returns true only for status 200. Any other code, including other 2xx codes such as 201
        // or 204, leaves false; for example a 500 reply is logged as a server failure and returns
        // false.
        boolean isSucces = false;
        // No Content-Type or Accept header is set for this post, unlike the JSON posting methods
        // below.
        String sURL = "https://dsbm.service.example/dsbserver/v3/event_report.htm?version=3";
        try {
            //initialize the http client
            //request and set params
            HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(sURL);
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                    DSBLogConf.getMethodName(2),  "report event:"+sURL+" report:"+data,true);
            // setDoOutput, the method and the timeout must all be set before getOutputStream,
            // because that call opens the connection and these setters throw once it is open.
            httpsUrlConClient.setDoOutput(true);
            httpsUrlConClient.setRequestMethod("POST");
            // configure the connection
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            //out steam
            OutputStream os = httpsUrlConClient.getOutputStream();
            // Encodes the body as UTF-8. Closing the writer flushes it and closes the request
            // stream, so the body is complete before getResponseCode sends the request and reads
            // the status line.
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(data);
            osw.flush();
            osw.close();
            // No response body is read; only the status code decides the result.
            int rspCode = httpsUrlConClient.getResponseCode();

            if (rspCode == HttpURLConnection.HTTP_OK) {
                isSucces = true;
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                        DSBLogConf.getMethodName(2),  "Server Success reponse:Event received",true);
            } else {
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                        DSBLogConf.getMethodName(2),  "Server fail reponse:"+rspCode,true);
            }

        } catch (SSLHandshakeException e ) {
            // A handshake failure counts as a blocked connection: backup rules are switched on and
            // the listener gets this request's URL. The method still returns false.
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(sURL);
            }
            e.printStackTrace();
        } catch (Exception e ){
            // Timeouts and other IO failures only print a stack trace, and the result stays false.
            e.printStackTrace();
        }
        return isSucces;
    }

    /**
     * post report data to the Server
     *
     * @param data report body as json
     * @return true if the server answered 200
     */

    public boolean postReportEventDataJson(String data) {
        // Writes the whole JSON body to the Android log under the tag EVENT as well as to ESLog
        // below.
        Log.i("EVENT","event json = "+data);
        boolean isSucces = false;
        // Follows the same flow as postReportEventData, but declares JSON for both the request
        // body and the expected reply.
        String sURL = "https://dsbm.service.example/dsbserver/rest/device/status";
        try {
            //initialize the http client
            HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(sURL);
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                    DSBLogConf.getMethodName(2),  "report event:"+sURL+" report:"+data,true);
            httpsUrlConClient.setDoOutput(true);
            httpsUrlConClient.setRequestMethod("POST");
            httpsUrlConClient.setRequestProperty("Content-Type", "application/json");
            httpsUrlConClient.setRequestProperty("Accept", "application/json");

            // configure the connection
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            //out steam
            OutputStream os = httpsUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(data);
            osw.flush();
            osw.close();
            // As in the other posts, only the status code is used and the reply body is left
            // unread.
            int rspCode = httpsUrlConClient.getResponseCode();
            if (rspCode == HttpURLConnection.HTTP_OK) {
                isSucces = true;
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                        DSBLogConf.getMethodName(2),  "Server Success reponse:Event received",true);
            } else {
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                        DSBLogConf.getMethodName(2),  "Server fail reponse:"+rspCode,true);
            }

        } catch (SSLHandshakeException e ){
            // Handles a handshake failure the same way as postReportEventData, reporting this
            // method's URL.
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(sURL);
            }
            e.printStackTrace();
        } catch (Exception e ){
            e.printStackTrace();
        }
        return isSucces;
    }


    /**
     * post rogue app report data to the Server
     *
     * @param data report body as json
     * @return true if the server answered 200
     */

    public boolean postReportEventDataJsonApp(String data) {
        // Returns true only for status 200, as the other posting methods do.
        boolean isSucces = false;
        String sURL = "https://dsbm.service.example/dsbserver/rest/app/analyze";
        HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(sURL);
        ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                DSBLogConf.getMethodName(2),  "report rogue app event:https://dsbm.service.example/dsbserver/rest/device/status report:"+data,true);
        try {
            // Headers and timeout are set before getOutputStream opens the connection.
            httpsUrlConClient.setDoOutput(true);
            httpsUrlConClient.setRequestMethod("POST");
            httpsUrlConClient.setRequestProperty("Content-Type", "application/json");
            httpsUrlConClient.setRequestProperty("Accept", "application/json");

            // configure the connection
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            //out steam
            OutputStream os = httpsUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(data);
            osw.flush();
            osw.close();
            int rspCode = httpsUrlConClient.getResponseCode();
            if (rspCode == HttpURLConnection.HTTP_OK) {
                isSucces = true;
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                        DSBLogConf.getMethodName(2),  "Server Success reponse:Event received",true);
            } else {
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                        DSBLogConf.getMethodName(2),  "Server fail reponse:"+rspCode,true);
            }

        } catch (SSLHandshakeException e ) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(sURL);
            }
            e.printStackTrace();
        } catch (Exception e ){
            // Here, unlike the other boolean posts, non-handshake failures are written to ESLog
            // instead of printing a stack trace.
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);

        }
        return isSucces;
    }


    /**
     * post user data to the Server
     *
     * @param data user body as json
     * @return true if the server answered 200
     */

    public boolean postReportEventUser(String data) {
        // A 200 reply is logged as success; any other status returns false without a log entry.
        boolean isSucces = false;
        String sURL = "https://dsbm.service.example/dsbserver/rest/users/addNewUser";
        try {
            //initialize the http client
            HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(sURL);
            // Same request setup and order as postReportEventDataJson: output enabled, POST, JSON
            // headers, then the timeout, all before the stream is opened.
            httpsUrlConClient.setDoOutput(true);
            httpsUrlConClient.setRequestMethod("POST");
            httpsUrlConClient.setRequestProperty("Content-Type", "application/json");
            httpsUrlConClient.setRequestProperty("Accept", "application/json");

            // configure the connection
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            //out steam
            OutputStream os = httpsUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(data);
            osw.flush();
            osw.close();
            int rspCode = httpsUrlConClient.getResponseCode();

            if (rspCode == HttpURLConnection.HTTP_OK) {
                isSucces = true;
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.event,
                        DSBLogConf.getMethodName(2),  "Server Success reponse:Event received",true);
            }

        } catch (SSLHandshakeException e ) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(sURL);
            }
            e.printStackTrace();
        } catch (Exception e ){
            e.printStackTrace();
        }
        return isSucces;
    }

    /**
     * post a license request
     * @param url license service url
     * @param key request body
     * @return the server response, empty on failure
     */
    public String postServerLicensesData( String url, String key) {
        // the request body carries the license key, so it is not logged
        ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                DSBLogConf.getMethodName(2),  "Request license:"+url,true);
        // Collects the reply text. It stays empty unless the status is 200 and the read succeeds,
        // so an empty return covers both failure and an empty reply.
        StringBuilder result = new StringBuilder();
        try {
            //request and set params
            HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(url);

            httpsUrlConClient.setDoOutput(true);
            // setDoInput is already on by default for HttpURLConnection; it is set here along with
            // output because this post reads a reply.
            httpsUrlConClient.setDoInput(true);
            httpsUrlConClient.setRequestMethod("POST");
            httpsUrlConClient.setRequestProperty("Content-Type", "application/json");
            httpsUrlConClient.setRequestProperty("Accept", "application/json");

            // configure the connection
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            //out steam
            OutputStream os = httpsUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(key);
            osw.flush();
            osw.close();
            int rspCode = httpsUrlConClient.getResponseCode();

            if (rspCode == HttpURLConnection.HTTP_OK) {
                // read the response
                InputStream in = new BufferedInputStream(httpsUrlConClient.getInputStream());
                // An InputStreamReader with no charset decodes with the platform default charset,
                // which is UTF-8 on Android.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                // readLine drops each \n, \r or \r\n, and one \n is appended after every line, so
                // endings are normalised and a last line gains a newline. For example a body of
                // a\r\nb becomes a\nb\n.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                        DSBLogConf.getMethodName(2),  "Server Success reponse:License request",true);
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                        DSBLogConf.getMethodName(2),  " Server result License request:"+result,true);
            } else {
                // Non-200 codes are logged and the result stays empty.
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                        DSBLogConf.getMethodName(2),  "Server fail reponse:"+rspCode,true);
            }

        }catch (SSLHandshakeException e ) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            // Same handshake handling as the posting methods, with the caller's url passed to the
            // listener.
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(url.toString());
            }
            e.printStackTrace();
        }
        catch (Exception e ) {
            // Any other failure is both logged to ESLog and printed; whatever was appended before
            // the failure is still returned.
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            e.printStackTrace();
        }
        return result.toString();

    }



    /**
     * get malware blacklist data from the server
     * @param url url written to the log
     * @param licenseKey api key sent in the request body
     * @param listName name of the requested list
     * @param ver list version as "formatVersion:listVersion"
     * @return the server response, empty on failure
     */
    public String getServerMalwareBlackListData(String url, String licenseKey, String listName,String ver) {
        // Reply text, empty unless a 200 reply is read.
        StringBuilder result = new StringBuilder();
        //format of body petition
        JSONObject jsonPetition = new JSONObject();

        try {

            // Request body fields; the license key is sent as apiKey and the client value is
            // fixed.
            jsonPetition.put("client","api");
            jsonPetition.put("listName",listName);
            jsonPetition.put("apiKey",licenseKey);
            // ver must be two integers joined by a colon; for example 2:15 gives listFormatVersion
            // 2 and listVersion 15. A missing colon or a non-number throws
            // ArrayIndexOutOfBoundsException or NumberFormatException, which this JSONException
            // catch does not handle, so it reaches the caller.
            jsonPetition.put("listFormatVersion",Integer.parseInt(ver.split(":")[0]));
            jsonPetition.put("listVersion",Integer.parseInt(ver.split(":")[1]));

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Serialised after the try, so a JSONException leaves the body with only the fields put
        // before it.
        String rawPetition= jsonPetition.toString();
        // Request to the DSB service
        HttpsURLConnection httpsUrlConClient = this.getDSBProtocol("https://dsbm.service.example/dsbserver/rest/v1/blacklist");

        ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                DSBLogConf.getMethodName(2),  "request getServerMalwareBlackListData:"+url,true);
        try {

            //set parameters
            httpsUrlConClient.setDoOutput(true);
            // Output carries the JSON request and input carries the list reply.
            httpsUrlConClient.setDoInput(true);
            httpsUrlConClient.setRequestMethod("POST");
            httpsUrlConClient.setRequestProperty("Content-Type", "application/json");
            httpsUrlConClient.setRequestProperty("Accept", "application/json");

            // configure the connection
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            //out steam
            OutputStream os = httpsUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(rawPetition);
            osw.flush();
            osw.close();
            int rspCode = httpsUrlConClient.getResponseCode();

            // A non-200 reply is not logged here; the method just returns an empty string.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                // read the response
                InputStream in = new BufferedInputStream(httpsUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
            }
        }catch (SSLHandshakeException e ) {
            // Handshake failures turn on backup rules and report the caller's url to the listener.
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(url);
            }
            		e.printStackTrace();
        }
        catch (Exception e ) {
		e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * get WEB blacklist data from the server
     * @param url base url of the list
     * @param licenseKey api key added to the query
     * @param ver list version
     * @return the server response, empty on failure
     */
    public String getServerWebBlackListData(String url, String licenseKey, String ver) {
        StringBuilder result = new StringBuilder();

        // Parameters are appended with an ampersand, so url must already contain a query, and
        // values are inserted as given without URL encoding. For example url base?type=web, key K
        // and ver 7 give base?type=web&apikey=K&version=7.
        String urlString = String.format("%s&apikey=%s&version=%s", url, licenseKey, ver);
        try {
            // the query carries the api key, so only the base url is logged
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "request getServerWebBlackListData:"+url,true);
            // Request to the DSB service
            HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(urlString);

            // set method and time out
            httpsUrlConClient.setRequestMethod("GET");
            // A GET with no body, so getResponseCode below is the first call that touches the
            // network.
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            int rspCode = httpsUrlConClient.getResponseCode();

            // Only a 200 reply is read; any other status returns an empty string without a log
            // entry.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                // read the response
                InputStream in = new BufferedInputStream(httpsUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
            }
        }catch (SSLHandshakeException  e ) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            // Handshake failures report the full request string, with its query, to the listener.
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(urlString);
            }
            e.printStackTrace();
        }
        catch (Exception e ) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * get the public certificate pins
     * @param codeId code placed in the request path
     * @param clientVersion client version
     * @param machineId machine id
     * @return the server response, empty on failure
     */

    public String getLicencePINData(String codeId, String clientVersion,String machineId) {
        StringBuilder result = new StringBuilder();
        // codeId is placed in the path, while clientVersion and machineId become query values
        // named by the CertificateRequest VERSION and MACHINEID constants. None of the values is
        // URL-encoded.
        String urlString = String
                .format("https://dsbm.service.example/dsbserver/rest/v3/mob/cert/ca/%s/pins?" + CertificateRequest.VERSION + "=%s" + "&" + CertificateRequest.MACHINEID + "=%s", codeId, clientVersion, machineId);
        try {
            // Request to the DSB service
            HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(urlString);
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                    DSBLogConf.getMethodName(2),  "Request pins:"+urlString,true);
            // set method and time out
            httpsUrlConClient.setRequestMethod("GET");
            // Timeout and method are set before getResponseCode, which is the call that connects.
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            httpsUrlConClient.setRequestProperty("Content-Type", "application/json");
            int rspCode = httpsUrlConClient.getResponseCode();

            // A 200 reply is read with normalised line endings and logged in full; other codes are
            // logged and give an empty string.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpsUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),  "Server Success reponse:pins download",true);
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),  " Server result Pins request:"+result,true);
            } else {
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),  "Server fail reponse:"+rspCode,true);
            }
        }catch (SSLHandshakeException e ) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(urlString);
            }
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures are printed and logged under connection_protector, and an empty
            // string is returned.
            e.printStackTrace();
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
        }
        return result.toString();
    }

    /**
     * get the blocking connection risk rules
     * @param codeId code placed in the request path
     * @param clientVersion client version
     * @param machineId machine id
     * @return the server response, empty on failure
     */

    public String getBlockinConnectionRulesData(String codeId, String clientVersion,String machineId) {
        StringBuilder result = new StringBuilder();
        // Same shape as getLicencePINData, but codeId and the fixed Android segment build the risk
        // rules path.
        String urlString = String
                .format("https://dsbm.service.example/dsbserver/rest/v3/mob/risk/%s/Android/rules?" + CertificateRequest.VERSION + "=%s" + "&" + CertificateRequest.MACHINEID + "=%s", codeId, clientVersion, machineId);
        try {
            // Request to the DSB service
            HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(urlString);
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                    DSBLogConf.getMethodName(2),  "Request risk rules:"+urlString,true);
            // set method and time out
            httpsUrlConClient.setRequestMethod("GET");
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            httpsUrlConClient.setRequestProperty("Content-Type", "application/json");

            // The reply is read only on 200, with each line ending in \n.
            int rspCode = httpsUrlConClient.getResponseCode();
            if (rspCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpsUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),  "Server success response: Risk rules download",true);
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),  "Server result Risk rules:"+result,true);
            } else {
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),  "Server fail reponse:"+rspCode,true);
            }
        } catch (SSLHandshakeException e ) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            // Handshake failures turn on backup rules and pass this request URL to the listener.
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(urlString);
            }
            e.printStackTrace();
        } catch (Exception e) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * submit a certificate pin update
     * @param params request body as json
     * @return the server response, empty on failure
     */
    public String submitCertificateUpdate(String params) {
        StringBuilder result = new StringBuilder();
        String urlString = "https://dsbm.service.example/dsbserver/rest/v3/mob/updateCertificates";
        try {

            // Headers and timeout are set before getOutputStream opens the connection. No Accept
            // header is sent for this post.
            HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(urlString);
            // set method and time out
            httpsUrlConClient.setDoOutput(true);
            httpsUrlConClient.setDoInput(true);
            httpsUrlConClient.setRequestMethod("POST");
            httpsUrlConClient.setRequestProperty("Content-Type", "application/json");
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                    DSBLogConf.getMethodName(2),  "Request pins update:"+urlString+" data:"+params,true);
            //out steam
            OutputStream os = httpsUrlConClient.getOutputStream();
            // The JSON parameters are written as UTF-8, and closing the writer completes the
            // request body before the status is read.
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(params);
            osw.flush();
            osw.close();
            int rspCode = httpsUrlConClient.getResponseCode();
            // A 200 reply body is read line by line with \n endings, as in postServerLicensesData,
            // and then logged.
            if (rspCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpsUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),  "Server success reponse:Pins update",true);
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),  "Server result pin update:"+result,true);
            } else {
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                        DSBLogConf.getMethodName(2),  "Server fail reponse:"+rspCode,true);
            }
        } catch (SSLHandshakeException e ) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(urlString);
            }
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures are logged under connection_protector and printed, and an empty
            // string is returned.
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.connection_protector,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            e.printStackTrace();
        }
        return result.toString();
    }


    /**
     * Get the client public key from the key store server.
     * @param id key configuration id
     * @param license license key
     * @return exponent at index 0 and modulus at index 1, null entries on failure
     */
    public String[] getClientPublickey(int id,String license) {

        // Index 0 receives the exponent and index 1 the modulus. Both stay null unless a 200 reply
        // is parsed.
        String[] modExp = new String[2];
        StringBuilder result = new StringBuilder();
        // Adding App and confId params
        String urlString = String
                .format("%s&configId=%s&licenseKey=%s",
                        "https://dsbm.service.example/dsbkeystoreserver/v1/publicKey?appName=mobile_sdk",
                        id, license);
        // the url carries the license key, so only the config id is logged
        ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                DSBLogConf.getMethodName(2),  "request getClientPublickey configId:"+id,true);
        // In the URL built above, %s formats the int id as decimal text, so 12 gives configId=12.
        // The license value is appended without URL encoding.
        try {
            // Request to the key store service

            HttpsURLConnection httpsUrlConClient = this.getDSBProtocol(urlString);
            // set method and time out
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            // Timeout and method are both set before getResponseCode, which is the call that
            // connects.
            httpsUrlConClient.setRequestMethod("GET");
            // send petition
            int rspCode = httpsUrlConClient.getResponseCode();

            if (rspCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpsUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();

                // Parses the whole reply as one JSON object. getString throws JSONException when a
                // key is missing, and the catch keeps whatever was already stored; a reply with an
                // exponent but no modulus returns the exponent and null.
                JSONObject jsonObj = new JSONObject(result.toString());
                modExp[0] = jsonObj.getString("exponent");
                modExp[1] = jsonObj.getString("modulus");
                // Returns from inside the try on success; the final return hands back the same
                // array on every other path.
                return modExp;
            }


        }catch (SSLHandshakeException e ) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            // Handshake failures turn on backup rules and report the request URL, license value
            // included, to the listener.
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(urlString);
            }
            e.printStackTrace();
        } catch (Exception e) {

            // Parse errors, non-JSON replies and IO failures only print, and the array keeps any
            // values already set.
            e.printStackTrace();
        }

        return modExp;
    }


    /**
     * get the cloud properties
     * @return the downloaded properties, null on failure
     */

    public String getDSBCloudPropertiesData(){
        URL requestUrl = null;
        // Stays null unless a 200 reply is read, so callers must handle null rather than the empty
        // string the other fetch methods return.
        String result = null;
        String urlString = "https://dsbm.service.example/mobile_properties/android_properties";
        HttpsURLConnection httpsUrlConClient;
        try {
            // Request to the DSB service
            requestUrl = new URL(urlString);
            // Opened directly, not through getDSBProtocol, so no pinning trust manager is
            // installed and the platform's default certificate checks apply. A handshake failure
            // is still caught below.
            httpsUrlConClient= (HttpsURLConnection) requestUrl.openConnection();
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "Request Coud Properties:"+urlString,true);
            // set method and time out
            httpsUrlConClient.setRequestMethod("GET");
            httpsUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            // Content-Type is set on this GET, which sends no body.
            httpsUrlConClient.setRequestProperty("Content-Type", "application/json");

            int rspCode = httpsUrlConClient.getResponseCode();
            if (rspCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpsUrlConClient.getInputStream());
                // Reads raw bytes instead of lines, so line endings are kept as sent, and new
                // String decodes them with the platform default charset.
                result = new String(this.readBytes(in));
                in.close();
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                        DSBLogConf.getMethodName(2),  "Server success response: DSB Properties download",true);
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                        DSBLogConf.getMethodName(2),  "Server result DSB properties download:"+result,true);
            } else {
                ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                        DSBLogConf.getMethodName(2),  "Server fail reponse:"+rspCode,true);
            }
        }catch (SSLHandshakeException e ) {
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            // Same handshake handling as the pinned requests: backup rules are switched on and the
            // listener gets the properties URL.
            ConnectionController.getInstance(this.myContext).useBackupRules = true;
            if(blockedConnectionListener !=null){
                blockedConnectionListener.onBlockedConnection(urlString);
            }
            e.printStackTrace();
        } catch (Exception e) {
            // Other failures are logged and printed, and null is returned.
            ESLog.sdk(this.myContext).log(TAG, "DSB", DSBLogConf.common,
                    DSBLogConf.getMethodName(2),  "DSB Server error:"+e.toString(),true);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads until read returns -1 and returns every byte in order. It does not close the stream,
     * which the caller does. For example a 2500-byte stream might arrive as reads of 1024, 1024
     * and 452 bytes.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            // Only len bytes are copied, so the bytes a short read left unchanged in the buffer
            // from an earlier read are never included.
            byteBuffer.write(buffer, 0, len);
        }
        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

}
