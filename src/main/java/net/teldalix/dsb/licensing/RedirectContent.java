/*
 * Holds three package-visible strings; the empty constructor sets nothing.
 */
package net.teldalix.dsb.licensing;

public class RedirectContent {
	String crossvalidation;
	String phish;
	String malware;
	
	public RedirectContent(){
		
	}
}
