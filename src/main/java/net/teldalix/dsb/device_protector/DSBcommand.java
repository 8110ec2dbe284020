/*
 * Maps each command to the string code that executeDSBCommand compares against incoming values.
 */
package net.teldalix.dsb.device_protector;

public enum DSBcommand {

	UPDATE("1000"), 
	SCAN_DEVICE_STATUS("2000"), 
	SCAN_HOSTS("2100"), 
	RESTORE_HOSTS("2200"), 
	START_WEB_ANALYZER("3000"),
	SCAN_MALWARE("4000");
	
	private String value;

	public String getValue() {
		return value;
	}

	private DSBcommand(String action) {
		this.value = action;
	}

}
