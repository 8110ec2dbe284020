/*
 * Holds the server endpoint templates built on ConfApp.DSBServerHost, some with a %s placeholder,
 * and the preference keys that ConnectionController uses. It writes the two current-rules keys
 * when parsing downloaded rules and reads the app-integrity key during the factor check.
 */
package net.teldalix.dsb.connection_protector;

import net.teldalix.dsb.application.ConfApp;

public class ConnectionPreferences {
	
	//URLs
	public static final String PIN_URL = ConfApp.DSBServerHost + "rest/v3/mob/cert/ca/%s/pins";
	public static final String UPDATE_PIN_URL = ConfApp.DSBServerHost + "rest/v3/mob/updateCertificates";
	public static final String BLOCKING_RULE_URL =  ConfApp.DSBServerHost + "rest/v3/mob/risk/%s/Android/rules";

	//Preferences Constants
	public static final String UNKOWN_APP_INTEGRITY_BLOCKING_SP = "unknown_app_integrity";
	public static final String CURRENT_RISK_RULES_SP = "current_risk_rules"; //Blocking rules persisted
	public static final String SUCESS_PIN_UPDATE = "succes_pin_update";
	public static final String CURRENT_EVENT_RULES_SP = "current_event_risk_rules";
	public static final String CURRENT_FAILED_CERTIFICATES_SP = "current_failed_certificates";
	
}
