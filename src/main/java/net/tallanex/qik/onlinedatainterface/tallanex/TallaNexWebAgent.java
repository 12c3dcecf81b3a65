/*
 * Talks to the tallanex.net web service for one session. beginSession takes an ASPSESSIONID cookie
 * from the home page, and later requests send that cookie and the fixed user agent. login, logout,
 * getClientList, getSessionInfo and uploadFile post a multipart form to the upload service, whose
 * "act" field names the operation. Those replies go through checkExceptions, which returns only on
 * SUCCESS=TRUE and otherwise throws a typed DataInterfaceException. Per-instance state is the
 * cookie, the authenticated flag and a cached client list, while the username is a static shared
 * by all instances. login begins a session when none exists, and resumeSession reuses a saved
 * cookie.
 */
package net.tallanex.qik.onlinedatainterface.tallanex;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;

import me.privario.simplehttp.Http;
import me.privario.simplehttp.HttpException;
import me.privario.simplehttp.HttpResponse;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.onlinedatainterface.DataInterface;
import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.onlinedatainterface.DataInterfaceExceptionType;
import net.tallanex.qik.onlinedatainterface.InterfaceCapabilities;
import net.tallanex.qik.onlinedatainterface.Language;
import net.tallanex.qik.onlinedatainterface.http.MultipartBody;

import org.eclipse.swt.browser.Browser;

/**
 * This is responsible for interfacing with tallanex.net.
 * It combines the "classic" login interface and the login cookie service.
 *
 */
public class TallaNexWebAgent implements DataInterface {

	/**
	 * The whole "name=value" pair taken from Set-Cookie, sent verbatim in the Cookie header; null
	 * when no session exists.
	 */
	private String SessionCookie;
	/**
	 * Set by a successful login or resumeSession, and cleared by logout and by any
	 * INVALID_CREDENTIALS reply seen in checkExceptions.
	 */
	private boolean IsAuthenticated;
	/**
	 * Result of the last successful getClientList; null means the next call must fetch.
	 */
	private Client[] CachedClients;
	private static final String USER_AGENT = "QIK-Client";
	/**
	 * Static, so every instance sends the same name; login overwrites it, and getClientList and
	 * uploadFile send it as "usn".
	 */
	public static String Username = "demo_user";

	/**
	 * A new agent has no session; Username keeps whatever value the static already holds.
	 */
	public TallaNexWebAgent() {
		SessionCookie = null;
		IsAuthenticated = false;
		CachedClients = null;
	}

	@Override
	public String getSessionCookie() {
		return SessionCookie;
	}

	@Override
	public boolean isAuthenticated() {
		return IsAuthenticated;
	}

	/**
	 * Set the cookies needed to avoid the GDPR cookies bar.
	 */
	private void setCookies() {
		// Clearing first removes any earlier session cookie from the embedded browser, so
		// afterwards only the current SessionCookie is present.
		Browser.clearSessions();

		Browser.setCookie("cookiebar=CookieCustomized", "https://www.tallanex.net/");
		Browser.setCookie("cookiebar-third-party=false", "https://www.tallanex.net/");
		Browser.setCookie("cookiebar-tracking=false", "https://www.tallanex.net/");
		Browser.setCookie("cookieconsent_status=dismiss", "https://eeg.expert/");

		// Gives the embedded browser this agent's cookie, so pages loaded there use the same
		// server session.
		if (SessionCookie != null) {
			Browser.setCookie(SessionCookie, "https://www.tallanex.net/");
		}
	}
	
	/**
	 * Fills the headers shared by every request. With a multipart body it also sets the boundary
	 * and a Content-Length equal to the byte length of the same body that gets posted.
	 */
	private void addDefaultHeaders(Hashtable<String, String> headers, MultipartBody packed) {
		headers.put("Host", "www.tallanex.net");
		headers.put("User-Agent", USER_AGENT);
		
		// Hashtable rejects null values, so the Cookie header is added only when a cookie exists.
		if (SessionCookie != null)
			headers.put("Cookie", SessionCookie);
		
		if (packed != null) {
			headers.put("Content-Type", "multipart/form-data; boundary=" + packed.getBoundary());
			headers.put("Content-Length", 
					"" + packed.getBytes().length);
		}
	}
	
