/*
 * Opens the program's windows with QIKClient.DATA_INTERFACE set to each kind of interface and
 * checks what they show and do. Calls that block until a dialogue closes are prepared by
 * scheduling timerExec callbacks first; the callbacks run from the event loop, poll every 50 ms
 * until the dialogue opens, then fill its text fields and press its button. setRunning(true) makes
 * those calls block. After each test, restore clears the flag, lets queued work run, disposes
 * every shell and puts back the interface found when the test instance was created.
 */
package net.tallanex.qik.gui.windows;

import static net.tallanex.qik.TestUtil.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.QIKDevice;
import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.onlinedatainterface.DataInterface;
import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.onlinedatainterface.DataInterfaceExceptionType;
import net.tallanex.qik.onlinedatainterface.InterfaceCapabilities;
import net.tallanex.qik.onlinedatainterface.simple.BackwardsCompatibleDataInterface;
import net.tallanex.qik.onlinedatainterface.simple.LocalFileInterface;
import net.tallanex.qik.onlinedatainterface.simple.NoDataInterface;
import net.tallanex.qik.onlinedatainterface.simple.TesterDataInterface;
import net.tallanex.qik.onlinedatainterface.tallanex.TallaNexWebAgent;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

/** The windows with each data interface the program can start with. */
public class DataInterfacesInProgramTest {
	private static final Display DISPLAY = QIKClient.GLOBAL_DISPLAY;
	/**
	 * JUnit creates one instance per test, so this captures the interface in place before that
	 * test.
	 */
	private final DataInterface previous = QIKClient.DATA_INTERFACE;
	
	@After
	public void restore() throws Exception {
		setRunning(false);
		// The condition never holds, so this only runs the event loop for 300 ms and returns
		// false.
		waitFor(() -> false, 300); // What the windows still have queued runs before they close.
		for (Shell shell : DISPLAY.getShells()) shell.dispose();
		QIKClient.DATA_INTERFACE = previous;
	}
	
	/** Once the window with the given title is open, fills its text fields and presses the button. */
	private static void fillIn(String title, String buttonText, String... values) {
		// Must be scheduled before the blocking call that opens the window. Values go to Text
		// fields in tree order.
		DISPLAY.timerExec(50, new Runnable() {
			public void run() {
				Shell shell = shell(title);
				if (shell == null) {
					DISPLAY.timerExec(50, this);
					return;
				}
				List<Text> fields = widgets(shell, Text.class);
				for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
				click(button(shell, buttonText));
			}
		});
	}
	
	private static boolean shows(Shell shell, String text) {
		// Only visible labels count, so a hidden message label with that text does not match.
		return widgets(shell, Label.class).stream().anyMatch(l -> l.getVisible() && l.getText().equals(text));
	}
	
	/** The address the browser window with the given title was opened on. */
	private static String browserUrl(String title) {
		Shell browser = shell(title);
		assertNotNull(title, browser);
		return widgets(browser, Browser.class).get(0).getUrl();
	}
	
	private static org.eclipse.swt.widgets.List clientList(Shell shell) {
		// The second List in tree order; the first holds the tests.
		return widgets(shell, org.eclipse.swt.widgets.List.class).get(1);
	}
	
	@Test
	public void localClientsAreAddedRemovedAndKept() throws Exception {
		File file = File.createTempFile("clients", ".dat");
		// Only the name is kept, so the interface starts with no file.
		file.delete();
		file.deleteOnExit();
		QIKClient.DATA_INTERFACE = new LocalFileInterface("pass word", "salt", file);
		new TestSettingsWindow(DISPLAY).open();
		Shell settings = shell("Prepare test");
		// Set before the clicks on Add, which then block until the New client window closes.
		setRunning(true);
		
		fillIn("New client", "Create", "Jane", "f", "1990");
		click(button(settings, "Add"));
		fillIn("New client", "Create", "John", "m", "1985");
		click(button(settings, "Add"));
		// Jane was added first, so John at row 1 carries id 1; after Jane is removed, only id 1
		// remains in the file.
		assertTrue(waitFor(() -> clientList(settings).getItemCount() == 2, 5000));
		assertEquals("John (#1)", clientList(settings).getItem(1));
		
		// A missing field is answered in the still open window, and nothing is added.
		fillIn("New client", "Create", "Max", "", "2001");
		// Checked 300 ms after the button press; closing the dialogue ends the blocking click
		// below.
		DISPLAY.timerExec(300, () -> {
			Shell dialogue = shell("New client");
			assertTrue(shows(dialogue, "Please fill in every field."));
			dialogue.close();
		});
		click(button(settings, "Add"));
		setRunning(true);
		
		clientList(settings).select(0);
		click(button(settings, "Remove"));
		assertTrue(waitFor(() -> Arrays.equals(clientList(settings).getItems(), new String[] { "John (#1)" }), 5000));
		
		// A second interface with the same password and salt reads the same file.
		LocalFileInterface reopened = new LocalFileInterface("pass word", "salt", file);
		Client[] kept = reopened.getClientList(true);
		assertEquals(1, kept.length);
		assertEquals(1, kept[0].CLIENT_ID);
		assertEquals("John", kept[0].NAME);
		assertEquals("m", kept[0].GENDER);
		assertEquals("1985", kept[0].DATE_OF_BIRTH);
		try {
			// Removal through the reopened interface is expected to fail with INVALID_ACTION.
			reopened.removeClient(new Client(1, "John", "m", "1985"));
			fail();
		} catch (DataInterfaceException e) {
			assertEquals(DataInterfaceExceptionType.INVALID_ACTION, e.type);
		}
	}
	
