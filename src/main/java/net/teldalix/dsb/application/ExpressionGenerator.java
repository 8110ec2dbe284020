/*
 * Turns a URL string into a canonical form and derives from it a set of host variants and path
 * prefixes. isValidURL is the entry point. It runs canonicalizeUrl, which calls splitUrl, escape,
 * canonicalizeHost, canonicalizeIP and canonicalizePath. It then splits the result again and fills
 * hostList through makeHostList, and fills pathExpressionList from the path and query.
 * getDSBExpressions reads both lists, so isValidURL must have returned true first, either called
 * directly or through the String constructor. Each call to isValidURL overwrites the shared
 * fields.
 */
package net.teldalix.dsb.application;

import android.annotation.SuppressLint;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionGenerator {
	/**
	 * Result of the last isValidURL call; it stays false when the URL is rejected at any step.
	 */
	private boolean isValid;
	private String canonicalURL_;
	/**
	 * Path variants from the most specific to "/", each starting with "/"; rebuilt on every
	 * isValidURL call.
	 */
	private ArrayList<String> pathExpressionList;
	/**
	 * The full host first, then its shorter dotted suffixes; for an IP host, only the dotted-quad
	 * form.
	 */
	private ArrayList<String> hostList;

	public ArrayList<String> getPathExpressionList() {
		return pathExpressionList;
	}

	public ArrayList<String> getHostList() {
		return hostList;
	}

	public void setPathExpressionList(ArrayList<String> pathExpressionList) {
		this.pathExpressionList = pathExpressionList;
	}

	public void setHostList(ArrayList<String> hostList) {
		this.hostList = hostList;
	}

	public ExpressionGenerator() {
		setValid(false);
	}

	/**
	 * Runs validation immediately; callers read the outcome through isValid() because a
	 * constructor cannot return it.
	 */
	public ExpressionGenerator(String url) {
		isValidURL(url);
	}

	public boolean isValidURL(String url) {
		isValid = false;
		if (url != null) {
			String canonicalURL = canonicalizeUrl(url);
			this.pathExpressionList = new ArrayList<String>();
			this.pathExpressionList.clear();
			List<String> hostList = new ArrayList<String>();
			hostList.clear();

			if (canonicalURL != null && canonicalURL.length() > 0) {
				String[] splittedURL = splitUrl(canonicalURL);
				List<String> pathParts = new ArrayList<String>();
				// makeHostList writes the hostList field itself.
				if (!makeHostList(splittedURL[1])) {
					return false;
				}

				// The query-bearing form is added before the bare path so the most specific entry
				// comes first.
				if (splittedURL[3] != null && splittedURL[3].length() > 0) { // if
																				// query
																				// portion

					pathExpressionList.add(splittedURL[2] + "?" + splittedURL[3]);
				}
				pathExpressionList.add(splittedURL[2]);
				// For "/x/y/z.html" this yields "", "x", "y", "z.html"; "/" alone yields an empty
				// array, hence the isEmpty guard below.
				String[] split = splittedURL[2].trim().split("/");

				for (int i = 0; i < split.length; i++)
					pathParts.add(split[i]);
				// Keeps the leading empty part plus at most two directory names, so prefixes never
				// go deeper than two levels.
				while (pathParts.size() > 3)
					pathParts.remove(pathParts.size() - 1);

				// If the original path has fewer than four segments, cut the
				// last level (the file part)
				if (splittedURL[2].split("/").length < 4 && !pathParts.isEmpty()) {
					pathParts.remove(pathParts.size() - 1);
				}
				// The first part is the empty text before the leading "/", so the join already
				// starts with "/" ("/a/b.html" gives "/a/"); that part alone is the root, added below.
				while (pathParts.size() > 1) {
					pathExpressionList.add(JoinSlash(pathParts) + "/");
					pathParts.remove(pathParts.size() - 1);
				}
				// A bare "/" path is already in the list, and this check stops it being added
				// twice.
				if (!splittedURL[2].equals("/")) {
					pathExpressionList.add("/");
				}
				isValid = true;
				return true;
			}
		}
		return isValid;
	}

	/**
	 * Joins only the first host (the full canonical host) with each path entry. It relies on a
	 * prior successful isValidURL, which leaves hostList non-empty.
	 */
	public List<String> getDSBExpressions() {
		List<String> elist = new ArrayList<String>();
		String path = new String();
		for (int i = 0; i < pathExpressionList.size(); i++) {
			path = pathExpressionList.get(i);
			String p = hostList.get(0) + path;
			elist.add(p);
		}
		return elist;
	}

	/**
	 * Returns false only when a non-IP host has fewer than two dot-separated labels.
	 */
	boolean makeHostList(String host) {
		String ip = canonicalizeIP(host);
		hostList = new ArrayList<String>();
		if (ip != null && ip.length() > 0) {
			// this is ip
			hostList.add(ip);
			return true;
		} else {
			String[] hostSplit = host.split("\\.");

			if (hostSplit.length < 2) {
				return false;
			}

			// Suffixes start at label index max(1, n-5) and stop before the last label. For
			// "a.b.c.d.e.f.g" (n=7) the loop starts at 2: "c.d.e.f.g", "d.e.f.g", "e.f.g", "f.g".
			int start = hostSplit.length - 5;
			int stop = hostSplit.length - 1;
			if (start <= 0) {
				start = 1;
			}

			hostList.add(host);

			for (; start < stop; start++) {
				String h = new String();
				for (int i = start; i < hostSplit.length; i++) {
					if (i == hostSplit.length - 1) {
						h += hostSplit[i];
					} else {
						h += hostSplit[i] + ".";
					}
				}
				hostList.add(h);
			}
			return true;
		}
	}

	public String canonicalizeUrl(String url) {
		String tmpUrl = url;
		String[] splittedUrl;

		tmpUrl = url.split("#")[0];// remove fragment

		tmpUrl = tmpUrl.trim();
		tmpUrl = tmpUrl.replace("\t", "").replace("\r", "").replace("\n", "");

		tmpUrl = this.escape(tmpUrl);
		splittedUrl = splitUrl(tmpUrl);
		// A URL without a scheme is read as http, and it is re-split so the "//" host prefix is
		// recognised.
		if (splittedUrl[0] == null || splittedUrl[0].length() == 0) {
			tmpUrl = "http://" + tmpUrl;
			splittedUrl = splitUrl(tmpUrl);
		}

		// Matching is case-sensitive, so only lowercase "http", "https" and "ftp" pass.
		if (!Protocols.containsKey(splittedUrl[0])) {
			return new String();
		}

		// there is a layer of '@'-based user:pass thing that could appear
		// ahead of the host name, get rid of it here.
		String regex = "^(?:.*@)?([^:]*)(?::(\\d+))?$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(splittedUrl[1]);
		// Group 1 is the host after any "user:pass@" part, and group 2 holds the port digits if
		// present.
		if (splittedUrl[1].matches(regex)) {
			List<String> hostSplit = new ArrayList<String>();
			if (matcher.find()) {
				String text = matcher.group(0); // get the entire match
				String text1 = matcher.group(1); // get the matched subsequence
													// by its group number
				String text2 = matcher.group(2);
				hostSplit.add(text);
				hostSplit.add(text1);
				hostSplit.add(text2 == null ? "" : text2);
			}

			if (hostSplit.get(0) == null || hostSplit.get(0).length() == 0) {
				return new String();
			}
			splittedUrl[1] = hostSplit.get(1);
			String port = hostSplit.get(2);

			// canonicalize resulting host
			splittedUrl[1] = canonicalizeHost(splittedUrl[1]);
			if (splittedUrl[1] == null || splittedUrl[1].length() == 0) {
				return new String();
			}

			// if the port isn't a default for the protocol, include it.
			if (port != null && port.length() > 0) {
				// The port is dropped when it equals the scheme default. Digits beyond int range
				// make parseInt throw NumberFormatException.
				if (Protocols.get(splittedUrl[0]) != Integer.parseInt(port))
					splittedUrl[1] += ":" + port;
			}

			// get canonical path
			splittedUrl[2] = canonicalizePath(splittedUrl[2]);

			tmpUrl = splittedUrl[0] + "://" + splittedUrl[1] + splittedUrl[2];

			// if query string is given, append it here
			char lastChar = url.charAt(url.length() - 1);
			if ((splittedUrl[3] != null && splittedUrl[3].length() > 0) || lastChar == '?') {
				tmpUrl += "?" + splittedUrl[3];
			}
		} else
			return new String();

		return tmpUrl;
	}

	/**
	 * Lowercases and escapes the host, then uses the dotted-quad form if it parses as an IP.
	 * Otherwise it removes whitespace and collapses dot runs: ".Example..com." becomes
	 * "example.com".
	 */
	@SuppressLint("DefaultLocale")
	public String canonicalizeHost(String host) {

		String canonicalHost = escape(host.toLowerCase());

		String canonicalIp = canonicalizeIP(canonicalHost);
		if (canonicalIp != null && canonicalIp.length() > 0) {
			canonicalHost = canonicalIp;
		} else {
			canonicalHost = canonicalHost.replaceAll("\\s", "");
			String[] split = canonicalHost.split("\\.+");
			canonicalHost = JoinDot(split);
		}

		return canonicalHost;
	}

	/**
	 * Accepts decimal, octal (leading 0) and hex (0x) parts, with one to four of them, and returns
	 * "" when the text is not such a form.
	 */
	public String canonicalizeIP(String ip) {
		String tmpIp = ip;
		String[] splittedIP;
		List<Byte> ipBytes = new ArrayList<Byte>();

		// Handles a dotted quad followed by exactly one space: matches() needs the whole string to
		// fit, and the space is dropped.
		if (ip.length() <= 15) {
			String ipwithtrailingspacerx = "^(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}) ";
			Pattern pattern = Pattern.compile(ipwithtrailingspacerx);
			Matcher matcher = pattern.matcher(ip);

			if (ip.matches(ipwithtrailingspacerx)) {
				splittedIP = new String[4];
				if (matcher.find()) {
					splittedIP[0] = matcher.group(0);
					splittedIP[1] = matcher.group(1);
				}

				if (splittedIP[1] != null && splittedIP[1].length() > 0) {
					tmpIp = splittedIP[1];
				}
			}
		}

		String expIP = "^((0x[0-9a-fA-F]+|[0-9\\.])+)$";
		if (!tmpIp.matches(expIP)) {
			return new String();
		}
		// Any part with a leading 0 followed by an 8 or 9 turns off octal for every part, so
		// "010.09" reads "010" as decimal 10.
		String expOct = "(^|\\.)0\\d*[89]";
		boolean allow_octal = !Pattern.compile(expOct).matcher(tmpIp).find();
		splittedIP = tmpIp.split("\\.");
		if (splittedIP.length > 4) {
			return new String();
		}

		for (int i = 0; i < splittedIP.length; i++) {

			int base = 10;

			String expBase = "^0x([a-fA-F0-9]+)$";
			if (splittedIP[i].matches(expBase)) {
				base = 16;
			} else {
				String expBase1 = "^0([0-7]+)$";
				if (splittedIP[i].matches(expBase1) && allow_octal) {
					base = 8;
				} else {
					String expBase2 = "^(\\d+)$";
					if (!splittedIP[i].matches(expBase2)) {
						return new String();
					}
				}
			}

			// A part too long for a long makes valueOf throw NumberFormatException.
			long n = Long.valueOf(base == 16 ? splittedIP[i].substring(2) : splittedIP[i], base);
			// A non-final part keeps only its low byte. The final part is split into its bytes
			// from the first non-zero one, so "3232235777" gives 192.168.1.1.
			if (n > 255) {
				if (i < splittedIP.length - 1) {
					ipBytes.add((byte) (n & 0xff));
					continue;
				}
				// the last component may hold the remaining bytes of the address
				boolean appendbyte = false;
				for (int shift = 24; shift >= 0; shift -= 8) {
					if (appendbyte || ((n >> shift) & 0xff) > 0) {
						ipBytes.add((byte) ((n >> shift) & 0xff));
						appendbyte = true;
					}
				}

				if (ipBytes.size() > 4)
					return new String();

			} else {
				ipBytes.add((byte) (n & 0xff));
			}

		}
		while (ipBytes.size() < 4)
			ipBytes.add((byte) 0);

		String response = String.format("%s.%s.%s.%s", ipBytes.get(0) & 0xFF, ipBytes.get(1) & 0xFF,
				ipBytes.get(2) & 0xFF, ipBytes.get(3) & 0xFF);
		return response;
	}

	/**
	 * Always returns four non-null strings: scheme, host (with any userinfo and port), path, and
	 * query without "?". Absent parts are "".
	 */
	public String[] splitUrl(String url) {
		String SchemeChars = "[a-zA-Z0-9\\+\\-\\.']+";
		String tmpUrl;
		// result variable holds the values of the 4 sets of parts (protocol,
		// hostname, path, and query_string)
		String[] results = new String[] { "", "", "", "" };
		tmpUrl = url;
		// Get the scheme
		int i = url.indexOf(":");
		if (i > 0) {
			String scheme = url.substring(0, i);
			if (scheme.matches(SchemeChars)) {
				results[0] = scheme;
				tmpUrl = url.substring(i + 1);
			}
		}

		// Get hostname, if the url starts with two forward slashes
		if (tmpUrl.length() > 1 && tmpUrl.substring(0, 2).equals("//")) {
			tmpUrl = tmpUrl.substring(2);

			i = -1;
			// find the first of the next hostname+port end chars
			Matcher hostEnd = Pattern.compile("[\\[/\\\\?#\\]]").matcher(tmpUrl);
			if (hostEnd.find()) {
				i = hostEnd.start();
			}

			if (i == -1) {
				// remaining whole url is hostname
				results[1] = tmpUrl;
				return results;
			} else {
				results[1] = tmpUrl.substring(0, i);
				tmpUrl = tmpUrl.substring(i);
			}
		}
		// Get optional query string
		i = tmpUrl.indexOf("?");
		if (i != -1) {
			results[2] = tmpUrl.substring(0, i);
			results[3] = tmpUrl.substring(i + 1);
		} else {
			// Everything else is the path
			results[2] = tmpUrl;
		}
		return results;
	}

	/**
	 * Resolves "." and ".." and drops empty segments; ".." at the root is ignored. Example:
	 * "/a/./b/../c/" gives "/a/c/", and "/../x" gives "/x".
	 */
	public String canonicalizePath(String path) {
		String tmpPath = path;
		String component = "";
		List<String> pathComponents = new ArrayList<String>();
		String pathChar;
		String tmpPathChar;

		if (path == null || path.length() == 0) {
			return new String("/");
		}
		if (path.charAt(0) != '/') {
			tmpPath = "/" + tmpPath;
		}

		tmpPath = escape(tmpPath);

		String[] splittedPath = tmpPath.split("/");
		for (int i = 0; i < splittedPath.length; i++) {
			component = splittedPath[i];

			if (component.equals("..")) {
				if (pathComponents.size() > 0)
					pathComponents.remove(pathComponents.size() - 1);
			} else if (component.equals(".") || component.equals("")) {
				// pass
			} else {
				pathComponents.add(component);
			}
		}

		tmpPath = JoinSlash(pathComponents);

		tmpPath = "/" + tmpPath;
		// The trailing slash is taken from the unescaped input and restored after the join removed
		// it.
		pathChar = path.charAt(path.length() - 1) + "";
		tmpPathChar = tmpPath.charAt(tmpPath.length() - 1) + "";

		if (pathChar.equals("/") && !tmpPathChar.equals("/")) {
			tmpPath = tmpPath + "/";
		}

		return tmpPath;
	}

	/**
	 * Joins with "/" and adds no leading or trailing slash; an empty list gives "".
	 */
	private String JoinSlash(List<String> list) {
		String join = "";
		for (int i = 0; i < list.size(); i++) {
			if (i == 0) {
				join = list.get(i);
			} else {
				join = join + "/" + list.get(i);
			}
		}
		return join;
	}

	/**
	 * Empty elements are skipped except the last one, so leading or doubled dots leave no empty
	 * labels.
	 */
	private String JoinDot(String[] array) {
		String join = "";
		for (int i = 0; i < array.length; i++) {
			if (i == array.length - 1) {
				join += array[i];
			} else if (array[i].length() > 0) {
				join += array[i] + ".";
			}
		}
		return join;
	}

	/**
	 * Decodes percent escapes until the text stops changing, then re-encodes every byte outside
	 * the listed characters as "%XX" in uppercase hex. Example: "%2541" gives "A", a space gives
	 * "%20", and a literal "%" gives "%25".
	 */
	@SuppressLint("DefaultLocale")
	public String escape(String s) {
		String unquoted;
		String unscaped;
		String ESCAPE_SAFE_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ!\"$&'()*+,-./:;<=>?@[\\]^_`{|}~";

		byte[] escapeSafeChars = ESCAPE_SAFE_CHARS.getBytes();
		try {
			// Text is taken as its UTF-8 bytes, one char per byte, the form unquote gives escapes in.
			s = new String(s.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		unquoted = unquote(s);
		byte[] unquotedArray = null;

		// unquote repeatedly until the string no longer changes
		unscaped = s;
		// Each changing pass turns at least one three-char escape into one char, so the string
		// shrinks and the loop ends.
		while (!unquoted.equals(unscaped)) {
			unscaped = unquoted;
			unquoted = unquote(unscaped);
		}
		try {
			unquotedArray = unquoted.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		unquoted = ("");

		for (int i = 0; i < unquotedArray.length; i++) {
			byte b = unquotedArray[i];
			if (contains(escapeSafeChars, b)) {
				unquoted += (char) b;
			} else {
				String hexChar = Integer.toHexString(b & 0xff).toUpperCase();
				if (hexChar.length() == 1) {
					unquoted += "%0" + hexChar;
				} else {
					unquoted += "%" + hexChar;
				}
			}
		}
		return unquoted;

	}

	/**
	 * Linear scan, returning true on the first equal byte.
	 */
	static boolean contains(byte[] bytes, byte bData) {
		int iDataLen = bytes.length;
		boolean bGotData = false;

		for (int i = 0; i < iDataLen; i++) {
			if (bytes[i] == bData) {
				bGotData = true;
				break;
			}
		}
		return bGotData;
	}

	/**
	 * Decodes one layer only: each "%" followed by two hex digits becomes the char of that byte,
	 * and any other "%" is kept as is.
	 */
	public String unquote(String s) {
		// The -1 limit keeps trailing empty pieces, so a final "%" survives as a literal.
		String[] split = s.split("\\%", -1);
		String str = null;
		if (split.length == 1) {
			return s;
		}

		str = split[0];

		for (int i = 1; i < split.length; i++) {
			String sp = split[i];
			// Example: "a%41%zz" splits into "a", "41", "zz" and returns "aA%zz".
			if (sp.matches("^[0-9a-fA-F]{2}.*$")) {
				String sb = sp.substring(0, 2);
				// The char of the escaped byte: "%C3%A9" stays the two UTF-8 bytes of "\u00e9".
				String ps = String.valueOf((char) Integer.parseInt(sb, 16));
				String mid = sp.substring(2);
				str = str + ps + mid;
			} else {
				str += "%" + split[i];
			}
		}
		return str;
	}

	/**
	 * Maps each accepted scheme to its default port. canonicalizeUrl uses it both to accept
	 * schemes and to drop default ports.
	 */
	private static final Map<String, Integer> Protocols;

	static {
		Protocols = new HashMap<String, Integer>();
		Protocols.put("http", 80);
		Protocols.put("https", 443);
		Protocols.put("ftp", 21);
	}

	public String getCanonicalURL_() {
		return canonicalURL_;
	}

	public void setCanonicalURL_(String canonicalURL_) {
		this.canonicalURL_ = canonicalURL_;
	}

	public boolean isValid() {
		return isValid;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}

}