	/**
	 * Called after the action-specific fields, so these three follow them in the body; ops joins
	 * the OS name, version and architecture into one string.
	 */
	private void addDefaultFields(MultipartBody fields) throws UnsupportedEncodingException {
		fields.addField("form-data", "swver", QIKClient.QIK_SOFTWARE_VERSION);
		fields.addField("form-data", "ops", System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
		fields.addField("form-data", "verbose", "0");
	}
	
	@Override
	public String beginSession(boolean forceNew) throws DataInterfaceException, Exception {
		// Headers are built by hand instead of with addDefaultHeaders, so the old cookie can be
		// withheld.
		Hashtable<String, String> getHeaders = new Hashtable<>();
		getHeaders.put("Host", "www.tallanex.net");
		getHeaders.put("User-Agent", USER_AGENT);
		
		// With forceNew the old cookie is not sent, so the server sees no session and issues a new
		// one.
		if (!forceNew && SessionCookie != null)
			getHeaders.put("Cookie", SessionCookie);
		
		HttpResponse resp = Http.httpGet(new URL("https://www.tallanex.net/"), getHeaders);
		List<String> setCookieHeader = resp.headers.get("Set-Cookie");
		
		if (setCookieHeader != null) {
			for (String s : setCookieHeader) {
				// Each Set-Cookie value is split into its "; " parts. "secure" and "path=" parts
				// are skipped, and the first pair starting with ASPSESSIONID is kept whole; for
				// example, "ASPSESSIONIDQ=v1; secure; path=/" gives "ASPSESSIONIDQ=v1".
				String[] split = s.split("; ");
				for (int i = 0; i < split.length; ++i) {					
					String ts = split[i];
					
					if (!ts.equalsIgnoreCase("secure") && !ts.startsWith("path=")) {
						if (ts.startsWith("ASPSESSIONID")) {
							// The first session cookie found is used.
							SessionCookie = ts;
							// Pushes the new cookie into the embedded browser before returning.
							setCookies();
							return SessionCookie;
						}
					}
				}
			}
			
			// No ASPSESSIONID pair arrived, which is accepted only when an old cookie was sent and
			// is kept.
			if (forceNew || SessionCookie == null) {
				throw new DataInterfaceException(DataInterfaceExceptionType.NO_COOKIE, "TallaNex.net did not set required cookies");
			}
		}
		else {
			// There was no Set-Cookie header at all; the same rule applies.
			if (forceNew || SessionCookie == null) {
				throw new DataInterfaceException(DataInterfaceExceptionType.NO_COOKIE, "TallaNex.net did not set required cookies");
			}
		}
		
		// No new cookie was set; keep the previous one.
		return SessionCookie;
	}

	@Override
	public void login(String user, String pass) throws DataInterfaceException, Exception {
		// After a logout there is no session for the credentials to sign in to, so one is begun.
		if (SessionCookie == null)
			beginSession(false);
		
		MultipartBody fields = new MultipartBody();
		// "usn" and "usp" carry the credentials, and the reply is judged only by checkExceptions.
		fields.addField("form-data", "act", "checkcred");
		fields.addField("form-data", "usn", user);
		fields.addField("form-data", "usp", pass);
		addDefaultFields(fields);
		
		Hashtable<String, String> args = new Hashtable<>();
		addDefaultHeaders(args, fields);

		HttpResponse resp = null;
		try {
			// An HttpException still carries the server's reply, and its body is needed so
			// checkExceptions can report the specific failure; the other posts below do the same.
			resp = Http.httpPost(new URL("https://www.tallanex.net/services/qikupload/qik_upload4.asp"), args, fields.getBytes());
		} catch (HttpException e) {
			resp = e.response;
		}
		
		System.out.println(new String(resp.data));
		
		checkExceptions(resp);
		// Reached only after checkExceptions saw SUCCESS=TRUE, so a failed login never records the
		// new user.
		IsAuthenticated = true;
		Username = user;
	}
	
	/**
	 * Older form login on the public page. Success is judged by the reply containing "usn="
	 * followed by the raw username, not by checkExceptions.
	 */
	public void loginLegacy(String user, String pass) throws DataInterfaceException, Exception {
		
		// Values are URL-encoded, so the body is ASCII and Content-Length counts its bytes.
		String postStr = "txtusername=" + URLEncoder.encode(user, "UTF-8") + "&txtpassword=" + URLEncoder.encode(pass, "UTF-8") + "&case=++++Login++++";
		
		Hashtable<String, String> args = new Hashtable<>();
		// Passing null keeps addDefaultHeaders from adding multipart headers, so the form type set
		// below is the only Content-Type.
		addDefaultHeaders(args, null);
		args.put("Content-Type", "application/x-www-form-urlencoded");
		args.put("Content-Length", "" + postStr.length());
		
		HttpResponse resp = Http.httpPost(new URL("https://www.tallanex.net/public_login.asp?action=login"), args, postStr.getBytes());
		String respStr = new String(resp.data);
				
		if (!respStr.contains("usn=" + user)) {
			throw new DataInterfaceException(DataInterfaceExceptionType.INVALID_CREDENTIALS, "Invalid credentials");
		}
		
		IsAuthenticated = true;
		Username = user;
	}

	@Override
	public boolean resumeSession(String cookie) throws DataInterfaceException, Exception {
		// The saved cookie is installed before beginSession(false) so that it is sent. A new
		// ASPSESSIONID from the server replaces it, and a null cookie with no Set-Cookie throws
		// NO_COOKIE.
		SessionCookie = cookie;
		beginSession(false); // Default to the given cookie if possible.
		// beginSession updates the embedded browser only when it receives a new cookie, so this
		// call covers the case where the saved one is kept.
		setCookies();
		
		SessionInfo si = null;
		
		try {
			// getSessionInfo returns null for an unauthenticated session. An INVALID_CREDENTIALS
			// reply is treated the same way, and any other failure propagates.
			si = getSessionInfo();
		} catch (DataInterfaceException e) {
			if (e.type != DataInterfaceExceptionType.INVALID_CREDENTIALS)
				throw e;
			
			// Otherwise the session is simply not authenticated.
		}
		
		if (si == null) {
			IsAuthenticated = false;
			return false;
		} else {
			IsAuthenticated = si.authenticated;
			return si.authenticated;
		}
	}
		
	@Override
	public void logout() throws DataInterfaceException, Exception {
		MultipartBody fields = new MultipartBody();
		fields.addField("form-data", "act", "endsession");
		addDefaultFields(fields);
		
		Hashtable<String, String> args = new Hashtable<>();
		addDefaultHeaders(args, fields);
		
		HttpResponse resp = null;
		
		try {
			resp = Http.httpPost(new URL("https://www.tallanex.net/services/qikupload/qik_upload4.asp"), args, fields.getBytes());
		}
		catch (HttpException e) {
			resp = e.response;
		}
		
		// Local state is cleared only after the server confirms, so a failed logout throws and
		// keeps the cookie and flag.
		checkExceptions(resp);
		
		// If no exceptions were thrown:
		SessionCookie = null;
		IsAuthenticated = false;
		CachedClients = null; // The next user must not see this account's clients.
		return;
	}
	
	/**
	 * Requests the public logout page and clears the cookie and flag without inspecting the reply;
	 * a failure thrown by Http.httpGet stops before anything is cleared.
	 */
	public void logoutLegacy() throws DataInterfaceException, Exception {
		Hashtable<String, String> args = new Hashtable<>();
		addDefaultHeaders(args, null);
		
		Http.httpGet(new URL("https://www.tallanex.net/public_login.asp?action=logout"), args);
		
		SessionCookie = null;
		IsAuthenticated = false;
		
		return;
	}

	@Override
	public Client[] getClientList(boolean forceUpdate) throws DataInterfaceException, Exception {
		// The cached list is reused unless forceUpdate is set; only logout clears the cache.
		if (!forceUpdate && CachedClients != null) {
			return CachedClients;
		}
		
		MultipartBody fields = new MultipartBody();
		fields.addField("form-data", "act", "getclientlist");
		fields.addField("form-data", "usn", Username);
		// The literal "false" is sent in place of a password.
		fields.addField("form-data", "usp", "false");
		addDefaultFields(fields);
		
		Hashtable<String, String> args = new Hashtable<>();
		addDefaultHeaders(args, fields);
		
		HttpResponse resp = null;
		
		try {
			resp = Http.httpPost(new URL("https://www.tallanex.net/services/qikupload/qik_upload4.asp"), args, fields.getBytes());
		}
		catch (HttpException e) {
			resp = e.response;
		}
		
		checkExceptions(resp);
		
		// No exceptions; the data is present
		
		String body = new String(resp.data);
		
		// "returndata="
		EEGX_CSVReader reader = new EEGX_CSVReader(body, "returndata");
		// Rows come from the text after "returndata=", with column names from the "Legend=" part
		// of the reply.
		List<EEGX_CSVReader.CSVObject> objects = reader.getObjects();
		
		Client[] rv = new Client[objects.size()];
		for (int i = 0; i < rv.length; ++i) {
			EEGX_CSVReader.CSVObject obj = objects.get(i);
			
			// Each row needs therapistID as a decimal long, or Long.parseLong throws
			// NumberFormatException; a missing column leaves that field null, and only dobYear
			// goes into DATE_OF_BIRTH. For example, therapistID=12, abbreviatedName=AB, gender=F,
			// dobYear=1990 gives Client(12, "AB", "F", "1990").
			rv[i] = new Client(Long.parseLong(obj.get("therapistID")), obj.get("abbreviatedName"), obj.get("gender"), obj.get("dobYear"));
		}
		
		// The cache is replaced only after every row has parsed, so a failure keeps the previous
		// list.
		CachedClients = rv;
		return rv;
	}
	
	@Override
	public SessionInfo getSessionInfo() throws DataInterfaceException, Exception {
		MultipartBody fields = new MultipartBody();
		fields.addField("form-data", "act", "readcookie");
		addDefaultFields(fields);
		
		Hashtable<String, String> args = new Hashtable<>();
		addDefaultHeaders(args, fields);
		
		HttpResponse resp = null;
		
		try {
			resp = Http.httpPost(new URL("https://www.tallanex.net/services/qikupload/qik_upload4.asp"), args, fields.getBytes());
		}
		catch (HttpException e) {
			resp = e.response;
		}
		
		checkExceptions(resp);
		
		String body = new String(resp.data);
		SessionInfo rv;
		
		try {
			// An authenticated value other than "true" (in any case) yields null instead of a
			// SessionInfo.
			boolean authenticated = FieldReader.getField(body, "session(authenticated)=").equalsIgnoreCase("true");
			
			if (!authenticated) {
				rv = null;
			}
			else {
				// All four numbers must parse as int; a NumberFormatException, like any other
				// failure in this block, becomes INVALID_RESULTS with the cause attached.
				int codepage = Integer.parseInt(FieldReader.getField(body, "session.codepage="));
				int lcid = Integer.parseInt(FieldReader.getField(body, "session.lcid="));
				int sessionid = Integer.parseInt(FieldReader.getField(body, "session.sessionid="));
				int timeout = Integer.parseInt(FieldReader.getField(body, "session.timeout(in min)="));
				String username = FieldReader.getField(body, "session(username)=");
				
				// The last argument is always true here, because unauthenticated sessions produced
				// null above.
				rv = new SessionInfo(codepage, lcid, sessionid, timeout, username, true);
			}
		}
		catch (Exception e) {
			throw new DataInterfaceException(DataInterfaceExceptionType.INVALID_RESULTS, "Invalid response", e);
		}
		
		return rv;
	}

	@Override
	public String uploadFile(byte[] data, String name, Client c) throws DataInterfaceException, Exception {
		MultipartBody fields = new MultipartBody();
		fields.addField("form-data", "act", "extqikup");
		fields.addField("form-data", "usn", Username);
		fields.addField("form-data", "usp", "false");
		// "cnu" carries the client's id as decimal text, and the file goes in part "file1" as
		// binary data.
		fields.addField("form-data", "cnu", c.CLIENT_ID + "");
		fields.addFile("form-data", "file1", name, "application/octet-stream", data);
		addDefaultFields(fields);
		
		Hashtable<String, String> args = new Hashtable<>();
		addDefaultHeaders(args, fields);
		
		HttpResponse resp = null;
		
		try {
			resp = Http.httpPost(new URL("https://www.tallanex.net/services/qikupload/qik_upload4.asp"), args, fields.getBytes());
		}
		catch (HttpException e) {
			resp = e.response;
		}
		
		checkExceptions(resp);
		
		String body = new String(resp.data);
		
		final String RETURNDATA = "returndata=";
		
		int loc = body.indexOf("returndata=https://");
		if (loc < 0) {
			return null;
		}
		
		String substr = body.substring(loc + RETURNDATA.length());
		int end = substr.indexOf("<br");
		if (end < 0) {
			return substr;
		}
		
		return substr.substring(0, end);
	}

	@Override
	public void selectLanguage(Language lang) throws DataInterfaceException, Exception {
		// The enum constant's name becomes the lang parameter; the url parameter is already
		// percent-encoded.
		Hashtable<String, String> args = new Hashtable<>();
		addDefaultHeaders(args, null);
		
		Http.httpGet(
				new URL(
						"https://www.tallanex.net/subs/inc_changelang.asp?lang=" + 
						lang.name() + 
						"&url=https%3A%2F%2Fwww%2Eeegexpert%2Enet%2F"
						),
				args
				);
	}
	
	/**
	 * Pairs a marker text with the DataInterfaceException to throw when a reply contains that
	 * marker.
	 */
	private static class ExceptionPrototype {
		
		public final String TO_CHECK;
		public final DataInterfaceExceptionType EXCEPTION_TYPE;
		public final String EXCEPTION_MESSAGE;
		
		public ExceptionPrototype(String toCheck, DataInterfaceExceptionType exceptionType, String exceptionMessage) {
			// Upper-cased so that matching against the upper-cased reply in checkExceptions
			// ignores case.
			TO_CHECK = toCheck.toUpperCase();
			EXCEPTION_TYPE = exceptionType;
			EXCEPTION_MESSAGE = exceptionMessage;
		}
		
		public boolean shouldThrow(String response) {
			return response.contains(TO_CHECK);
		}
		
		public DataInterfaceException getException() {
			// Builds a fresh exception on each call, so each throw gets its own stack trace.
			return new DataInterfaceException(EXCEPTION_TYPE, EXCEPTION_MESSAGE);
		}
		
	}
	
	/**
	 * Maps a reply body to success or a typed exception; it returns only when SUCCESS=TRUE appears
	 * and throws in every other case.
	 */
	private void checkExceptions(HttpResponse resp) throws DataInterfaceException {
		String responseUppercase = new String(resp.data).toUpperCase();
		
		// Checked first, so SUCCESS=TRUE anywhere wins even when failure markers also appear.
		if (responseUppercase.contains("SUCCESS=TRUE")) {
			// If SUCCESS=TRUE is present, nothing failed.
			return;
		}
		
		if (responseUppercase.contains("MICROSOFT VBSCRIPT RUNTIME")) {
			// Server Error
			throw new DataInterfaceException(DataInterfaceExceptionType.SERVER_ERROR, "Server Error: \n" + new String(resp.data));
		}
		
		// Tested in order, and the first marker found decides the type; a reply containing both
		// CHECK_SSL=FAIL and CHECK_FILENAME=FAIL throws SSL_ERROR.
		ExceptionPrototype[] prototypes = new ExceptionPrototype[] {
			new ExceptionPrototype("CHECK_CREDENTIALS_MATCH=FAIL", DataInterfaceExceptionType.INVALID_CREDENTIALS, "Invalid credentials"),
			new ExceptionPrototype("CHECK_CREDENTIALS=FAIL", DataInterfaceExceptionType.INVALID_CREDENTIALS, "Invalid credentials"),
			new ExceptionPrototype("CHECK_REFERER_USERAGENT=FAIL", DataInterfaceExceptionType.INVALID_REFERER_OR_USERAGENT, "Invalid referer or user agent"),
			new ExceptionPrototype("CHECK_ACTIONS=FAIL", DataInterfaceExceptionType.INVALID_ACTION, "Invalid action"),
			new ExceptionPrototype("CHECK_SSL=FAIL", DataInterfaceExceptionType.SSL_ERROR, "SSL Error"),
			
			new ExceptionPrototype("CHECK_REQUIRED_PARAMETERS=FAIL", DataInterfaceExceptionType.MISSING_PARAMETER, "One or more required parameters are missing"),
			new ExceptionPrototype("CHECK_CLIENT_NUMBER_PRESENT=FAIL", DataInterfaceExceptionType.MISSING_PARAMETER, "One or more required parameters are missing"),
			
			new ExceptionPrototype("CHECK_FILETYPE_IS_CRW=FAIL", DataInterfaceExceptionType.INVALID_FILE, "File type is not CRW"),
			new ExceptionPrototype("CHECK_FILESIZE=FAIL", DataInterfaceExceptionType.INVALID_FILE, "File size is not valid for this type"),
			new ExceptionPrototype("CHECK_NUMBER_OF_FILES=FAIL", DataInterfaceExceptionType.INVALID_FILE, "Incorrect number of files"),
			new ExceptionPrototype("CHECK_UPLOADLINE1=FAIL", DataInterfaceExceptionType.INVALID_FILE, "File contents are not valid for this type"),
			new ExceptionPrototype("CHECK_FILENAME=FAIL", DataInterfaceExceptionType.INVALID_FILE, "Invalid file name"),
			new ExceptionPrototype("CHECK_UPLOAD_DIRECTORY=FAIL", DataInterfaceExceptionType.SERVER_ERROR, "Error during file upload"),
			new ExceptionPrototype("CHECK_UPLOADFILNAMEOK_MOVECRW=FAIL", DataInterfaceExceptionType.SERVER_ERROR, "Error during file upload"),
			new ExceptionPrototype("CRW_INSERT_EEGX=FAIL", DataInterfaceExceptionType.INVALID_RESULTS, "The results file contains errors and cannot be interpreted")
		};
		
		for (ExceptionPrototype prototype : prototypes) {
			if (prototype.shouldThrow(responseUppercase)) {
				DataInterfaceException exception = prototype.getException();
				
				// Credential failures also mark the session unauthenticated, so isAuthenticated
				// reflects the rejection.
				if (exception.type == DataInterfaceExceptionType.INVALID_CREDENTIALS) {
					IsAuthenticated = false;
				}
				
				throw exception;
			}
		}
		
		// No known marker matched, so the raw body is included in the message.
		throw new DataInterfaceException(DataInterfaceExceptionType.UNKNOWN_ERROR, "Unknown error! Response text: \n" + new String(resp.data));
	}

	@Override
	public Client getClientById(int id) throws DataInterfaceException, Exception {
		// Uses the cached list when one is present. The int id is widened to long for the
		// comparison, and the first match wins.
		Client[] clients = getClientList(false);
		
		for (int i = 0; i < clients.length; ++i) {
			if (clients[i].CLIENT_ID == id) return clients[i];
		}
		
		return null;
	}

	@Override
	public InterfaceCapabilities getCapabilities() {
		// Builds a new object on each call. Accounts, the client list, the results page and upload
		// are supported; adding or removing clients and the internal browser are not.
		return new InterfaceCapabilities(
				true,
				false,
				true,
				true,
				true,
				false,
				"TallaNex.net",
				"https://eeg.expert/support"
				);
	}

	@Override
	public Client addNewClient(Client toAdd) throws DataInterfaceException, Exception {
		// Returns null, consistent with SUPPORTS_ADD_REMOVE_CLIENTS being false in
		// getCapabilities.
		return null;
	}

	/**
	 * Does nothing; getCapabilities reports client removal as unsupported.
	 */
	@Override
	public void removeClient(Client c) throws DataInterfaceException, Exception {
		
	}

}
