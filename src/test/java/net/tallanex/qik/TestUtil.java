package net.tallanex.qik;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.sun.net.httpserver.HttpsServer;

/**
 * Helpers for the tests: run the SWT event loop until something holds, and find and press
 * widgets in the open windows.
 */
public class TestUtil {
	private static boolean WebServiceStarted = false;
	private static HttpsServer WebService = null;
	
	/** Starts the web service stand-in in this JVM, unless one already listens on its port. */
	public static void startWebService() throws Exception {
		// Started at most once per JVM; the flag is set even after a BindException so later calls
		// do not retry.
		if (WebServiceStarted) return;
		try {
			WebService = server.WebServiceStandIn.start(443);
		} catch (BindException e) {
			System.out.println("Web service stand-in already running");
		}
		WebServiceStarted = true;
	}
	
	/** Stops the web service stand-in this JVM started and starts it again: its sessions are lost. */
	public static void restartWebService() throws Exception {
		startWebService();
		assertNotNull("A web service stand-in started outside the tests is listening", WebService);
		WebService.stop(0);
		WebService = server.WebServiceStandIn.start(443);
	}
	
	/** The bytes the web service stand-in stored for the upload the link names. */
	public static byte[] stored(String link) throws IOException {
		// The file name is the link's last path segment: ".../results/abc" reads
		// target/uploads/abc.
		return Files.readAllBytes(Paths.get("target/uploads", link.substring(link.lastIndexOf('/') + 1)));
	}
	
	/** Plugs in the QIK stand-in through the given file, after unplugging it; the text is its memory. */
	public static void plug(File deviceFile, String memory) throws IOException {
		System.setProperty("jd2xx.device", deviceFile.getPath());
		// Unplugging and waiting first makes the next connection a fresh one that reads the new
		// memory, even if a QIK was already plugged in.
		deviceFile.delete();
		assertTrue(waitFor(() -> !QIKDevice.isConnected(), 5000));
		Files.write(deviceFile.toPath(), memory.getBytes());
		assertTrue(waitFor(QIKDevice::isConnected, 5000));
	}
	
	/** Sets the flag QIKClient.main sets, so that QIKClient.runWindow blocks until its window closes. */
	public static void setRunning(boolean running) throws Exception {
		// The field is private, hence reflection.
		Field flag = QIKClient.class.getDeclaredField("IsRunning");
		flag.setAccessible(true);
		flag.set(null, running);
	}
	
	/** Runs the event loop until the condition holds; false if it still does not after the wait. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so one that already holds returns true
			// even with a wait of 0.
			if (System.currentTimeMillis() > end) return false;
			// False means no events were pending; the short sleep keeps the loop from spinning.
			if (!QIKClient.GLOBAL_DISPLAY.readAndDispatch()) {
				try { Thread.sleep(5); } catch (InterruptedException e) {}
			}
		}
		return true;
	}
	
	/** The open shell whose title starts with the given text, or null. */
	public static Shell shell(String title) {
		for (Shell s : QIKClient.GLOBAL_DISPLAY.getShells()) {
			// Prefix match; the first matching shell in getShells order wins.
			if (!s.isDisposed() && s.getText().startsWith(title)) return s;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Control> List<T> widgets(Composite root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : root.getChildren()) {
			if (type.isInstance(c)) found.add((T) c);
			// Depth first, so list indices follow the widget tree; tests that pick by index depend
			// on the window layout.
			if (c instanceof Composite) found.addAll(widgets((Composite) c, type));
		}
		return found;
	}
	
	public static Button button(Composite root, String text) {
		for (Button b : widgets(root, Button.class)) {
			if (b.getText().equals(text)) return b;
		}
		return null;
	}
	
	public static void click(Control c) {
		// Listeners run directly, with no check here that the control is enabled or visible.
		c.notifyListeners(SWT.Selection, new Event());
	}
}
