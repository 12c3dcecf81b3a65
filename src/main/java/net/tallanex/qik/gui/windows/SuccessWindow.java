/*
 * Shows a one-button notice with a success icon and a wrapped message above an OK button that
 * disposes the window. The static openSuccessGui queues construction onto the shared display's
 * thread so any thread can report success. A dispose listener frees the icon image when the window
 * goes away.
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

public class SuccessWindow extends QIKWindow
{
    private final Button BTN_OKAY;

    public SuccessWindow(Display display, String successText)
    {
        super(display, Localization.getForKey("generic.success"));
        setSize(294, 121);

        Composite topBar = new Composite(WINDOW, SWT.NONE);

        Image successSymbol = new Image(display, "./graphics/success32.png");
        Label img = new Label(topBar, SWT.NONE);
        img.setImage(successSymbol);
        // Released with the window.
        WINDOW.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) { successSymbol.dispose(); }
        });
        UIScaler.setBounds(img, 0, 0, 32, 32);

        // A wrapping Label has no scrollbars, so text beyond the 235 by 64 area is not shown.
        Label headText = new Label(topBar, SWT.WRAP);
        headText.setText(successText);
        UIScaler.setBounds(headText, 40, 0, 235, 64);

        UIScaler.setBounds(topBar, 10, 10, 275, 64);

        // Bottom Bar
        BTN_OKAY = new Button(WINDOW, SWT.NONE);
        BTN_OKAY.setText(Localization.getForKey("generic.ok"));
        // The button spans 10 to 285, the same width as the top bar above it.
        UIScaler.setBounds(BTN_OKAY, 10, 75, 275, 30);

        // Listeners
        BTN_OKAY.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) { dispose(); }});

        WINDOW.setFocus();
    }

    /**
     * Re-reads the title and button caption so a language change shows without reopening the
     * window; the message keeps the text passed in.
     */
    @Override
    public void updateLocalization()
    {
        WINDOW.setText(Localization.getForKey("generic.success"));
        BTN_OKAY.setText(Localization.getForKey("generic.ok"));
    }

    // Utility methods

    public static void openSuccessGui(final String message)
    {
        // Returns immediately, and the window is created later on the display thread.
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                QIKWindow success = new SuccessWindow(QIKClient.GLOBAL_DISPLAY, message);
                success.open();
            }
        });
    }
}
