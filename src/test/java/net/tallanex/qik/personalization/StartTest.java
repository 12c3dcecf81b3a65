/*
 * Tests that Configuration saves its values to config.json in the working directory and reloads
 * them, and that Localization switches languages and runs its callback. Both tests change static
 * state shared by the whole process, so each restores it in a finally block.
 */
package net.tallanex.qik.personalization;

import static net.tallanex.qik.TestUtil.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.gui.windows.LanguageWindow;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/** The remembered settings and the language choice. */
public class StartTest {
	@Test
	public void configurationKeepsWhatWasSet() throws Exception {
		File config = new File("config.json");
		File kept = new File("target/config.json.kept");
		boolean hadConfig = config.exists();
		// An existing config.json is moved aside so loading starts with no file, and it is moved
		// back at the end; REPLACE_EXISTING overwrites a copy left in target by an earlier run.
		if (hadConfig) Files.move(config.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			// The language is set before loading so the test can show that loading with no file
			// clears it, and gives the defaults: null, null, 0 and 10.
			Configuration.setLanguage("Deutsch");
			Configuration.loadConfigurations();
			assertNull(Configuration.getLanguage());
			assertNull(Configuration.getSessionCookie());
			assertEquals(0, Configuration.getLatestTest("FT1"));
			assertEquals(10, Configuration.getStatusBrightness());
			
			Configuration.setLanguage("Deutsch");
			Configuration.setSessionCookie("ASPSESSIONIDAB=CD");
			Configuration.setLatestTestDownloaded("FT1", 1234567890123L);
			Configuration.saveConfigurations();
			// The language is cleared in memory before reloading, so the assertions below can only
			// pass if the values come from the file.
			Configuration.setLanguage(null);
			Configuration.loadConfigurations();
			assertEquals("Deutsch", Configuration.getLanguage());
			assertEquals("ASPSESSIONIDAB=CD", Configuration.getSessionCookie());
			assertEquals(1234567890123L, Configuration.getLatestTest("FT1"));
			assertEquals(0, Configuration.getLatestTest("FT2"));
			
			// A file that is not valid JSON loads as defaults rather than throwing.
			Files.write(config.toPath(), "{not json".getBytes());
			Configuration.loadConfigurations();
			assertNull(Configuration.getLanguage());
		} finally {
			config.delete();
			if (hadConfig) Files.move(kept.toPath(), config.toPath());
			Configuration.loadConfigurations();
		}
	}
	
	@Test
	public void switchingLanguageRelabels() {
		String[] languages = Localization.getLanguages();
		Arrays.sort(languages);
		assertArrayEquals(new String[] { "Deutsch", "English (US)" }, languages);
		// A one-element array acts as the counter because a lambda may only capture effectively
		// final locals.
		int[] calls = new int[1];
		Localization.setSelectCallback(() -> calls[0]++);
		try {
			assertTrue(Localization.selectLanguage("Deutsch"));
			assertEquals("Schlie\u00dfen", Localization.getForKey("generic.close"));
			assertEquals("DE", Localization.getLanguageCode());
			assertEquals(1, calls[0]);
			// An unknown language is refused and leaves the selection as it was; a key with no
			// translation comes back unchanged.
			assertFalse(Localization.selectLanguage("Klingon"));
			assertEquals("Deutsch", Localization.getSelectedLanguage());
			assertEquals("no.such.key", Localization.getForKey("no.such.key"));
			
			// A language typed into the language window's field is taken when it is confirmed.
			LanguageWindow window = new LanguageWindow(QIKClient.GLOBAL_DISPLAY);
			window.open();
			Shell shell = shell(Localization.getForKey("languageselect.windowtitle"));
			widgets(shell, Combo.class).get(0).setText("English (US)");
			click(button(shell, Localization.getForKey("generic.ok")));
			assertTrue(window.isDisposed());
			assertEquals("English (US)", Localization.getSelectedLanguage());
		} finally {
			Localization.selectLanguage("English (US)");
			Localization.setSelectCallback(null);
		}
		assertEquals("Close", Localization.getForKey("generic.close"));
	}
}
