package net.teldalix.dsb.web_protector.browser;

/**
 * Clase utilizada para almacenar la última url visitada, su fecha y el navegador usado
 */
public class BrowserURL {
	/**
	 * All fields stay null or 0 when no bookmark row is found.
	 */
	public BrowserType browserType;
	public String URL;
	public long millisDate;
}