	@Test
	public void accountLoginAndLogout() throws Exception {
		startWebService();
		TallaNexWebAgent agent = new TallaNexWebAgent();
		QIKClient.DATA_INTERFACE = agent;
		setRunning(true);
		fillIn("Log in", "Log in", "demo", "wrong");
		// The first fill uses a wrong password; this callback waits for the error text and then
		// fills it in again correctly. Both are queued before runLogin blocks.
		DISPLAY.timerExec(100, new Runnable() {
			public void run() {
				Shell login = shell("Log in");
				if (login == null || !shows(login, "Invalid user name or password.")) {
					DISPLAY.timerExec(50, this);
					return;
				}
				fillIn("Log in", "Log in", "demo", "secret");
			}
		});
		assertTrue(LoginWindow.runLogin());
		assertTrue(agent.isAuthenticated());
		assertEquals(2, agent.getClientList(true).length);
		
		MainMenuWindow menu = new MainMenuWindow(DISPLAY);
		menu.open();
		// Log out closes the menu and ends the session, while the program keeps running.
		click(button(shell("QIK Client"), "Log out"));
		assertTrue(menu.isDisposed());
		assertFalse(agent.isAuthenticated());
		assertTrue(QIKClient.isRunning());
	}
	
	@Test
	public void accountUploadLogsInAgainWhenTheSessionIsLost() throws Exception {
		startWebService();
		TallaNexWebAgent agent = new TallaNexWebAgent();
		agent.login("demo", "secret");
		QIKClient.DATA_INTERFACE = agent;
		// Restarting the server drops the session made by login, so the upload has to log in
		// again.
		restartWebService();
		File device = File.createTempFile("qik-device", ".txt");
		device.deleteOnExit();
		plug(device, new String(Files.readAllBytes(Paths.get("stubs/qik-device.txt"))));
		String home = System.getProperty("user.home");
		// Restored in finally, since the property is global to the JVM.
		System.setProperty("user.home", "target/home"); // The default copy is written under target/.
		try {
			TestResultsWindow window = new TestResultsWindow(DISPLAY);
			window.beginResultsDownload();
			window.open();
			Shell results = shell("Test results");
			assertTrue(waitFor(() -> button(results, "Upload").getEnabled(), 10000));
			
			// The first login window is answered; one opened again would mean the login was lost.
			List<Shell> logins = new ArrayList<Shell>();
			// Each distinct Log in window is recorded: the first is answered, a second is closed.
			// Polling stops once results closes or two were seen.
			DISPLAY.timerExec(50, new Runnable() {
				public void run() {
					Shell login = shell("Log in");
					if (login != null && !logins.contains(login)) {
						logins.add(login);
						if (logins.size() == 1) fillIn("Log in", "Log in", "demo", "secret");
						else login.close();
					}
					if (!results.isDisposed() && logins.size() < 2) DISPLAY.timerExec(50, this);
				}
			});
			setRunning(true);
			click(button(results, "Upload"));
			assertEquals(1, logins.size());
			assertTrue(results.isDisposed());
		} finally {
			System.setProperty("user.home", home);
		}
		String link = browserUrl("Uploaded results");
		assertTrue(link, link.startsWith("https://www.tallanex.net/results/"));
		ByteArrayOutputStream crw = new ByteArrayOutputStream();
		// Downloads again and writes the file locally, so the server's stored bytes can be
		// compared with it.
		QIKDevice.downloadTestResults(null, true).writeToStream(crw);
		assertArrayEquals(crw.toByteArray(), stored(link));
	}
	
	@Test
	public void helpAndHomePageOpenInTheBrowserWindow() throws Exception {
		QIKClient.DATA_INTERFACE = new BackwardsCompatibleDataInterface();
		InterfaceCapabilities capabilities = QIKClient.getCapabilities();
		new MainMenuWindow(DISPLAY).open();
		Shell menu = shell("QIK Client");
		click(button(menu, "Help"));
		assertEquals(capabilities.HELP_PAGE, browserUrl("Help"));
		click(button(menu, "Open " + capabilities.HOME_PAGE));
		// The browser adds the root path to the bare host name.
		assertEquals("https://" + capabilities.HOME_PAGE.toLowerCase() + "/", browserUrl("Home page"));
	}
	
	@Test
	public void offlineInterfacesShapeTheWindows() throws Exception {
		// Each offline interface must shape all three windows from its capabilities, with no Log
		// out and no Upload.
		for (DataInterface data : new DataInterface[] { new NoDataInterface(), new BackwardsCompatibleDataInterface(), new TesterDataInterface() }) {
			QIKClient.DATA_INTERFACE = data;
			InterfaceCapabilities capabilities = QIKClient.getCapabilities();
			new MainMenuWindow(DISPLAY).open();
			Shell menu = shell("QIK Client");
			// button returns null when no button has that text, so these compare presence with the
			// capability.
			assertEquals(capabilities.HELP_PAGE != null, button(menu, "Help") != null);
			assertEquals(capabilities.HOME_PAGE != null, button(menu, "Open " + capabilities.HOME_PAGE) != null);
			assertNull(button(menu, "Log out"));
			
			new TestSettingsWindow(DISPLAY).open();
			Shell settings = shell("Prepare test");
			// Two lists only when the interface supports a client list.
			assertEquals(capabilities.SUPPORTS_CLIENT_LIST ? 2 : 1, widgets(settings, org.eclipse.swt.widgets.List.class).size());
			assertEquals(capabilities.SUPPORTS_ADD_REMOVE_CLIENTS, button(settings, "Add") != null);
			
			new TestResultsWindow(DISPLAY).open();
			assertNull(button(shell("Test results"), "Upload"));
			for (Shell shell : DISPLAY.getShells()) shell.dispose();
		}
	}
}
