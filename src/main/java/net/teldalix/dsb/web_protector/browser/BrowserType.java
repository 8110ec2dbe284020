/*
 * Identifies which of the three handled browsers a URL concerns.
 */
package net.teldalix.dsb.web_protector.browser;

public enum BrowserType {
	CHROME,
	NATIVE,
	NEW_NATIVE
}
