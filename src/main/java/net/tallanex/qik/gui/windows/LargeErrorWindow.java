/*
 * Shows an error as HTML in an embedded SWT Browser beside an icon, with an OK button that
 * disposes the window. openErrorGui queues construction on the global display. The content
 * composite has no layout, so every child is placed with scaled fixed bounds.
 */
package net.tallanex.qik.gui.windows;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.gui.elements.UIScaler;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class LargeErrorWindow extends QIKWindow {
	private final Button BTN_OKAY;
	
	public LargeErrorWindow(Display display, String errorText) {
		super(display, Localization.getForKey("generic.error"));
		
		setSize(594, 541);
		
		Composite content = new Composite(this.WINDOW, SWT.NONE);
		Image image = new Image(display, "./graphics/error32.png");
		Label imageLabel = new Label(content, SWT.NONE);
		imageLabel.setImage(image);
		// Released with the window.
		WINDOW.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) { image.dispose(); }
		});
		UIScaler.setBounds(imageLabel, 0, 0, 32, 32);
		Browser textBrowser = new Browser(content, SWT.NONE);
		// The string is loaded as an HTML document rather than plain text, so markup in errorText
		// is rendered.
		textBrowser.setText(errorText, false);
		// Starting at 40 with a width of 535, the browser ends at 575, the composite's width.
		UIScaler.setBounds(textBrowser, 40, 0, 535, 484);
		
		UIScaler.setBounds(content, 10, 10, 575, 484);
		
		BTN_OKAY = new Button(WINDOW, SWT.NONE);
		BTN_OKAY.setText(Localization.getForKey("generic.ok"));
		// At y 495 the button sits one unit below the content area, which ends at 494 (10 + 484),
		// and it matches that area's width of 575.
		UIScaler.setBounds(BTN_OKAY, 10, 495, 575, 30);
		
		BTN_OKAY.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				dispose();
			}
		});
		
		WINDOW.setFocus();
	}
	
	public static void openErrorGui(final String message) {
		QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
        	public void run() { 
        		QIKWindow error = new LargeErrorWindow(QIKClient.GLOBAL_DISPLAY, message);
        		error.open();
        	}
        });
	}

	@Override
	public void updateLocalization() {
		this.WINDOW.setText(Localization.getForKey("generic.error"));
		this.BTN_OKAY.setText(Localization.getForKey("generic.ok"));
	}
}
