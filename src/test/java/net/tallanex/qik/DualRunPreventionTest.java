/*
 * Checks that the first preventDualRun call returns false and a second returns true, and that the
 * open window then gets a BRING_TO_FRONT event within five seconds. The finally block undoes the
 * running flag, the port and the window.
 */
package net.tallanex.qik;

import static org.junit.Assert.*;

import net.tallanex.qik.gui.windows.QIKWindow;

import org.eclipse.swt.SWT;
import org.junit.Test;

/** A second start finds the first one's port, signals it and is told to quit. */
public class DualRunPreventionTest {
	@Test
	public void secondStartSignalsTheFirst() throws Exception {
		TestUtil.setRunning(true);
		// Array so the anonymous window can set it.
		boolean[] broughtToFront = new boolean[1];
		QIKWindow first = new QIKWindow(QIKClient.GLOBAL_DISPLAY, "first", SWT.NONE) {
			public void updateLocalization() {}
			public void onEvent(SoftwareEvent event) {
				broughtToFront[0] |= event.TYPE == SoftwareEvent.EventType.BRING_TO_FRONT;
			}
		};
		try {
			assertFalse(DualRunPrevention.preventDualRun());
			assertTrue(DualRunPrevention.preventDualRun());
			assertTrue(TestUtil.waitFor(() -> broughtToFront[0], 5000));
		} finally {
			TestUtil.setRunning(false);
			DualRunPrevention.close();
			first.close();
		}
	}
}
