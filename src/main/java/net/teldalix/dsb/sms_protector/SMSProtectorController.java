/*
 * Keeps encrypted copies of received SMS messages in app-private files and checks them against the
 * device's SMS inbox to spot messages that were changed or never recorded. storeSecuredSMS
 * encrypts a JSON record and hands it to saveSMSFile, which writes one file per message, named by
 * its timestamp, in a directory named by the "license_key" preference. getListMessage reads those
 * files back, sorted by ascending id. scanMessage and getscanMessagelist both use the lowest
 * stored id as a cut-off when reading inbox rows. scanMessage raises a notification for each
 * mismatch, while getscanMessagelist returns the records with a State flag instead.
 */
package net.teldalix.dsb.sms_protector;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.teldalix.dsb.application.ConnectionHelper;
import net.teldalix.dsb.application.EncryptHelper;
import net.teldalix.dsb.licensing.UsernameController;
import net.teldalix.logging.DSBLogConf;
import net.teldalix.logging.ESLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSProtectorController {
	ConnectionHelper connection;
	String machineID;
	String chainLicense;
	/**
	 * Shared instance, published by double-checked locking in createInstance; volatile so a thread
	 * outside the lock never sees a half-built object.
	 */
	private static volatile SMSProtectorController INSTANCE = null;
	private Context myContext;
	private SharedPreferences preferences;
	private NotificationManager mNotificationManager;
	private EncryptHelper encryptHelper;
	// ESLog
	private Object TAG = this;
	/**
	 * The Context from the first call is the one kept; contexts passed on later calls are ignored.
	 * The constructor stays public, so separate instances can still be created directly.
	 */
	public static SMSProtectorController getInstance(final Context mContext) {
		createInstance(mContext);
		return INSTANCE;
	}

	private static void createInstance(final Context mContext) {
		if (INSTANCE == null) {
			synchronized (UsernameController.class) {
				if (INSTANCE == null) {
					INSTANCE = new SMSProtectorController(mContext);
				}
			}
		}
	}
	/**
	 * Only wires up platform services and the "dsb_preferences" store; no files or inbox data are
	 * touched until a method is called.
	 */
	public SMSProtectorController(Context context) {
		myContext = context;
		mNotificationManager = (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
		preferences = myContext.getSharedPreferences("dsb_preferences", Context.MODE_PRIVATE);
		encryptHelper = new EncryptHelper(context);
	}
	
	/**
	 * The record must hold a TIMESTAPMILLIS long, because that value becomes the file name. If the
	 * key is missing, the JSONException is printed and nothing is saved.
	 */
	public void storeSecuredSMS(JSONObject jsonMessage) {
		String encrypt = encryptHelper.encryptAESData(jsonMessage.toString());
		try {
			// A record with the same timestamp overwrites the earlier file, which is how
			// deleteMessage replaces a visible record with a hidden one.
			if (saveSMSFile(String.valueOf(jsonMessage.getLong(SMSProtectorPreferences.TIMESTAPMILLIS)), encrypt))
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.sms_protector, DSBLogConf.getMethodName(2),
						"saved secured SMS", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns true only when the write and both closes succeed. Any exception while writing leaves
	 * the result false, and a failure while closing resets it to false and logs the content.
	 */
	public boolean saveSMSFile(String fName, String content) {
		boolean saved = false;
		FileOutputStream streamOut = null;
		ObjectOutputStream objectOut = null;
		try {
			// Every method in this class recomputes the directory from the "license_key"
			// preference, falling back to DIRDEFAULT. If that preference changes, the files saved
			// earlier are no longer found.
			File directory = myContext.getDir(
					preferences.getString("license_key", SMSProtectorPreferences.DIRDEFAULT), Context.MODE_PRIVATE);
			if (!directory.exists())
				directory.mkdir();
			File filePath = new File(directory, fName);
			streamOut = new FileOutputStream(filePath);
			objectOut = new ObjectOutputStream(new BufferedOutputStream(streamOut));
			// The encrypted text is written as a serialized Java String, so getListMessage must
			// read it with ObjectInputStream.readObject and cast it back to String.
			objectOut.writeObject(content);
			saved = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				// Closing the ObjectOutputStream also flushes the BufferedOutputStream, so
				// buffered bytes reach the file before the raw stream is closed.
				if (objectOut != null) {
					objectOut.close();
					if (streamOut != null) {
						streamOut.close();
					}
				}
			} catch (IOException exx) {
				saved = false;
				ESLog.sdk(myContext).log(TAG, "DSB", DSBLogConf.sms_protector, DSBLogConf.getMethodName(2),
						"Error storing secured SMS:" + content, true);
				exx.printStackTrace();
			}
		}
		return saved;
	}

	/**
	 * With allmessage false, only records whose Visibility is true are returned. With true, hidden
	 * records are included too. Every returned object has State true, and the list is sorted by
	 * ascending id.
	 */
	public List<SMSObject> getListMessage(final Boolean allmessage) {
		List<SMSObject> listsms = new ArrayList<SMSObject>();
		try {
			File directory = myContext.getDir(
					preferences.getString("license_key", SMSProtectorPreferences.DIRDEFAULT), Context.MODE_PRIVATE);
			String[] children = directory.list();
			// Each file is handled in its own try. A file that fails to read, decrypt or parse, or
			// that lacks one of the expected keys, is skipped while the rest are still loaded.
			for (int i = 0; i < children.length; i++) {
				FileInputStream streamIn = null;
				ObjectInputStream objectinputstream = null;
				File filePath = new File(directory, children[i]);
				try {
					streamIn = new FileInputStream(filePath);
					objectinputstream = new ObjectInputStream(streamIn);
					String encryptedJson = (String) objectinputstream.readObject();
					String smsjson = encryptHelper.decryptAESData(encryptedJson);
					JSONObject jsonObject = new JSONObject(smsjson);
					SMSObject smsObject = new SMSObject();
					smsObject.id = jsonObject.getInt(SMSProtectorPreferences.IDMESSAGE);
					smsObject.MessageBody = jsonObject.getString(SMSProtectorPreferences.MESSAGEBODY);
					smsObject.OriginatingAddress = jsonObject.getString(SMSProtectorPreferences.ORIGINATINGADDRESS);
					smsObject.TimestampMillis = jsonObject.getLong(SMSProtectorPreferences.TIMESTAPMILLIS);
					smsObject.State = true;
					// A record is added at most once, because the second check only fires when
					// Visibility is false. For example, allmessage true plus Visibility false adds
					// it once through the second branch.
					if (jsonObject.getBoolean(SMSProtectorPreferences.VISIBILITY)) {
						listsms.add(smsObject);
					}
					if (allmessage) {
						if (!jsonObject.getBoolean(SMSProtectorPreferences.VISIBILITY)) {
							listsms.add(smsObject);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					try {
						if (objectinputstream != null) {
							objectinputstream.close();
						}
						if (streamIn != null) {
							streamIn.close();
						}
					} catch (IOException exx) {
						exx.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			Log.d("SMS_SECURITY_API", "Error getListMessage: " + e.getMessage());
		}
		// orden ascendente.
		Collections.sort(listsms, new Comparator<SMSObject>() {
			// Ascending order puts the lowest stored id at index 0. Both scan methods rely on
			// this, since they read listsms.get(0).id as their lower bound.
			public int compare(SMSObject obj1, SMSObject obj2) {
				Integer c1 = obj1.getId();
				Integer c2 = obj2.getId();
				return c1.compareTo(c2);
			}
		});
		return listsms;
	}

	/**
	 * The record is not erased. It is rewritten under the same timestamp file name with Visibility
	 * false, so getListMessage(false) hides it while scans, which load hidden records too, still
	 * compare against it.
	 */
	public void deleteMessage(SMSObject smsobject) {
		try {
			File directory = myContext.getDir(
					preferences.getString("license_key", SMSProtectorPreferences.DIRDEFAULT), Context.MODE_PRIVATE);
			File filePath = new File(directory, String.valueOf(smsobject.TimestampMillis));
			if (filePath.exists()) {
				filePath.delete();
			}
			// store it again, marked as hidden
			JSONObject jsonRoot = new JSONObject();
			try {
				jsonRoot.put(SMSProtectorPreferences.IDMESSAGE, smsobject.id);
				jsonRoot.put(SMSProtectorPreferences.TIMESTAPMILLIS, smsobject.TimestampMillis);
				jsonRoot.put(SMSProtectorPreferences.ORIGINATINGADDRESS, smsobject.OriginatingAddress);
				jsonRoot.put(SMSProtectorPreferences.MESSAGEBODY, smsobject.MessageBody);
				jsonRoot.put(SMSProtectorPreferences.VISIBILITY, false);
				// The rebuilt JSON carries the same five keys that getListMessage reads, so the
				// hidden copy stays readable.
				storeSecuredSMS(jsonRoot);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			Log.d("SMS_SECURITY_API", "Error deleteMessage: " + e.getMessage());
		}
	}

	/**
	 * Removes every file in the directory, both visible and hidden records, so later scans have no
	 * baseline to compare against.
	 */
	public void deleteAllMessage() {
		try {
			File directory = myContext.getDir(
					preferences.getString("license_key", SMSProtectorPreferences.DIRDEFAULT), Context.MODE_PRIVATE);
			String[] children = directory.list();
			for (int i = 0; i < children.length; i++) {
				File filePath = new File(directory, String.valueOf(children[i]));
				if (filePath.exists()) {
					filePath.delete();
				}
			}
		} catch (Exception e) {
			Log.d("SMS_SECURITY_API", "Error deleteAllMessage: " + e.getMessage());
		}
	}

	/**
	 * The NUMBERFILTER preference must hold a JSON array of objects, each with a NUMBERFILTER
	 * string. With the default empty string the JSONArray constructor throws, and the scan ends
	 * after logging. Nothing is queried when no records are stored.
	 */
	public void scanMessage() {

		try {

			JSONArray numbersSMS = new JSONArray(preferences.getString(SMSProtectorPreferences.NUMBERFILTER, ""));
			String[] list = new String[numbersSMS.length()];
			for (int i = 0; i < numbersSMS.length(); i++) {
				list[i] = ((JSONObject) numbersSMS.get(i)).getString(SMSProtectorPreferences.NUMBERFILTER);
			}

			Cursor cursor = null;

			// Hidden records are loaded as well, so a message the user deleted is still checked
			// for tampering.
			List<SMSObject> listsms = getListMessage(true);
			if (listsms.size() > 0) {
				for (String number : list) {
					try {
						// Only inbox rows whose address exactly equals the filter number are
						// returned. Columns are read by index: 0 is _id, 2 is address, 4 is date
						// and 5 is body.
						cursor = myContext.getContentResolver().query(Uri.parse("content://sms/inbox"),
								new String[] { "_id", "thread_id", "address", "person", "date", "body" },
								"address = ?", new String[] { number }, null);
					} catch (Exception ex) {
						Log.d("SMS_SECURITY_API", "Error reading inbox : " + ex.getMessage());
					}
					

					if (cursor != null) {
						if (cursor.moveToFirst()) {
							do {
								int idsmsdetect = cursor.getInt(0);
								// Example: with stored ids 5, 7 and 9, inbox row 3 is ignored, row
								// 7 is compared with its record, and row 8 has no record and
								// triggers the "unregistered" notification.
								if (idsmsdetect >= listsms.get(0).id) {
									String address = cursor.getString(2);
									long timestampMillis = cursor.getLong(4);
									String messageBody = cursor.getString(5);
									boolean band = false;
									for (SMSObject smsObject : listsms) {
										if (smsObject.id == idsmsdetect) {

											band = true;
											// Bodies are compared after trimming, so differences
											// only in leading or trailing whitespace do not count
											// as an alteration.
											if (!smsObject.MessageBody.toString().trim().equals(messageBody
													.toString().trim())) {
												// altered
												SMSObject smsObjectAlert = new SMSObject();
												smsObjectAlert.MessageBody = messageBody;
												smsObjectAlert.OriginatingAddress = address;
												smsObjectAlert.TimestampMillis = timestampMillis;
												createSmsNotificaction(smsObjectAlert, idsmsdetect, smsObject);
											}
										}

									}
									// band stays false only when no stored record shares this
									// inbox _id.
									if (!band) {
										// not registered in the stored SMS list
										SMSObject smsObjectAlert = new SMSObject();
										smsObjectAlert.MessageBody = messageBody;
										smsObjectAlert.OriginatingAddress = address;
										smsObjectAlert.TimestampMillis = timestampMillis;

										createSmsNotificactionNoregister(smsObjectAlert, idsmsdetect);
									}

								}

							} while (cursor.moveToNext());

						}
						cursor.close();
					} else {
						Log.w("SMS_SECURITY_API", "Error scanMessage, check permission for reading SMS inbox ");
					}
				}
			}
		} catch (JSONException e) {
			Log.d("SMS_SECURITY_API", "Error scanMessage: " + e.getMessage());
		}

	}

	/**
	 * Unlike scanMessage, this reports results in a list instead of notifications. Stored records
	 * get State false when the inbox body differs, and inbox-only messages are appended with State
	 * false. The list is empty when nothing is stored.
	 */
	public List<SMSObject> getscanMessagelist() {
		List<SMSObject> listsms = getListMessage(true);
		List<SMSObject> listdetect = new ArrayList<SMSObject>();
		Cursor cursor = null;
		try {
			if (listsms.size() > 0) {
				// No address filter here, so every inbox row at or above the lowest stored id is
				// checked, not just the filtered numbers.
				cursor = myContext
						.getContentResolver()
						.query(Uri.parse("content://sms/inbox"),
								new String[] { "_id", "thread_id", "address", "person", "date", "body" }, null,
								null, null);

				if (cursor.moveToFirst()) {
					do {
						int idsmsdetect = cursor.getInt(0);
						if (idsmsdetect >= listsms.get(0).id) {
							String address = cursor.getString(2);
							long timestampMillis = cursor.getLong(4);
							String messageBody = cursor.getString(5);
							boolean band = false;
							// pos advances in step with the loop, so listsms.get(pos) is the same
							// object as smsObject.
							int pos = 0;
							for (SMSObject smsObject : listsms) {
								if (smsObject.id == idsmsdetect) {
									band = true;
									if (!smsObject.MessageBody.toString().trim()
											.equals(messageBody.toString().trim())) {
										// altered
										listsms.get(pos).State = false;
									}
								}
								pos++;
							}
							if (!band) {
								// not registered in the stored SMS list
								SMSObject smsObjectAlert = new SMSObject();
								smsObjectAlert.MessageBody = messageBody;
								smsObjectAlert.OriginatingAddress = address;
								smsObjectAlert.TimestampMillis = timestampMillis;
								smsObjectAlert.State = false;
								// Unregistered messages are gathered separately and appended after
								// the cursor loop, so the list is not modified while it is being
								// iterated.
								listdetect.add(smsObjectAlert);
							}

						}
					} while (cursor.moveToNext());
				}
				// agregados nuevos SMS
				for (SMSObject smsObject : listdetect) {
					listsms.add(smsObject);
				}

			}
		} catch (Exception e) {
			Log.d("SMS_SECURITY_API", "Error scanMessage: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// orden descendente.
		Collections.sort(listsms, new Comparator<SMSObject>() {
			// Reverses the order used by getListMessage, returning the highest id first.
			public int compare(SMSObject obj1, SMSObject obj2) {
				Integer c1 = obj1.getId();
				Integer c2 = obj2.getId();
				return c2.compareTo(c1);
			}
		});

		return listsms;
	}

	/**
	 * The intent carries SMS_ID_NO together with the inbox copy of the message, and this
	 * notification is not set to auto-cancel.
	 */
	private void createSmsNotificactionNoregister(SMSObject smsdectect, int idsmsdetect) {

		String language = myContext.getResources().getConfiguration().locale.getLanguage();

		String sms_message_notification = preferences.getString(SMSProtectorPreferences.SMS_MESSAGE_NOTIFICATION, null);
		String sms_title_notification = preferences.getString(SMSProtectorPreferences.SMS_TITLE_NOTIFICATION, null);
		int smsIcon = preferences.getInt(SMSProtectorPreferences.SMS_ICON_NOTIFICATION, 0);

		// Stored title and message text take priority. When none is stored, the device language
		// picks the text: "es" gives Spanish and any other language gives English.
		if (sms_title_notification == null) {
			if (language.equalsIgnoreCase("es")) {
				sms_title_notification = SMSProtectorPreferences.SMS_DEFAULT_TITLE_ES;
			} else {
				sms_title_notification = SMSProtectorPreferences.SMS_DEFAULT_TITLE_EN;
			}

		}
		if (sms_message_notification == null) {
			if (language.equalsIgnoreCase("es")) {
				sms_message_notification = SMSProtectorPreferences.SMS_DEFAULT_MESSAGE_ES;
			} else {
				sms_message_notification = SMSProtectorPreferences.SMS_DEFAULT_MESSAGE_EN;
			}
		}
		// A stored icon of 0 means "not set", so the system alert icon is used instead.
		if (smsIcon == 0) {
			smsIcon = android.R.drawable.ic_dialog_alert;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(myContext);
		mBuilder.setContentTitle(sms_title_notification).setContentText(sms_message_notification);
		mBuilder.setSmallIcon(smsIcon);
		// The pattern alternates off and on durations in milliseconds: wait 0, vibrate 100, pause
		// 200, vibrate 300.
		long[] vibrate = { 0, 100, 200, 300 };
		mBuilder.setVibrate(vibrate);
		mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

		Intent resultIntent = new Intent(myContext, SMSActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		resultIntent.putExtra(SMSProtectorPreferences.SMS_ID_NO, idsmsdetect);
		// data show in screen SHOW SMS.
		resultIntent.putExtra(SMSProtectorPreferences.TIMESTAPMILLIS, smsdectect.getTimestampMillis());
		resultIntent.putExtra(SMSProtectorPreferences.MESSAGEBODY, smsdectect.getMessageBody());
		resultIntent.putExtra(SMSProtectorPreferences.ORIGINATINGADDRESS, smsdectect.getOriginatingAddress());
		// The inbox _id is both the request code and the notification id, so a later alert for the
		// same message replaces the earlier one, while alerts for different messages coexist.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(myContext, idsmsdetect, resultIntent, 0);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(idsmsdetect, mBuilder.build());
	}

	/**
	 * The three extras hold the stored original, while the inbox version that differs is passed
	 * through the static SMS_OBJ. Tapping the notification dismisses it.
	 */
	public void createSmsNotificaction(SMSObject smsdetect, int idsmsdetect, SMSObject sms) {

		String language = myContext.getResources().getConfiguration().locale.getLanguage();

		String sms_message_notification = preferences.getString(SMSProtectorPreferences.SMS_MESSAGE_NOTIFICATION, null);
		String sms_title_notification = preferences.getString(SMSProtectorPreferences.SMS_TITLE_NOTIFICATION, null);
		int smsIcon = preferences.getInt(SMSProtectorPreferences.SMS_ICON_NOTIFICATION, 0);

		if (sms_title_notification == null) {
			if (language.equalsIgnoreCase("es")) {
				sms_title_notification = SMSProtectorPreferences.SMS_DEFAULT_TITLE_ES;
			} else {
				sms_title_notification = SMSProtectorPreferences.SMS_DEFAULT_TITLE_EN;
			}

		}
		if (sms_message_notification == null) {
			if (language.equalsIgnoreCase("es")) {
				sms_message_notification = SMSProtectorPreferences.SMS_DEFAULT_MESSAGE_ES;
			} else {
				sms_message_notification = SMSProtectorPreferences.SMS_DEFAULT_MESSAGE_EN;
			}
		}
		if (smsIcon == 0) {
			smsIcon = android.R.drawable.ic_dialog_alert;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(myContext);
		mBuilder.setContentTitle(sms_title_notification).setContentText(sms_message_notification);
		mBuilder.setAutoCancel(true);
		mBuilder.setSmallIcon(smsIcon);
		long[] vibrate = { 0, 100, 200, 300 };
		mBuilder.setVibrate(vibrate);
		mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

		Intent resultIntent = new Intent(myContext, SMSActivity.class);
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This is a static field, so only the most recent altered message is held. An older
		// notification opened later will show whichever inbox copy was set last.
		SMSProtectorPreferences.SMS_OBJ = smsdetect;
		resultIntent.putExtra(SMSProtectorPreferences.SMS_ID, idsmsdetect);
		// data show in screen SHOW SMS.
		resultIntent.putExtra(SMSProtectorPreferences.TIMESTAPMILLIS, sms.getTimestampMillis());
		resultIntent.putExtra(SMSProtectorPreferences.MESSAGEBODY, sms.getMessageBody());
		resultIntent.putExtra(SMSProtectorPreferences.ORIGINATINGADDRESS, sms.getOriginatingAddress());

		PendingIntent resultPendingIntent = PendingIntent.getActivity(myContext, idsmsdetect, resultIntent, 0);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(idsmsdetect, mBuilder.build());

	}

}
