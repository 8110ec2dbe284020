/*
 * Activity opened with a data URI that carries uid0 and hid0 query parameters. When both are
 * present, a background task finds the license of the protected site whose URL occurs in the
 * cached current_url. It then posts a JSON report holding the user ID, the hash, that license and
 * the device fingerprint. When the task ends, the activity finishes and the process exits.
 */
package net.teldalix.dsb.device_protector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import net.teldalix.dsb.DSB;
import net.teldalix.dsb.application.ConnectionHelper;
import net.teldalix.dsb.application.DeviceProfile;
import net.teldalix.dsb.licensing.LicensingController;
import net.teldalix.dsb.licensing.protected_sites.ProtectedSite;

import org.json.JSONObject;

public class DSBCommandActivity extends Activity {

	private Context myContext;
	private DeviceProfile identificator;
	private LicensingController licensingController;
	String machineID, chainLicense;
	private ConnectionHelper connection;
	private SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.myContext = this;
		// finish only marks the activity to close; the rest of onCreate still runs.
		finish();
		
		licensingController = new LicensingController(this);
		identificator = new DeviceProfile(myContext);
		connection = new ConnectionHelper(myContext);
		preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		Uri uri=getIntent().getData();
		
		String userID=uri.getQueryParameter("uid0");
		String hid0ID=uri.getQueryParameter("hid0");
		
		if (userID != null && hid0ID != null) {
			// Spaces in both values become '+' before they are used.
			checkUserid(userID.replace(" ","+"), hid0ID.replace(" ","+"));
		}
	}
	
	/**
	 * Only the update code starts work; the other known codes and any unknown value do nothing.
	 */
	public void executeDSBCommand(String value) {
		if (value.equals(DSBcommand.UPDATE.getValue())) {
			DSB.sdk(myContext).update();
			
		}else if(value.equals(DSBcommand.SCAN_DEVICE_STATUS.getValue())){
			// no action
		}else if(value.equals(DSBcommand.SCAN_HOSTS.getValue())){
			// no action
		}else if(value.equals(DSBcommand.RESTORE_HOSTS.getValue())){
			// no action
		}else if(value.equals(DSBcommand.START_WEB_ANALYZER.getValue())){
			// no action
		}
		
		else if(value.equals(DSBcommand.SCAN_MALWARE.getValue())){
			// no action
		}
	}

	public void checkUserid(final String userID, final String hid0ID) {
	
			new AsyncTask<Void, Void, Void>() {
				
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);
					finish();
					// Runs even after a caught failure, because doInBackground still returns, so
					// every started report ends the whole process.
					System.exit(0);
				}
				@Override
				protected Void doInBackground(Void... params) {
					try {
										
						String cacheURL =preferences.getString("current_url", null);
						ArrayList<ProtectedSite> protectedSites=licensingController.getAllProtectedSites();
						String license=null;
						
						// The last matching site wins when several URLs occur in the cached URL.
						for (ProtectedSite protectedSite : protectedSites) {
							if(cacheURL.contains(protectedSite.url)){
							license=protectedSite.lk;
							}
						}
						// No report is posted when no site matched, because the license stays
						// null.
						if (userID != null&&license!=null) {
							
							chainLicense = licensingController
									.getChainLicenseKey();

							machineID = identificator.getDeviceFingerprint();
							JSONObject userReport = new JSONObject();
							userReport.put("userId", userID);
							userReport.put("userHash", hid0ID);
							userReport.put("license", license);
							userReport.put("machineUserId",machineID);
							
							boolean wasSend = connection.postReportEventUser(userReport.toString());
							Log.d("EVENT",String.format("Event Type - user - was sent succesful = %s", wasSend));
						}
						
						return null;
						
					} catch (Exception e) {
						e.printStackTrace();
					}

					return null;

				}

			}.execute();
		
	
	}

}
