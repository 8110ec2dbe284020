/*
 * Sends a user-identification report to the server in the background. setUsername chooses plain or
 * RSA-encrypted mode, and checkUserid does the work on an AsyncTask. The task hashes the username
 * with BCrypt, reads the stored license key, and in encrypted mode fetches the client's RSA public
 * key as hex exponent and modulus to encrypt the username. It then posts a JSON report with the
 * username, hash, license and device fingerprint. The controller is a lazily created singleton, so
 * the first Context given is the one kept.
 */
package net.teldalix.dsb.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.mindrot.jbcrypt.BCrypt;
import net.teldalix.dsb.application.ConnectionHelper;
import net.teldalix.dsb.application.DeviceProfile;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.json.JSONObject;

public class UsernameController{
	/**
	 * volatile lets the double-checked locking in createInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile UsernameController INSTANCE = null;
	
	private Context myContext;
	
	// Preferences Related Objects
	private SharedPreferences preferences;
	ConnectionHelper connection;

	private LicensingController licensingController;
	private DeviceProfile identificator;
	String machineID;
	String chainLicense;
	Object TAG = this;

	public static UsernameController getInstance(Context myContext) {
		createInstance(myContext);
		return INSTANCE;
	}
	private static void createInstance(Context myContext) {
		if(INSTANCE == null) {
			synchronized (UsernameController.class){
				if(INSTANCE == null) {
					INSTANCE = new UsernameController(myContext);
				}
			}
		}
	} 
	
	private UsernameController(Context context){
		myContext = context;
		
		// The license key is read from this file under license_key.
		preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		connection = new ConnectionHelper(myContext);
		licensingController = new LicensingController(myContext);
		identificator = new DeviceProfile(myContext);
	}
	
	
	public void setUsername(String username, int publicKeyID, boolean cipher) {

		if(cipher){
			// Encrypted mode needs a non-negative key id; a negative one only logs a message and
			// nothing is sent.
			if (publicKeyID>=0){
				checkUserid(username, publicKeyID, cipher );
			}
			else {
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.event, DSBLogConf.getMethodName(2), 
						"Unnable to set the username encrypted because the publicKeyID is null, pleate put a valid publicKeyID", true);
			}		
		}
		else {
			// -1 is passed because the key id is read only when cipher is true.
			checkUserid(username, -1, cipher );
		}

	}

	public void checkUserid(final String _username, final int publicKeyID, final boolean cipher) {

		new AsyncTask<Void,Void,Void> (){
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void... params) {

		try {
					String username = _username;
								
					// With a fixed salt, the same username always gives the same hash.
					String userHash = BCrypt.hashpw(_username, "$2a$07$pM0Hxp9aKqI63j9u0l6avV");	
					// A missing license_key gives an empty string, so license is not null at the
					// later check.
					String license = preferences.getString("license_key", "");
					if (cipher) {
						// Element 0 is used as the exponent and element 1 as the modulus, matching
						// getpublicKey's parameter order.
						String strarray [] = connection.getClientPublickey(publicKeyID, license);
						 RSAPublicKey publicKey = getpublicKey(strarray [0], strarray [1]);
						 // getpublicKey returns null when key construction fails; the task then
						 // stops without sending a report.
						 if (publicKey==null) {
								ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.event, DSBLogConf.getMethodName(2),
										"Unnable to retrieve a valid client public key", true);
								return 	null;
						 }
					username = RSAencrypt(username, publicKey);
					}
						if (username!= null && license!= null) {
							Log.d("LINK", username);
							Log.d("LINK", userHash);

							chainLicense = licensingController.getChainLicenseKey();
							machineID= identificator.getDeviceFingerprint();
							JSONObject userReport= new JSONObject();
							userReport.put("userId", username);
							userReport.put("userHash",userHash);
							userReport.put("license", license);
							// machineUserId carries the DeviceProfile fingerprint, not the
							// username.
							userReport.put("machineUserId", machineID);
							// The result is only logged; a failed send is not retried here.
							boolean wasSend = connection.postReportEventUser(userReport.toString());

							ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.event, DSBLogConf.getMethodName(2), 
									 String.format("Event Type - user - was sent succesful = %s | %s | %s", wasSend, _username, userHash), true);
						}
					} catch (Exception e) {					
				e.printStackTrace();
		 	}

				return null;
			}
		}.execute();

	}
	


	/**
	 * Both strings are read as base 16, so "10001" becomes exponent 65537; non-hex input throws
	 * NumberFormatException to the caller, while the key-factory failures below just leave null.
	 */
	public RSAPublicKey getpublicKey(String strexponent, String strmodulus){
	    BigInteger exponent = new BigInteger(strexponent, 16);
	    BigInteger modulus = new BigInteger( strmodulus, 16);
	    RSAPublicKey publicKey = null;
	    try {
	        KeyFactory key_factory =    KeyFactory.getInstance("RSA");
	        // RSAPublicKeySpec takes the modulus first, the reverse of this method's parameter
	        // order.
	        RSAPublicKeySpec rsaPublicKeySpec =  new RSAPublicKeySpec(modulus,exponent);
	     try{
	    	publicKey = (RSAPublicKey) key_factory.generatePublic(rsaPublicKeySpec);
	     }
	     catch (InvalidKeySpecException e) {
	      
			e.printStackTrace();
		}
	     } catch (NoSuchAlgorithmException e) {	     
			e.printStackTrace();
		}
	    return publicKey;  
	  }

	public String RSAencrypt(String content, Key RSAKey){
	    byte[] encodedBytes = null;
	    try {
	        // PKCS#1 v1.5 padding limits the plaintext to the key size in bytes minus 11, e.g. 245
	        // bytes of UTF-8 for a 2048-bit key.
	        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	        c.init(Cipher.ENCRYPT_MODE, RSAKey);
	        encodedBytes = c.doFinal(content.getBytes("UTF-8"));
	          
	    } catch (Exception e) {
	            e.printStackTrace();   
	    } 
	
	    String encryptContent = Base64.encodeToString(encodedBytes,Base64.DEFAULT); 
	    
		// Base64.DEFAULT wraps output with newlines; removing them gives one unbroken string for
		// the JSON report.
		String noBreaks = encryptContent.replace("\n","");	
	    return noBreaks;
	}
}
