/*
 * Shows an error message beside an icon, with an OK button that disposes the window. openErrorGui
 * queues construction on the global display, so it can be called from any thread. Children sit at
 * fixed positions passed through UIScaler, since the content composite has no layout.
 */
package net.tallanex.qik.gui.windows;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.gui.elements.UIScaler;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class ErrorWindow extends QIKWindow {
	private final Button BTN_OKAY;
	
	public ErrorWindow(Display display, String errorText) {
		super(display, Localization.getForKey("generic.error"));
		
		setSize(394, 141);
		
		Composite content = new Composite(this.WINDOW, SWT.NONE);
		// The image path is relative to the working directory.
		Image image = new Image(display, "./graphics/error32.png");
		Label imageLabel = new Label(content, SWT.NONE);
		imageLabel.setImage(image);
		// Released with the window.
		WINDOW.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) { image.dispose(); }
		});
		// The text starts at 40, which is 8 units past the 32-unit icon, and its width of 335 ends
		// exactly at the composite's width of 375.
		UIScaler.setBounds(imageLabel, 0, 0, 32, 32);
		Label textLabel = new Label(content, SWT.WRAP);
		textLabel.setText(errorText);
		UIScaler.setBounds(textLabel, 40, 0, 335, 84);
		
		UIScaler.setBounds(content, 10, 10, 375, 84);
		
		BTN_OKAY = new Button(WINDOW, SWT.NONE);
		BTN_OKAY.setText(Localization.getForKey("generic.ok"));
		// At y 95 the button sits one unit below the content area, which ends at 94 (10 + 84), and
		// it matches that area's width of 375.
		UIScaler.setBounds(BTN_OKAY, 10, 95, 375, 30);
		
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
        		QIKWindow error = new ErrorWindow(QIKClient.GLOBAL_DISPLAY, message);
        		error.open();
        	}
        });
	}

	@Override
	public void updateLocalization() {
		// The message itself is a caller-supplied string and is not translated again.
		this.WINDOW.setText(Localization.getForKey("generic.error"));
		this.BTN_OKAY.setText(Localization.getForKey("generic.ok"));
	}
}
