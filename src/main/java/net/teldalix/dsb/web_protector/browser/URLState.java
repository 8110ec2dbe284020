/*
 * Bundles a url with phishing, pharming and malware flags, a pharming IP and its browser.
 */
package net.teldalix.dsb.web_protector.browser;

public class URLState {
	public boolean isPhishing;
	public boolean isPharming;
	public boolean isMalwareApp;
	public boolean isMalware;
	public String pharmingIP;
	public BrowserType currentBrowser;
	public String url;
}
