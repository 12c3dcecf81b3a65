package net.tallanex.qik.onlinedatainterface;

import static net.tallanex.qik.TestUtil.*;
import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import me.privario.simplehttp.Http;
import me.privario.simplehttp.HttpException;
import net.tallanex.qik.QIKClient;
import net.tallanex.qik.onlinedatainterface.eegexpertsimple.SimpleTallaNexInterface;
import net.tallanex.qik.onlinedatainterface.tallanex.EEGX_CSVReader;
import net.tallanex.qik.onlinedatainterface.tallanex.TallaNexWebAgent;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The upload service and the TallaNex.net account, against the web service stand-in. */
public class WebServicesTest {
	private static final byte[] CRW = "Patient ID: 1001\r\nDate: 05.11.2026\r\n\u0000\u00ff\r\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	
	@BeforeClass
	public static void startService() throws Exception {
		startWebService();
	}
	
	/**
	 * Runs the upload while the credentials window is filled in and sent; with an expected error,
	 * waits for it to show in the still open window, then closes the window.
	 */
	private static String upload(Callable<String> call, String user, String password, String client, String error, String[] shown) throws Exception {
		Display display = QIKClient.GLOBAL_DISPLAY;
		display.timerExec(100, new Runnable() {
			public void run() {
				Shell shell = shell("Log in");
				if (shell == null) {
					display.timerExec(50, this);
					return;
				}
				List<Text> fields = widgets(shell, Text.class);
				fields.get(0).setText(user);
				fields.get(1).setText(password);
				fields.get(2).setText(client);
				click(button(shell, "Upload"));
				long end = System.currentTimeMillis() + 10000;
				display.timerExec(50, new Runnable() {
					public void run() {
						if (shell.isDisposed()) return;
						for (Label label : widgets(shell, Label.class)) {
							if (label.getVisible() && label.getText().equals(error)) shown[0] = error;
						}
						if (shown[0] != null || System.currentTimeMillis() > end) shell.close();
						else display.timerExec(50, this);
					}
				});
			}
		});
		setRunning(true);
		try {
			return call.call();
		} finally {
			setRunning(false);
		}
	}
	
	@Test
	public void uploadServiceAsksForCredentials() throws Exception {
		SimpleTallaNexInterface service = new SimpleTallaNexInterface();
		Client client = new Client(1001, null, null, null);
		Callable<String> call = () -> service.uploadFile(CRW.clone(), "1001-05.11.2026-14.30.crw", client);
		String[] shown = new String[1];
		String link = upload(call, "demo", "secret", "1001", null, shown);
		assertTrue(link, link.startsWith("https://www.upload-service.example/results/"));
		assertArrayEquals(CRW, stored(link));
		
		String[][] wrong = {
			{ "demo", "wrong", "1001", "Invalid user name or password." },
			{ "demo", "secret", "999", "Unknown client number." },
			{ "demo", "secret", "12a", "The client number must be a number." },
			{ " ", "secret", "1001", "Please fill in every field." },
		};
		for (String[] entry : wrong) {
			shown[0] = null;
			assertNull(upload(call, entry[0], entry[1], entry[2], entry[3], shown));
			assertEquals(entry[3], shown[0]);
		}
	}
	
	@Test
	public void accountSessionListsClientsAndUploads() throws Exception {
		TallaNexWebAgent agent = new TallaNexWebAgent();
		assertFalse(agent.resumeSession(null));
		assertFalse(agent.isAuthenticated());
		try {
			agent.login("demo", "wrong");
			fail();
		} catch (DataInterfaceException e) {
			assertEquals(DataInterfaceExceptionType.INVALID_CREDENTIALS, e.type);
		}
		agent.login("demo", "secret");
		assertEquals("demo", agent.getSessionInfo().username);
		assertTrue(new TallaNexWebAgent().resumeSession(agent.getSessionCookie()));
		
		Client[] clients = agent.getClientList(true);
		assertEquals(2, clients.length);
		assertEquals(1002, clients[1].CLIENT_ID);
		assertEquals("AB", clients[1].NAME);
		assertEquals("f", clients[1].GENDER);
		assertEquals("2001", clients[1].DATE_OF_BIRTH);
		String link = agent.uploadFile(CRW, "1001-05.11.2026-14.30.crw", agent.getClientById(1001));
		assertTrue(link, link.startsWith("https://www.tallanex.net/results/"));
		assertArrayEquals(CRW, stored(link));
		
		agent.logout();
		assertFalse(agent.isAuthenticated());
		try {
			agent.getClientList(true);
			fail();
		} catch (DataInterfaceException e) {
			assertEquals(DataInterfaceExceptionType.INVALID_CREDENTIALS, e.type);
		}
	}
	
	@Test
	public void legacyFormsCsvRepliesAndEmptyErrorBodiesAreRead() throws Exception {
		TallaNexWebAgent agent = new TallaNexWebAgent();
		agent.beginSession(false);
		agent.loginLegacy("legacy", "d\u00fc&rf+1");
		assertTrue(agent.isAuthenticated());
		
		EEGX_CSVReader reader = new EEGX_CSVReader("OK<br><p>returndata=1001,JD;Legend=therapistID,abbreviatedName<br>", "returndata") {};
		assertEquals("1001", reader.getObjects().get(0).get("therapistID"));
		
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			for (int post = 0; post < 2; post++) {
				try {
					if (post == 0) Http.httpGet(url, null);
					else Http.httpPost(url, null, new byte[1]);
					fail();
				} catch (HttpException e) {
					assertEquals(503, e.response.code);
					assertEquals(0, e.response.data.length);
				}
			}
		} finally {
			server.stop(0);
		}
	}
}
