/*
 * Holds the shared key strings used across this package: JSON record fields, preference names,
 * intent extra names and default notification texts. SMS_OBJ is a mutable static field that
 * carries the altered inbox message from the controller to the activity.
 */
package net.teldalix.dsb.sms_protector;

public class SMSProtectorPreferences {
	public final static String TAG = "SMS_SECURITY_API";
	public static final String IDMESSAGE = "IDMESSAGE";
	public static final String TIMESTAPMILLIS = "TimestampMillis";
	public static final String ORIGINATINGADDRESS = "OriginatingAddress";
	public static final String MESSAGEBODY = "MessageBody";
	public static final String VISIBILITY = "Visibility";
	/**
	 * Used twice: once as the preference name holding the JSON array of filtered numbers, and once
	 * as the key inside each array entry.
	 */
	public static final String NUMBERFILTER = "Numberfilter";
	/**
	 * The storage directory name used when no "license_key" preference exists.
	 */
	public static final String DIRDEFAULT = "dirdefault";
	//Intent
	public static SMSObject SMS_OBJ = null;
	/**
	 * Extra key for an altered message. Its inbox copy travels separately through the static
	 * SMS_OBJ above.
	 */
	public static final String  SMS_ID = "sms_id";
	public static final String SAVEALLMESSAGE = "SaveallMessage";
	//Notification SMS
	public static final String SMS_MESSAGE_NOTIFICATION = "sms_message_notification";
	public static final String SMS_TITLE_NOTIFICATION = "sms_title_notification";
	public static final String SMS_TITLE_DETECT_ES = "SMS Sospechoso";
	public static final String SMS_TITLE_DETECT_EN = "Rogue SMS Detected";
	public static final String SMS_TITLE_PRINCIPAL_ES = "SMS original";
	public static final String SMS_TITLE_FINAL_ES = "SMS alterado";
	public static final String SMS_TITLE_PRINCIPAL_EN = "SMS original";
	public static final String SMS_TITLE_FINAL_EN = "SMS altered";
	/**
	 * Preference key for a drawable resource id, where 0 falls back to the system alert icon.
	 */
	public static String SMS_ICON_NOTIFICATION = "sms_icon";
	public static final String SMS_DEFAULT_TITLE_ES = "¡Peligro! Amenaza con los SMS.";
	public static final String SMS_DEFAULT_MESSAGE_ES = "Se ha detectado actividad maliciosa relacionada con los SMS que puede ser calificada como alto riesgo.";
	public static final String SMS_DEFAULT_TITLE_EN = "Warning! Threat with the SMS.";
	public static final String SMS_DEFAULT_MESSAGE_EN = "A malicious high risk activity related with the SMS has been detected";
	/**
	 * Extra key for a message that has no stored record, kept distinct from SMS_ID so the two
	 * notification cases can be told apart.
	 */
	public static final String SMS_ID_NO = "sms_id_no";

}
