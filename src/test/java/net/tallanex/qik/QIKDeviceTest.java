/*
 * Drives QIKDevice through a temporary file whose path goes into the jd2xx.device property:
 * writing the file plugs in a QIK whose memory is its text, deleting it unplugs. The connect and
 * disconnect handlers are registered once per class; they count calls and forward events to
 * windows, so tests read a count before an action and compare after. Device state is static, so
 * each test starts by plugging in the memory from stubs/qik-device.txt; some then plug a copy with
 * a line removed to make a command fail.
 */
package net.tallanex.qik;

import static net.tallanex.qik.TestUtil.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.tallanex.qik.gui.windows.MainMenuWindow;
import net.tallanex.qik.gui.windows.PreparingTestWindow;
import net.tallanex.qik.gui.windows.QIKWindow;
import net.tallanex.qik.gui.windows.TestSettingsWindow;
import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.personalization.Configuration;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/** QIKDevice against the QIK stand-in, plugged in through the jd2xx.device file. */
public class QIKDeviceTest {
	/**
	 * Read once at class load; an IOException becomes a RuntimeException, which fails class
	 * initialisation and every test.
	 */
	private static final String DEVICE = readDeviceFile();
	private static File deviceFile;
	/**
	 * These only grow; tests compare before and after values, never absolute ones.
	 */
	private static final AtomicInteger CONNECTS = new AtomicInteger();
	private static final AtomicInteger DISCONNECTS = new AtomicInteger();
	
