/*
 * Shows a page in the desktop's default browser. It falls back to a resizable window whose SWT
 * Browser fills the shell when the client is set to use its internal browser, when browsing is
 * unsupported, or when the call fails.
 */
package net.tallanex.qik.gui.windows;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;

public class BrowserWindow extends QIKWindow {
	private final String TITLE_KEY;
	private final Browser BROWSER;
	
	public BrowserWindow(Display display, String titleKey, String url) {
		super(display, Localization.getForKey(titleKey), SWT.SHELL_TRIM);
		
		// Kept so updateLocalization can look the title up again after a language change.
		this.TITLE_KEY = titleKey;
		
		FillLayout layout = new FillLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.type = SWT.VERTICAL;		
		WINDOW.setLayout(layout);
		
		setSize(1200, 800);
		
		BROWSER = new Browser(this.WINDOW, SWT.NONE);
		BROWSER.setUrl(url);
	}

	@Override
	public void updateLocalization() {
		this.WINDOW.setText(Localization.getForKey(this.TITLE_KEY));
	}
	
	public static void openPage(Display display, String titleKey, String url) {
		boolean fallback = false;
		if(QIKClient.getCapabilities().USES_INTERNAL_BROWSER == false && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(new URI(url));
			} catch (IOException | URISyntaxException e1) {
				e1.printStackTrace();
				// A malformed URL also lands here, and the same string is then handed to the
				// embedded browser.
				fallback = true;
			}
		} else {
			fallback = true;
		}
		
		if(fallback) {
			QIKWindow browser = new BrowserWindow(display, titleKey, url);
			browser.open();
		}
	}
}
