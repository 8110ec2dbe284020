/*
 * Lists identifiers matching most of Event's column-name constants, with no behavior.
 */
package net.teldalix.dsb.licensing.events;

public enum EventMap {
	
	EVENT_TYPE,
	MACHINE_USER_ID,
	DATE_TIME,
	LICENSE_KEY,
	VERSION,
	DATA,
	EXTRADATA,
	SEND,
	OSName,
	OSVERSION,
	MODEL	

}
