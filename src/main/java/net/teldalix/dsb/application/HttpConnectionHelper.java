/*
 * Sends event reports to fixed event URLs and downloads licence, blacklist, certificate-pin,
 * risk-rule, public-key and cloud-property data, using one blocking HttpURLConnection per public
 * method call. Each method builds the URL, sets the method, headers and a 10-second connect
 * timeout, writes a UTF-8 body when it posts, then acts only on HTTP 200. Posting methods return
 * true only for 200, while fetching methods return the response body or an empty result.
 * Exceptions thrown inside the request code are caught there and either printed or logged through
 * ESLog. The only shared state is the Context given to the constructor, which every ESLog call
 * receives.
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

import javax.net.ssl.HttpsURLConnection;

import net.teldalix.dsb.connection_protector.pinning.CertificateRequest;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnectionHelper {

    /**
     * Connect timeout in milliseconds, so 10000 is 10 seconds; it limits only connection setup,
     * because no method here calls setReadTimeout and reading the response keeps
     * HttpURLConnection's default read timeout.
     */
    private static final int TIME_OUT_CONNECTION = 10000;

    /**
     * Stored as given and passed to ESLog.sdk on every log call.
     */
    private Context myContext;
    /**
     * The helper instance itself, passed as the first argument of every ESLog call.
     */
    private Object TAG=this;

    public HttpConnectionHelper(Context context) {
        this.myContext = context;
    }

    /**
     * Posts the raw report string to ConfApp.EVENTS_URL without a Content-Type header and returns
     * true only when the status is 200; any exception, such as a malformed URL, a refused
     * connection or a connect timeout, leaves the result false after printing the stack trace.
     */
    public boolean postReportEventData(String report) {
        HttpURLConnection httpUrlConClient;
        boolean result = false;
        try {
            Log.i("EVENT", "event json = " + report);
            URL url = new URL(ConfApp.EVENTS_URL);
            httpUrlConClient = (HttpURLConnection) url.openConnection();
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"report event:"+ConfApp.EVENTS_URL+" report:"+report,true);
            // setDoOutput(true) must be set before getOutputStream, or the connection refuses to
            // give a request body stream.
            httpUrlConClient.setDoOutput(true);
            httpUrlConClient.setRequestMethod("POST");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);

            // Getting the output stream opens the connection, so the 10-second connect timeout
            // applies at this call.
            OutputStream os = httpUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(report);
            osw.flush();
            // Closing the writer also closes the connection's output stream, which completes the
            // request body before the status is read.
            osw.close();

            // Sends the request if needed and blocks until the status line arrives; an error
            // status such as 500 is returned as a number rather than thrown.
            int responseCode = httpUrlConClient.getResponseCode();

            // HTTP_OK is the constant 200 inherited from HttpURLConnection, so the check works for
            // plain http too; any other 2xx code, such as 201 or 204, counts as failure.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                result = true;
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"Server Success reponse:Event received",true);
            }else{
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"Server fail reponse:"+responseCode,true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same flow as postReportEventData, but sent to ConfApp.EVENTS_URL_STATUS with JSON
     * Content-Type and Accept headers; the return value is true only for status 200.
     */
    public boolean postReportEventDataJson(String report) {
        Log.i("EVENT", "event json = " + report);
        boolean result = false;
        try {
            URL url = new URL(ConfApp.EVENTS_URL_STATUS);
            HttpURLConnection httpUrlConClient = (HttpURLConnection) url.openConnection();
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"report event:"+ConfApp.EVENTS_URL_STATUS+" report:"+report,true);
            httpUrlConClient.setDoOutput(true);
            httpUrlConClient.setRequestMethod("POST");
            httpUrlConClient.setRequestProperty("Content-Type","application/json");
            httpUrlConClient.setRequestProperty("Accept","application/json");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);

            OutputStream os = httpUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(report);
            osw.flush();
            osw.close();

            int responseCode = httpUrlConClient.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                result = true;
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"Server Success reponse:Event received",true);
            }else{
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"Server fail reponse:"+responseCode,true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts a JSON report to ConfApp.EVENTS_URL_APP with JSON headers and returns true only for
     * status 200.
     */
    public boolean postReportEventDataJsonApp(String report) {
        Log.i("EVENT", "event json = " + report);
        boolean result = false;
        try {
            URL url = new URL(ConfApp.EVENTS_URL_APP);
            HttpURLConnection httpUrlConClient = (HttpURLConnection) url.openConnection();
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"report rogue app event:"+ConfApp.EVENTS_URL_STATUS+" report:"+report,true);
            httpUrlConClient.setDoOutput(true);
            httpUrlConClient.setRequestMethod("POST");
            httpUrlConClient.setRequestProperty("Content-Type","application/json");
            httpUrlConClient.setRequestProperty("Accept","application/json");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);

            OutputStream os = httpUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(report);
            osw.flush();
            osw.close();

            int responseCode = httpUrlConClient.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                result = true;
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"Server Success reponse:Event received",true);
            }else{
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"Server fail reponse:"+responseCode,true);
            }
        } catch (Exception e) {

            // Exceptions are written to ESLog under the connection_protector category instead of
            // being printed, so the stack trace is not kept, only e.toString().
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"DSB Server error:"+e.toString(),true);
        }
        return result;
    }

    /**
     * Posts a JSON report to ConfApp.EVENTS_USER; unlike the other posting methods it logs nothing
     * before sending and nothing for a non-200 status, only the success case.
     */
    public boolean postReportEventUser(String report) {
        Log.i("EVENT", "event json = " + report);
        boolean result = false;
        try {
            URL url = new URL(ConfApp.EVENTS_USER);
            HttpURLConnection httpUrlConClient = (HttpURLConnection) url.openConnection();
            httpUrlConClient.setDoOutput(true);
            httpUrlConClient.setRequestMethod("POST");
            httpUrlConClient.setRequestProperty("Content-Type","application/json");
            httpUrlConClient.setRequestProperty("Accept","application/json");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);

            OutputStream os = httpUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(report);
            osw.flush();
            osw.close();

            int responseCode = httpUrlConClient.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                result = true;
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),"Server Success reponse:Event received",true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Posts the key string as the body to the caller's URL and returns the response body, with
     * each line followed by "\n"; for a non-200 status or any exception it returns an empty
     * string, so callers cannot tell a failure from an empty 200 body.
     */
    public String postServerLicensesData(String url,String key) {
        ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.common, DSBLogConf.getMethodName(2),"Request license:"+url,true);
        HttpURLConnection httpUrlConClient;
        StringBuilder result = new StringBuilder();
        try {
            URL u = new URL(url);
            httpUrlConClient = (HttpURLConnection) u.openConnection();
            httpUrlConClient.setDoOutput(true);
            // Input is already on by default for HttpURLConnection; setting it states that the
            // response body will be read.
            httpUrlConClient.setDoInput(true);
            httpUrlConClient.setRequestMethod("POST");
            httpUrlConClient.setRequestProperty("Content-Type","application/json");
            httpUrlConClient.setRequestProperty("Accept","application/json");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);

            OutputStream os = httpUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(key);
            osw.flush();
            osw.close();

            int responseCode = httpUrlConClient.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpUrlConClient.getInputStream());
                // InputStreamReader is built without a charset, so the body is decoded with the
                // platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                // readLine strips "\n", "\r" or "\r\n", and each line gets a single "\n" back, so
                // a body "a\r\nb" comes back as "a\nb\n".
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                // Closing the reader also closes the buffered stream and the connection's input
                // stream beneath it.
                reader.close();
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.common, DSBLogConf.getMethodName(2),"Server Success reponse:License request",true);
                // The whole licence response is written to the log.
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.common, DSBLogConf.getMethodName(2)," Server result License request:"+result,true);
            }else{
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.common, DSBLogConf.getMethodName(2),"Server fail reponse:"+responseCode,true);
            }

        }catch (Exception e) {
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"DSB Server error:"+e.toString(),true);
            e.printStackTrace();
        }
        return result.toString();
    }


    /**
     * Builds a JSON request with client "api", listName, apiKey and the two version numbers, posts
     * it to DSBServerHost + "rest/v1/blacklist", and returns the response body with a "\n" after
     * each line, or an empty string for a non-200 status or an exception.
     */
    public String getServerMalwareBlackListData(String url,String licenseKey,String listName,String version) {
        HttpURLConnection httpUrlConClient;
        StringBuilder result = new StringBuilder();
        JSONObject jsonPetition = new JSONObject();
        try {
            jsonPetition.put("client", "api");
            jsonPetition.put("listName", listName);
            jsonPetition.put("apiKey", licenseKey);
            // The version string has the form "format:list", so "3:17" gives listFormatVersion 3
            // and listVersion 17; a null version, a value without a colon or a non-numeric part
            // throws NullPointerException, ArrayIndexOutOfBoundsException or
            // NumberFormatException, which this catch does not handle and which leave the method.
            jsonPetition.put("listFormatVersion", Integer.valueOf(version.split(":")[0]));
            jsonPetition.put("listVersion", Integer.valueOf(version.split(":")[1]));
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Serialized once, before any connection is opened.
        String rawPetition = jsonPetition.toString();

        try {
            URL u = new URL(ConfApp.DSBServerHost + "rest/v1/blacklist");
            httpUrlConClient = (HttpURLConnection) u.openConnection();
            httpUrlConClient.setDoOutput(true);
            httpUrlConClient.setDoInput(true);
            httpUrlConClient.setRequestMethod("POST");
            httpUrlConClient.setRequestProperty("Content-Type","application/json");
            httpUrlConClient.setRequestProperty("Accept","application/json");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);

            OutputStream os = httpUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(rawPetition);
            osw.flush();
            osw.close();

            int responseCode = httpUrlConClient.getResponseCode();

            // HTTP_OK is reached through the instance but is the same static value 200.
            if (responseCode == httpUrlConClient.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Sends a GET to the caller's URL with apikey and version appended, and returns the body with
     * a "\n" after each line, or an empty string for a non-200 status or an exception, without
     * logging.
     */
    public String getServerWebBlackListData(String url,String licenseKey,String version) {
        HttpURLConnection httpUrlConClient = null;
        StringBuilder result = new StringBuilder();
        try {
            // Parameters are joined with "&", so the URL must already contain "?" and at least one
            // parameter: "…/list?x=1", key "K" and version "5" give
            // "…/list?x=1&apikey=K&version=5"; the values are inserted without URL encoding.
            String petition = String.format("%s&apikey=%s&version=%s", url, licenseKey, version);
            URL u = new URL(petition);
            httpUrlConClient = (HttpURLConnection) u.openConnection();
            httpUrlConClient.setRequestMethod("GET");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);

            int responseCode = httpUrlConClient.getResponseCode();
            if (responseCode == httpUrlConClient.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Downloads certificate pins by GET from DSBServerHost + "rest/v3/mob/cert/ca/<lk>/pins", with
     * version and machine ID query parameters named by CertificateRequest constants, and returns
     * the body with "\n" after each line or an empty string on failure.
     */
    public String getLicencePINData(String lk,String version,String machineID) {
        HttpURLConnection httpUrlConClient;
        StringBuilder result = new StringBuilder();
        try {
            // The host and the CertificateRequest constants are concatenated into the format
            // pattern before formatting, so a "%" in any of them would be read as a format
            // specifier; the three arguments are inserted without URL encoding.
            String petition = String.format(ConfApp.DSBServerHost + "rest/v3/mob/cert/ca/%s/pins?" + CertificateRequest.VERSION + "=%s" + "&" + CertificateRequest.MACHINEID + "=%s", lk, version, machineID);
            URL u = new URL(petition);
            httpUrlConClient = (HttpURLConnection) u.openConnection();
            // The full request URL, licence value included, is logged before the request is sent.
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Request pins:"+petition,true);
            httpUrlConClient.setRequestMethod("GET");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            httpUrlConClient.setRequestProperty("Content-Type","application/json");

            int responseCode = httpUrlConClient.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Server Success reponse:pins download",true);
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2)," Server result Pins request:"+result,true);
            }else{
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Server fail reponse:"+responseCode,true);
            }
        }catch (Exception e){
            // On failure the stack trace is printed and the message is also logged, and the empty
            // result is returned.
            e.printStackTrace();
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"DSB Server error:"+e.toString(),true);
        }
        return result.toString();
    }

    /**
     * Downloads risk rules by GET from DSBServerHost + "rest/v3/mob/risk/<lk>/Android/rules" with
     * the same version and machine ID parameters as getLicencePINData; the body comes back with
     * "\n" after each line, or as an empty string on failure.
     */
    public String getBlockinConnectionRulesData(String lk,String version,String machineID) {

        HttpURLConnection httpUrlConClient;
        StringBuilder result = new StringBuilder();
        try {
            String petition = String.format(ConfApp.DSBServerHost + "rest/v3/mob/risk/%s/Android/rules?" + CertificateRequest.VERSION + "=%s" + "&" + CertificateRequest.MACHINEID + "=%s", lk, version, machineID);
            URL u = new URL(petition);
            httpUrlConClient = (HttpURLConnection) u.openConnection();
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Request risk rules:"+petition,true);
            httpUrlConClient.setRequestMethod("GET");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            httpUrlConClient.setRequestProperty("Content-Type","application/json");

            int responseCode = httpUrlConClient.getResponseCode();


            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Server success response: Risk rules download",true);
                // The entire rules response is logged after a successful download.
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Server result Risk rules:"+result,true);
            }else{
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Server fail reponse:"+responseCode,true);
            }
        }catch (Exception e){
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"DSB Server error:"+e.toString(),true);
            e.printStackTrace();
        }
        return result.toString();
    }


    /**
     * Posts the given data to DSBServerHost + "rest/v3/mob/updateCertificates" and returns the
     * response body with a "\n" after each line, or an empty string for a non-200 status or an
     * exception.
     */
    public String submitCertificateUpdate(String data) {
        HttpURLConnection httpUrlConClient;
        StringBuilder result = new StringBuilder();
        try {
            URL u = new URL(ConfApp.DSBServerHost + "rest/v3/mob/updateCertificates");
            httpUrlConClient = (HttpURLConnection) u.openConnection();
            httpUrlConClient.setDoOutput(true);
            httpUrlConClient.setDoInput(true);
            httpUrlConClient.setRequestMethod("POST");
            httpUrlConClient.setRequestProperty("Content-Type","application/json");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            // The log entry is written before the body is sent, so it appears even when the
            // connection then fails.
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Request pins update:"+ConfApp.DSBServerHost+"rest/v3/mob/updateCertificates data:"+data,true);
            OutputStream os = httpUrlConClient.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(data);
            osw.flush();
            osw.close();

            int responseCode = httpUrlConClient.getResponseCode();


            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Server success reponse:Pins update",true);
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Server result pin update:"+result,true);
            }else{
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"Server fail reponse:"+responseCode,true);
            }
        }catch (Exception e) {
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.connection_protector, DSBLogConf.getMethodName(2),"DSB Server error:"+e.toString(),true);
            e.printStackTrace();
        }
        return  result.toString();
    }


    /**
     * Fetches a public key by GET and returns a two-element array holding the "exponent" and
     * "modulus" strings; the array is always length 2, and its entries stay null on a non-200
     * status, an exception or unparsable JSON.
     */
    public String[] getClientPublickey(int publicKeyID,String license) {
        HttpURLConnection httpUrlConClient ;
        StringBuilder result = new StringBuilder();
        String exponent_modulus[] = new String[2];
        try {
            // configId and licenseKey are appended after "&", so ConfApp.PUBLIC_KEY_URL must
            // already carry a query string; an ID of 7 adds "&configId=7".
            String petition = String.format("%s&configId=%s&licenseKey=%s",ConfApp.PUBLIC_KEY_URL,publicKeyID, license);
            URL u = new URL(petition);
            httpUrlConClient = (HttpURLConnection) u.openConnection();
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            httpUrlConClient.setRequestMethod("GET");

            int responseCode = httpUrlConClient.getResponseCode();

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpUrlConClient.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = "";  
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                    result.append("\n");
                }
                reader.close();
                // The collected text, including the added "\n" characters, is parsed; JSONObject
                // ignores trailing whitespace after the closing brace.
                JSONObject jsonObj = new JSONObject(result.toString());
                exponent_modulus[0] = jsonObj.getString("exponent");
                // getString throws JSONException when a key is absent, so a reply with "exponent"
                // but no "modulus" returns the exponent in slot 0 and null in slot 1.
                exponent_modulus[1] =  jsonObj.getString("modulus");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return exponent_modulus;
    }


    /**
     * Downloads the cloud properties from ConfApp.DSB_CLOUD_PROPERTIES_URL by GET and, unlike the
     * other fetch methods, reads the body byte for byte, so its line endings are kept and no "\n"
     * is added.
     */
    public String getDSBCloudPropertiesData() {

        HttpURLConnection httpUrlConClient;
        String result = null;
        try {
            URL url = new URL(ConfApp.DSB_CLOUD_PROPERTIES_URL);
            httpUrlConClient = (HttpURLConnection) url.openConnection();
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.common, DSBLogConf.getMethodName(2),"Request risk rules:"+url,true);
            httpUrlConClient.setRequestMethod("GET");
            httpUrlConClient.setConnectTimeout(TIME_OUT_CONNECTION);
            httpUrlConClient.setRequestProperty("Content-Type","application/json");
            int responseCode = httpUrlConClient.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(httpUrlConClient.getInputStream());
                // Decoding happens once, after the whole body is read, so a multibyte character is
                // never split across chunks; new String without a charset uses the platform
                // default.
                result = new String(readBytes(in));
                in.close();
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.common, DSBLogConf.getMethodName(2),"Server success response: DSB Properties download",true);
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.common,DSBLogConf.getMethodName(2),"Server result DSB properties download:"+result,true);
            }else{
                ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.common,DSBLogConf.getMethodName(2),"Server fail reponse:"+responseCode,true);
            }
        }catch (Exception e){
            ESLog.sdk(myContext).log(TAG,"DSB", DSBLogConf.common,DSBLogConf.getMethodName(2),"DSB Server error:"+e.toString(),true);
            e.printStackTrace();
        }
        // null when the download failed
        return result;
    }


    /**
     * Reads the stream to its end and returns every byte read, giving a zero-length array for an
     * empty stream; IOException is passed on to the caller, and the stream is not closed here.
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        // read blocks until at least one byte is available and returns -1 only at end of stream; a
        // 2500-byte body can arrive as 1024, 1024 and 452 bytes, though chunk sizes depend on the
        // stream.
        while ((len = inputStream.read(buffer)) != -1) {
            // Only len bytes are copied, because the last read usually fills just part of the
            // buffer and the rest still holds old bytes.
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }
}
