package net.teldalix.dsb.web_protector.browser;

/**
 * HTML of the pages AntiphishingController.initDSBBlockPage writes to the app's files folder.
 * Each loader sends the browser on to the blocking page beside it, in the same language.
 */
public class BlockingPage {

	public static final String loader_en = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<meta http-equiv=\"refresh\" content=\"0; url=blocking.html\"><title>DSB</title></head>"
			+ "<body><a href=\"blocking.html\">Loading...</a></body></html>";

	public static final String loader_es = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<meta http-equiv=\"refresh\" content=\"0; url=blocking-es.html\"><title>DSB</title></head>"
			+ "<body><a href=\"blocking-es.html\">Cargando...</a></body></html>";

	public static final String english = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<title>Page blocked</title></head><body><h1>Page blocked</h1>"
			+ "<p>DSB blocked this page because it was detected as dangerous (phishing, pharming or malware).</p>"
			+ "</body></html>";

	public static final String spanish = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<title>P&aacute;gina bloqueada</title></head><body><h1>P&aacute;gina bloqueada</h1>"
			+ "<p>DSB bloque&oacute; esta p&aacute;gina porque fue detectada como peligrosa (phishing, pharming o malware).</p>"
			+ "</body></html>";
}
