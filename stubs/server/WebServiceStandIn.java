/*
 * Stand-in for the two web services the program talks to, which cannot be had here: the upload
 * service (https://www.upload-service.example/services/qikupload/qik_upload4.asp) and TallaNex.net
 * (https://www.tallanex.net/). One HTTPS server on 127.0.0.1:443 answers for both names; the
 * client JVM reaches it through stubs/hosts (-Djdk.net.hosts.file) and trusts its certificate
 * through stubs/stand-in.p12 (-Djavax.net.ssl.trustStore). Accounts and their clients come from
 * stubs/accounts.txt; uploaded files are stored under target/uploads/. Answers are in the
 * "<br>"-separated form the program parses.
 *
 * The key store was made with:
 *   keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 36500
 *     -dname "CN=www.tallanex.net" -ext SAN=dns:www.upload-service.example,dns:www.tallanex.net
 *     -keystore stubs/stand-in.p12 -storetype PKCS12 -storepass stand-in
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class WebServiceStandIn {
	private static final char[] KEY_STORE_PASSWORD = "stand-in".toCharArray();
	private static final String COOKIE_NAME = "ASPSESSIONIDSTANDIN";
	private static final Path UPLOADS = Paths.get("target/uploads");
	
	/** One browser session: its number and the user signed in to it, or null. */
	private static class Session {
		final int number;
		volatile String user;
		
		Session(int number) {
			this.number = number;
		}
	}
	
	private final Map<String, String> PASSWORDS = new HashMap<>();
	private final Map<String, List<String[]>> CLIENTS = new HashMap<>();
	private final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
	private final AtomicInteger COUNTER = new AtomicInteger();
	private final SecureRandom RANDOM = new SecureRandom();
	
	public static void main(String[] args) throws Exception {
		start(443);
		System.out.println("Web service stand-in listening on 127.0.0.1:443");
	}
	
	/** Starts the stand-in on 127.0.0.1 at the given port, with stubs/ under the working directory. */
	public static HttpsServer start(int port) throws Exception {
		WebServiceStandIn service = new WebServiceStandIn();
		service.readAccounts(Paths.get("stubs/accounts.txt"));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/stand-in.p12")) {
			keys.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", service::handle);
		server.start();
		return server;
	}
	
	private void readAccounts(Path file) throws IOException {
		for (String line : Files.readAllLines(file)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("user") && f.length == 3) {
				PASSWORDS.put(f[1], f[2]);
				CLIENTS.putIfAbsent(f[1], new ArrayList<>());
			} else if (f[0].equals("client") && f.length == 6) {
				CLIENTS.computeIfAbsent(f[1], u -> new ArrayList<>()).add(new String[] { f[2], f[3], f[4], f[5] });
			}
		}
	}
	
	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			Session session = sessionOf(exchange);
			String answer;
			if (path.equals("/")) {
				if (session == null) {
					String id = Long.toHexString(RANDOM.nextLong()).toUpperCase();
					SESSIONS.put(id, new Session(COUNTER.incrementAndGet()));
					exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + id + "; secure; path=/");
				}
				answer = "<html><body>TallaNex.net stand-in</body></html>";
			} else if (path.equals("/services/qikupload/qik_upload4.asp") && exchange.getRequestMethod().equals("POST")) {
				answer = upload(exchange, session);
			} else if (path.equals("/public_login.asp") && "action=login".equals(query)) {
				Map<String, String> form = formFields(new String(readBody(exchange), StandardCharsets.UTF_8));
				String user = form.get("txtusername");
				answer = "<html><body>Login failed</body></html>";
				if (user != null && passwordMatches(user, form.get("txtpassword")) && session != null) {
					session.user = user;
					answer = "<html><body><a href=\"/members/?usn=" + user + "\">Welcome</a></body></html>";
				}
			} else if (path.equals("/public_login.asp") && "action=logout".equals(query)) {
				if (session != null) session.user = null;
				answer = "<html><body>Logged out</body></html>";
			} else if (path.equals("/subs/inc_changelang.asp")) {
				answer = "<html><body>Language changed</body></html>";
			} else {
				reply(exchange, 404, "Not found");
				return;
			}
			reply(exchange, 200, answer);
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, "Server error");
		}
	}
	
	/** The multipart actions, by the "act" field. */
	private String upload(HttpExchange exchange, Session session) throws IOException {
		Map<String, byte[]> fields = new HashMap<>();
		Map<String, String> fileNames = new HashMap<>();
		Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type") + "");
		if (boundary.find()) {
			multipart(readBody(exchange), boundary.group(1), fields, fileNames);
		}
		String act = text(fields.get("act"));
		String user = session == null ? null : session.user;
		switch (act == null ? "" : act) {
		case "checkcred":
			if (!passwordMatches(text(fields.get("usn")), text(fields.get("usp")))) {
				return "CHECK_CREDENTIALS_MATCH=FAIL<br>SUCCESS=FALSE<br>";
			}
			if (session != null) session.user = text(fields.get("usn"));
			return "CHECK_CREDENTIALS_MATCH=OK<br>SUCCESS=TRUE<br>";
		case "readcookie":
			if (user == null) {
				return "session(authenticated)=false<br>SUCCESS=TRUE<br>";
			}
			return "session(authenticated)=true<br>session.codepage=65001<br>session.lcid=1033<br>session.sessionid="
					+ session.number + "<br>session.timeout(in min)=20<br>session(username)=" + user + "<br>SUCCESS=TRUE<br>";
		case "getclientlist":
			if (user == null) {
				return "CHECK_CREDENTIALS=FAIL<br>SUCCESS=FALSE<br>";
			}
			StringBuilder rows = new StringBuilder();
			for (String[] client : CLIENTS.get(user)) {
				rows.append(String.join(",", client)).append(';');
			}
			return "returndata=" + rows + "Legend=therapistID,abbreviatedName,gender,dobYear<br>SUCCESS=TRUE<br>";
		case "extqikup":
			String password = text(fields.get("usp"));
			if (!"false".equals(password)) {
				user = text(fields.get("usn"));
				if (!passwordMatches(user, password)) {
					return "CHECK_CREDENTIALS_MATCH=FAIL<br>SUCCESS=FALSE<br>";
				}
			} else if (user == null) {
				return "CHECK_CREDENTIALS=FAIL<br>SUCCESS=FALSE<br>";
			}
			String clientNumber = text(fields.get("cnu"));
			if (CLIENTS.get(user).stream().noneMatch(c -> c[0].equals(clientNumber))) {
				return "CHECK_CLIENT_NUMBER_PRESENT=FAIL<br>SUCCESS=FALSE<br>";
			}
			String fileName = fileNames.get("file1");
			if (fileName == null) {
				return "CHECK_NUMBER_OF_FILES=FAIL<br>SUCCESS=FALSE<br>";
			}
			if (!fileName.toLowerCase().endsWith(".crw")) {
				return "CHECK_FILETYPE_IS_CRW=FAIL<br>SUCCESS=FALSE<br>";
			}
			String stored = COUNTER.incrementAndGet() + "-" + Paths.get(fileName).getFileName();
			Files.createDirectories(UPLOADS);
			Files.write(UPLOADS.resolve(stored), fields.get("file1"));
			return "returndata=https://" + exchange.getRequestHeaders().getFirst("Host") + "/results/" + stored
					+ "<br>SUCCESS=TRUE<br>";
		case "endsession":
			if (session != null) session.user = null;
			return "SUCCESS=TRUE<br>";
		default:
			return "CHECK_ACTIONS=FAIL<br>SUCCESS=FALSE<br>";
		}
	}
	
	private boolean passwordMatches(String user, String password) {
		return user != null && password != null && password.equals(PASSWORDS.get(user));
	}
	
	private Session sessionOf(HttpExchange exchange) {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies == null) return null;
		for (String cookie : cookies.split(";")) {
			String[] pair = cookie.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equals(COOKIE_NAME)) {
				// A cookie the stand-in does not know (one from before a restart) gets a new,
				// signed-out session under the same cookie, as the service does.
				return SESSIONS.computeIfAbsent(pair[1], id -> new Session(COUNTER.incrementAndGet()));
			}
		}
		return null;
	}
	
	/** Splits a multipart body into its form-data fields' bytes, and the file names of file fields. */
	private static void multipart(byte[] body, String boundary, Map<String, byte[]> fields, Map<String, String> fileNames) {
		// ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote("--" + boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (part.startsWith("--") || headerEnd < 0) continue;
			String headers = part.substring(0, headerEnd);
			// A part of another disposition type is no form field (RFC 7578).
			if (!Pattern.compile("(?i)Content-Disposition: *form-data;").matcher(headers).find()) continue;
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			fields.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (fileName.find()) fileNames.put(name.group(1), fileName.group(1));
		}
	}
	
	private static Map<String, String> formFields(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		return form;
	}
	
	private static String text(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
	
	private static byte[] readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(body);
		return body.toByteArray();
	}
	
	private static void reply(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