	private static String readDeviceFile() {
		try {
			return new String(Files.readAllBytes(Paths.get("stubs/qik-device.txt")));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@BeforeClass
	public static void plugIn() throws Exception {
		deviceFile = File.createTempFile("qik-device", ".txt");
		deviceFile.deleteOnExit();
		// As QIKClient.main joins them: the handlers tell the windows.
		QIKDevice.setConnectHandler(() -> {
			CONNECTS.incrementAndGet();
			QIKWindow.fireEvent(new SoftwareEvent(SoftwareEvent.EventType.QIK_CONNECTED));
		});
		QIKDevice.setDisconnectHandler(() -> {
			DISCONNECTS.incrementAndGet();
			QIKWindow.fireEvent(new SoftwareEvent(SoftwareEvent.EventType.QIK_DISCONNECTED));
		});
		// TestUtil.plug sets the property, so this first call also tells QIKDevice where to look.
		plug(DEVICE);
	}
	
	/** Unplugs the QIK, then plugs in one whose memory is the given file content. */
	private static void plug(String memory) throws IOException {
		TestUtil.plug(deviceFile, memory);
	}
	
	/**
	 * Labels are counted in depth-first order of getChildren.
	 */
	private static String label(Shell shell, int index) {
		return widgets(shell, Label.class).get(index).getText();
	}
	
	@Test
	public void connectAndDisconnectReachTheMainMenu() throws Exception {
		MainMenuWindow menu = new MainMenuWindow(QIKClient.GLOBAL_DISPLAY);
		menu.open();
		Shell shell = shell("QIK Client");
		// Read before plugging: plug unplugs and plugs again, which adds exactly one connect.
		int connects = CONNECTS.get();
		plug(DEVICE);
		assertEquals("FT4QIK01", QIKDevice.getSerialNumber());
		assertEquals(1, QIKDevice.getDeviceCount());
		// waitFor runs the event loop, so the menu can handle the connect event before the label
		// is checked.
		assertTrue(waitFor(() -> label(shell, 2).equals("QIK detected"), 2000));
		assertTrue(button(shell, "Prepare test").getEnabled());
		assertTrue(button(shell, "Get results").getEnabled());
		assertTrue(button(shell, "Stop test").getEnabled());
		assertEquals(connects + 1, CONNECTS.get());
		
		int disconnects = DISCONNECTS.get();
		// Deleting without writing again unplugs and leaves the QIK out.
		deviceFile.delete();
		assertTrue(waitFor(() -> label(shell, 2).equals("No QIK detected"), 5000));
		assertFalse(QIKDevice.isConnected());
		assertEquals("N/A", QIKDevice.getSerialNumber());
		assertFalse(button(shell, "Prepare test").getEnabled());
		assertEquals(disconnects + 1, DISCONNECTS.get());
		menu.setExitOnClose(false);
		menu.close();
		// Plugged in before the second menu opens, so it must learn the state when created rather
		// than from an event.
		plug(DEVICE);
		
		// A menu opened while the QIK stays connected, as after logging out and in again.
		MainMenuWindow again = new MainMenuWindow(QIKClient.GLOBAL_DISPLAY);
		again.open();
		// No waitFor here: the state must already show right after open.
		assertEquals("QIK detected", label(shell("QIK Client"), 2));
		assertTrue(button(shell("QIK Client"), "Get results").getEnabled());
		again.setExitOnClose(false);
		again.close();
	}
	
	@Test
	public void testAndResetReachTheDevice() throws Exception {
		plug(DEVICE);
		QIKDevice.testDevice();
		QIKDevice.sendCommand("tn"); // An answer left pending is dropped by the reset.
		QIKDevice.resetDevice();
		assertEquals(QIKDevice.DeviceState.BEGIN_FULL_TEST, QIKDevice.getDeviceState());
		
		// Without a QIK the test fails, and the next connection resets the port first.
		deviceFile.delete();
		assertTrue(waitFor(() -> !QIKDevice.isConnected(), 5000));
		assertThrows(IOException.class, QIKDevice::testDevice);
		assertThrows(IOException.class, QIKDevice::getDeviceState);
		int connects = CONNECTS.get();
		// Written directly rather than through plug, so the test can wait on the connect count and
		// then ask for the state.
		Files.write(deviceFile.toPath(), DEVICE.getBytes());
		assertTrue(waitFor(() -> CONNECTS.get() > connects, 5000));
		assertEquals(QIKDevice.DeviceState.BEGIN_FULL_TEST, QIKDevice.getDeviceState());
	}
	
	@Test
	public void uploadedTestsComeBackWhole() throws Exception {
		plug(DEVICE);
		// Only loaded tests are sent; exactly two are expected below.
		int uploaded = 0;
		for (TestSequence test : TestSequence.getAll()) {
			if (!test.isLoaded()) continue;
			// Holds the last reported progress and maximum; equal values mean the final report
			// reached the end.
			int[] progress = new int[2];
			// The single-space notes come back as "- empty -" in NOTES below.
			QIKDevice.uploadTest(test, new Client(1001, null, null, null), " ", new ProgressCallback() {
				public void progressMade(int newProgress, int maxProgress) {
					progress[0] = newProgress;
					progress[1] = maxProgress;
				}
			});
			assertEquals(progress[1], progress[0]);
			assertEquals(QIKDevice.DeviceState.BEGIN_PRACTICE_TEST, QIKDevice.getDeviceState());
			
			QIKResults results = QIKDevice.downloadTestResults(null, false);
			TestSequence back = results.TEST_SEQUENCE;
			assertEquals(test.getName(), back.getName());
			assertEquals(test.isNormalTest(), back.isNormalTest());
			assertEquals(test.getTestId(), back.getTestId());
			assertEquals(test.getTestEnd(), back.getTestEnd());
			assertEquals(test.getCenterLEDStatus(), back.getCenterLEDStatus());
			assertEquals(test.getAnticipatoryTime(), back.getAnticipatoryTime());
			assertTrue(Arrays.deepEquals(test.getTargetsList(), back.getTargetsList()));
			assertArrayEquals(test.getStartQ(), back.getStartQ());
			assertEquals(test.getX(), back.getX(), 1e-9);
			assertEquals(test.getY(), back.getY(), 1e-9);
			assertEquals(test.getZ(), back.getZ(), 1e-9);
			// Only the first getTestEnd()+17 entries are compared; copyOf pads a shorter array
			// with zeros.
			int events = test.getTestEnd() + 17;
			assertArrayEquals(Arrays.copyOf(test.getSequence(), events), Arrays.copyOf(back.getSequence(), events));
			// Requires some value above 7 in the compared part, so a sequence of only small values
			// cannot pass.
			assertTrue(Arrays.stream(test.getSequence(), 0, events).anyMatch(e -> e > 7));
			assertEquals("- empty -", results.NOTES);
			assertEquals(1001, results.PATIENT_ID);
			assertEquals(0, results.getResultsData().length);
			uploaded++;
		}
		assertEquals(2, uploaded);
		// The new sequence replaced the results: none are left to download.
		assertNull(QIKDevice.downloadTestResults(null, true));
		
		// When the upload fails, the preparing window can still be closed.
		plug(DEVICE.replaceAll("(?m)^bt=.*\n", ""));
		PreparingTestWindow window = new PreparingTestWindow(QIKClient.GLOBAL_DISPLAY);
		window.open();
		window.beginUpload(TestSequence.getAll()[0], new Client(1001, null, null, null), " ");
		Button close = button(shell("Preparing test"), "Close");
		// Both must hold: an Error window is open and Close has become usable.
		assertTrue(waitFor(() -> shell("Error") != null && close.getEnabled(), 5000));
		click(close);
		shell("Error").dispose();
		assertTrue(window.isDisposed());
		
		// With a test file that did not load, a row of the list still names the test it shows.
		Field all = TestSequence.class.getDeclaredField("AllSequences");
		all.setAccessible(true);
		TestSequence[] loaded = TestSequence.getAll();
		all.set(null, new TestSequence[] { new TestSequence(new File("tests/missing.qik")), loaded[0], loaded[1] });
		try {
			TestSettingsWindow settings = new TestSettingsWindow(QIKClient.GLOBAL_DISPLAY);
			// Row 1 must give loaded[1], the third array entry, so the row-to-test mapping has to
			// account for the unloaded first entry.
			widgets(shell("Prepare test"), org.eclipse.swt.widgets.List.class).get(0).select(1);
			Method selected = TestSettingsWindow.class.getDeclaredMethod("getSelectedTest");
			selected.setAccessible(true);
			assertSame(loaded[1], selected.invoke(settings));
			shell("Prepare test").dispose();
		} finally {
			all.set(null, loaded);
		}
	}
	
	@Test
	public void resultsGiveFiguresAndCrw() throws Exception {
		plug(DEVICE);
		QIKResults results = QIKDevice.downloadTestResults(null, true);
		assertEquals(352.4, results.AVG_RESPONSE_TIME_MILLIS, 1e-9);
		assertEquals(50.0, results.STANDARD_DEVIATION_MILLIS, 1e-9);
		assertEquals(2, results.COMMISSION_ERRORS);
		assertEquals(1, results.OMISSION_ERRORS);
		// Worked through: (352.4 + 25) × 1.2 × 1.2 = 377.4 × 1.44 = 543.456.
		assertEquals((352.4 + 0.5 * 50) * (1 + 0.1 * 2) * (1 + 0.2 * 1), results.SCORE, 1e-9);
		assertEquals("1001-05.11.2026-14.30.crw", results.FILE_NAME);
		
		ByteArrayOutputStream crw = new ByteArrayOutputStream();
		results.writeToStream(crw);
		// Expected file: CRLF header lines, a fixed byte run, then the device's result bytes.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(("Patient ID: 1001\r\nDate: 05.11.2026\r\nTime: 14:30\r\nTest Type: 1\r\nTest ID: 1\r\n"
				+ "Test Description: Standard Test\r\nComment: Morning session\r\n").getBytes());
		expected.write(new byte[] { 2, 4, 1, 12, 3, 24, (byte) 0xB7, 0x04 });
		// Everything after "results=" to the end of the memory text, trimmed, is read as hex; each
		// two digits become one byte written as its low 8 bits.
		String hex = DEVICE.substring(DEVICE.indexOf("results=") + 8).trim();
		for (int i = 0; i < hex.length(); i += 2) {
			expected.write(Integer.parseInt(hex.substring(i, i + 2), 16));
		}
		assertArrayEquals(expected.toByteArray(), crw.toByteArray());
		
		// A QIK that stops sending before the bytes asked for arrive ends the read with an error.
		QIKDevice.sendCommand("sr");
		// Read on another thread so get can bound it at five seconds; readBytes' IOException
		// arrives as the cause of an ExecutionException.
		FutureTask<byte[]> read = new FutureTask<>(() -> QIKDevice.readBytes(3));
		new Thread(read).start();
		ExecutionException failure = assertThrows(ExecutionException.class, () -> read.get(5, TimeUnit.SECONDS));
		assertTrue(failure.getCause() instanceof IOException);
	}
	
	@Test
	public void stopTestAsksOnlyForUndownloadedResults() throws Exception {
		plug(DEVICE);
		// With 0 stored, the device's test counts as not downloaded; storing its own id makes it
		// count as downloaded.
		Configuration.setLatestTestDownloaded("FT4QIK01", 0);
		assertTrue(QIKDevice.hasUndownloadedResults());
		Configuration.setLatestTestDownloaded("FT4QIK01", QIKDevice.getTestId());
		assertFalse(QIKDevice.hasUndownloadedResults());
		QIKDevice.stopTest();
		assertEquals(QIKDevice.DeviceState.WAIT_FOR_TEST_SEQUENCE, QIKDevice.getDeviceState());
		
		// A QIK that answers NOK to a state change.
		plug(DEVICE.replaceAll("(?m)^st=.*\n", ""));
		assertThrows(IOException.class, () -> QIKDevice.setDeviceState(QIKDevice.DeviceState.BEGIN_FULL_TEST));
	}
}
