package net.teldalix.dsb.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Stand-in for the maker's DSB server, for tests and the start: a plain HTTP server on loopback
 * that answers the SDK's addresses (ConfApp.dsb_host = {@link #url()}) from a data folder, prints
 * each request to stdout and records it ({@link #requests()}).
 * <ul>
 * <li>POST dsbserver/rest/v3/client_from_key_controllerV5: always 403, no licence.</li>
 * <li>POST dsbserver/v3/event_report.htm, dsbserver/rest/device/status, dsbserver/rest/app/analyze,
 * dsbserver/rest/users/addNewUser: 200, empty. addNewUser's userId is decrypted with the key pair
 * below (RSA/ECB/PKCS1Padding, Base64) into {@link Request#userId}; kept as sent when it does not
 * decrypt (a plain id).</li>
 * <li>GET dsbkeystoreserver/v1/publicKey: {"exponent":"hex","modulus":"hex"} of an RSA key pair
 * made at start.</li>
 * <li>GET dsbserver/update?client=api&amp;apikey=K&amp;version=name:major:minor (web lists) and
 * POST dsbserver/rest/v1/blacklist {"listName","apiKey","listFormatVersion","listVersion"} (app
 * list): "[name newest]" then the +/- lines of every version newer than the asked one, from
 * data/lists/K/name/major.minor (one file per version); 404 when there is no such list.</li>
 * <li>GET dsbserver/rest/v3/mob/risk/&lt;lk&gt;/Android/rules: data/rules.json.</li>
 * <li>GET dsbserver/rest/v3/mob/cert/ca/&lt;lk&gt;/pins and POST dsbserver/rest/v3/mob/updateCertificates:
 * data/pins.json; GET mobile_properties/android_properties: data/android_properties.json. Both
 * carry no signature of the maker, so the SDK refuses them.</li>
 * </ul>
 * The data set in stubs/data: licence DSB-TEST-KEY; phishing list 1.1 adds phishing-site.test and
 * old-phish.test, 1.2 removes old-phish.test and adds login-trap.test; malware list 1.1 adds
 * malware-site.test; app list easy-malware-apps 1.1 adds com.rogue.app and com.repacked.game whose
 * APKs are the bytes "rogue-apk" and "repacked-apk". Licence DSB-COPY-KEY has the same malware list.
 */
public class DSBServerStub {

	/** One request as received: path with its query, and for addNewUser the plain userId. */
	public static class Request {
		public final String method, path, body;
		public String userId;

		Request(String method, String path, String body) {
			this.method = method;
			this.path = path;
			this.body = body;
		}
	}

	private static DSBServerStub shared;
	private final HttpServer server;
	private final File data;
	private final KeyPair keys;
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();

	private DSBServerStub(int port, File data) throws Exception {
		this.data = data;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 500, "");
			}
		});
		server.start();
	}

	/** Starts a stand-in on loopback (port 0: a free one) serving the given data folder. */
	public static DSBServerStub start(int port, File data) throws Exception {
		return new DSBServerStub(port, data);
	}

	/**
	 * The one stand-in of a test run, on stubs/data. ConfApp reads the system property dsb_host
	 * only once, when first loaded, so this must run before: it uses the port of a dsb_host
	 * already set to http://127.0.0.1:port/, else a free one, and sets dsb_host to its url.
	 */
	public static synchronized DSBServerStub shared() throws Exception {
		if (shared == null) {
			String host = System.getProperty("dsb_host", "");
			int port = host.startsWith("http://127.0.0.1:") ? URI.create(host).getPort() : 0;
			shared = start(port, new File("stubs/data"));
			System.setProperty("dsb_host", shared.url());
		}
		return shared;
	}

	/** The value for dsb_host: http://127.0.0.1:port/ */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Stops it; shared() after stopping the shared one starts it again on the same port. */
	public void stop() {
		server.stop(0);
		synchronized (DSBServerStub.class) {
			if (shared == this)
				shared = null;
		}
	}

	/** Every request so far, in order of arrival. */
	public List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** The requests whose path (with query) starts with the given one, e.g. "/dsbserver/rest/device/status". */
	public List<Request> requests(String pathStart) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests)
			if (request.path.startsWith(pathStart))
				found.add(request);
		return found;
	}

	public void clear() {
		requests.clear();
	}

	private void handle(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Request request = new Request(method, path + (query == null ? "" : "?" + query), body);
		System.out.println("DSB stand-in: " + method + " " + request.path + (body.isEmpty() ? "" : " " + body));
		boolean post = method.equals("POST");
		if (post && path.equals("/dsbserver/rest/users/addNewUser"))
			request.userId = plainUserId(field(body, "userId"));
		requests.add(request);

		if (post && path.equals("/dsbserver/rest/v3/client_from_key_controllerV5")) {
			reply(exchange, 403, "");
		} else if (post && (path.equals("/dsbserver/v3/event_report.htm") || path.equals("/dsbserver/rest/device/status")
				|| path.equals("/dsbserver/rest/app/analyze") || path.equals("/dsbserver/rest/users/addNewUser"))) {
			reply(exchange, 200, "");
		} else if (!post && path.equals("/dsbkeystoreserver/v1/publicKey")) {
			RSAPublicKey key = (RSAPublicKey) keys.getPublic();
			reply(exchange, 200, "{\"exponent\":\"" + key.getPublicExponent().toString(16) + "\",\"modulus\":\"" + key.getModulus().toString(16) + "\"}");
		} else if (!post && path.equals("/dsbserver/update")) {
			Map<String, String> params = params(query);
			String[] version = String.valueOf(params.get("version")).split(":");
			reply(exchange, list(params.get("apikey"), version[0], Integer.parseInt(version[1]), Integer.parseInt(version[2])));
		} else if (post && path.equals("/dsbserver/rest/v1/blacklist")) {
			reply(exchange, list(field(body, "apiKey"), field(body, "listName"), Integer.parseInt(field(body, "listFormatVersion")),
					Integer.parseInt(field(body, "listVersion"))));
		} else if (!post && path.matches("/dsbserver/rest/v3/mob/risk/[^/]+/Android/rules")) {
			reply(exchange, read("rules.json"));
		} else if ((!post && path.matches("/dsbserver/rest/v3/mob/cert/ca/[^/]+/pins")) || (post && path.equals("/dsbserver/rest/v3/mob/updateCertificates"))) {
			reply(exchange, read("pins.json"));
		} else if (!post && path.equals("/mobile_properties/android_properties")) {
			reply(exchange, read("android_properties.json"));
		} else {
			reply(exchange, 404, "");
		}
	}

	/** "[name newest]" and the lines of every version after major.minor; null when there is no such list. */
	private String list(String key, String name, int major, int minor) throws IOException {
		File[] files = new File(data, "lists/" + key + "/" + name).listFiles();
		if (key == null || name == null || files == null || files.length == 0)
			return null;
		Arrays.sort(files, Comparator.comparing((File file) -> version(file)[0]).thenComparing(file -> version(file)[1]));
		StringBuilder answer = new StringBuilder("[" + name + " " + files[files.length - 1].getName() + "]\n");
		for (File file : files) {
			int[] version = version(file);
			if (version[0] > major || (version[0] == major && version[1] > minor))
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
					if (!line.trim().isEmpty())
						answer.append(line.trim()).append('\n');
		}
		return answer.toString();
	}

	private static int[] version(File file) {
		String[] parts = file.getName().split("\\.");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
	}

	private String read(String name) throws IOException {
		File file = new File(data, name);
		return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
	}

	/** RSA/ECB/PKCS1Padding over Base64, as UsernameController sends it; the value as sent otherwise. */
	private String plainUserId(String userId) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			return new String(cipher.doFinal(Base64.getDecoder().decode(userId)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return userId;
		}
	}

	/** A string or number field of the flat JSON the SDK sends (org.json escapes "/" as "\/"). */
	private static String field(String json, String name) {
		Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
		if (!matcher.find())
			return null;
		return matcher.group(2) == null ? matcher.group(1) : matcher.group(2).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
	}

	private static Map<String, String> params(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : String.valueOf(query).split("&")) {
			int at = pair.indexOf('=');
			if (at > 0)
				params.put(pair.substring(0, at), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
		}
		return params;
	}

	/** 200 with the text, or 404 when there is none. */
	private static void reply(HttpExchange exchange, String text) throws IOException {
		if (text == null)
			reply(exchange, 404, "");
		else
			reply(exchange, 200, text);
	}

	private static void reply(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** Runs on its own: java -cp target/test-classes net.teldalix.dsb.stubs.DSBServerStub [port [dataFolder]] */
	public static void main(String[] args) throws Exception {
		DSBServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, new File(args.length > 1 ? args[1] : "stubs/data"));
		System.out.println("DSB stand-in at " + stub.url() + " (run the SDK with -Ddsb_host=" + stub.url() + ")");
	}
}
