package net.teldalix.dsb.application;

/**
 * dsb_host is read from the Java system property "dsb_host" when this class is loaded (default:
 * the maker's server), and every URL below is built on it, so the property must be set before
 * ConfApp is first used.
 */
public class ConfApp 
{
	
	/* DSB SDK version */
	public final static String DSB_SDK_VERSION = "DSB_SDK_V3.3.1";
	
	/* dsb hosts */
	public final static String dsb_host = System.getProperty("dsb_host", "https://api.vendor.example/");
	
	/**
	 * No URL in this class is built from dsb_host_v1, so changing it leaves every URL below
	 * untouched.
	 */
	public final static String dsb_host_v1 = "https://legacy.vendor.example/";
	
	/* dsb public key server */
	public final static String DSBServerPblKeyHost = dsb_host + "dsbkeystoreserver/";
	
	/* DSB server */
	public final static String DSBServerHost = dsb_host + "dsbserver/";
	
	/* DSB cloud properties URL */
	public final static String DSB_CLOUD_PROPERTIES_URL = dsb_host + "mobile_properties/android_properties";
	
	/* Licenses */
	public final static String LICENSE_URL = DSBServerHost + "rest/v3/client_from_key_controllerV5";
	
	/* Reports */
	public final static String EVENTS_URL = DSBServerHost + "v3/event_report.htm?version=3";
	/**
	 * The REST endpoints share DSBServerHost as prefix, so this resolves to dsb_host +
	 * "dsbserver/rest/device/status".
	 */
	public final static String EVENTS_URL_STATUS = DSBServerHost + "rest/device/status";
	public final static String EVENTS_URL_APP = DSBServerHost + "rest/app/analyze";
	
	public final static String EVENTS_USER = DSBServerHost + "rest/users/addNewUser";
	
	/* DSB RSA public key URL */
	public final static String PUBLIC_KEY_URL = DSBServerPblKeyHost + "v1/publicKey?appName=mobile_sdk";
	
	/* shared preferences */
	public static final String SHARED_PREFERENCES = "dsb_preferences";
	/* licenses */
	public static final String LICENSES_SP = "licenses"; 
	/**
	 * The keys below name entries in the SHARED_PREFERENCES store. Renaming a key makes values
	 * saved under the old name unreachable after an upgrade.
	 */
	public static final String GENERAL_LICENSES_SP = "general_license_sp";
	/* protected sites */
	public static final String PROTECTED_SITES_SP = "protected_sites"; 
	/* DSB version */
	public static final String DSB_VERSION_SP = "dsb_version";
	/* unknown */
	public static final String UNKNOWN = "UNKNOWN";
	/* device ID  */
	public static final String DEVICE_ID_SP = "deviceID";
	/* install success */
	public static final String INSTALL_EVENT_SP = "intsall_event_success";
	/**
	 * The key spelling "intsall" must stay as it is, or values already stored under it are no
	 * longer found.
	 */
	public static final String INSTALL_EVENT_YEAR_SP = "intsall_event_year";
	/* last 24h report */
	public static final String LAST_DAILY_DATE_SP = "last_daily_date";
	/* last update date */
	public static final String LAST_UPDATE_DATE_SP = "last_update_date";
	public static final String UPDATING_ONGOING = "success_update";
	/* OS */
	public static final String OS = "Android";
	/* last response license */
	public static final String LAST_RESPONSE_LICENSE_SP = "last_response_license";
	public static final String LICENSE_KEY_SP = "license_key";
	/* start update */
	public final static String START_UPDATE = "start_update";
	public final static String SUBMIT_EVENTS_SP = "submit_events";
	/* automatic updates SP */
	public final static String AUTOMATIC_UPDATES_SP = "automatic_update";
	/* first run SP */
	public final static String FIRST_RUN_SP = "first_run";
	/* update interval */
	public final static String UPDATE_INTERVAL_SP = "update_interval";
	/**
	 * Read as milliseconds, 7200000 is two hours (2 × 3600 × 1000).
	 */
	public final static long DEFAULT_UPDATE_INTERVAL = 7200000;
	/* json version */
	public final static String VERSION_JSON = "1.0";
	/* apk version */
	public final static String VERSION_APP = "1.0";
	/* automatic app status SP */
	public final static String AUTOMATIC_APP_STATUS_SP = "automatic_app_status_scan";
	/* salt value */
	public static final String SALT_LEN = "$2a$07$SALTPLACEHOLDER0000000";
	
	/* code request for action an update notification */
	public final static int  REQUEST_CODE_UPDATE = 2001;
	/* latitud */
	public final static String latitud = "Latitud";
	/* longitud */
	public final static String longitud = "Longitud";
	/* malware scanning ongoing */
	public final static String MALWARE_SCANNING_ONGOING = "malware_scanning_ongoing";
	/* pblic key module number */
	public static final String DSB_PBLKEY_MODULUS = "20367665732981853041971676977128349440656561919432696267580577166019891000990443665209854067668041969812322396950720047775683601097985210158710292857721612868552405050534015109129406478635991746325556637961424457224281688116408723422191734012259435913850597113869204276058036193716634072416533438393048224828605293582301992277541557337681913808617415645596804794192170263368171868772358393907329689529745244411796143193147550951810523989398223846710476893439170801048871408032714868495997852423159741159969907355723985344948066450672315602926504732174297384206821330162141645565276558638025044118549409742054410676277";
	/* public key exponent */
	public static final String DSB_PBLKEY_EXPONENT = "65537";
	
}
