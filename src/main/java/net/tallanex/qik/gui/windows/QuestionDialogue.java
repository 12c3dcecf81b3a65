/*
 * Builds a confirmation window with an icon and a scrollable read-only message on top, and Cancel
 * and OK buttons beneath. The static openDialogue queues construction onto the shared display's
 * thread, so any thread can call it. OK runs the supplied callback and then disposes the window,
 * while Cancel only disposes it. A dispose listener frees the icon image, so the image lasts as
 * long as the window.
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
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class QuestionDialogue extends QIKWindow
{
    private final Button BTN_CANCEL, BTN_OKAY;

    public QuestionDialogue(Display display, String title, String text, String imagePath, final Runnable okCallback)
    {
        super(display, title);
        setSize(594, 241);

        Composite topBar = new Composite(WINDOW, SWT.NONE);

        Image image = new Image(display, imagePath);
        Label img = new Label(topBar, SWT.NONE);
        img.setImage(image);
        // Released with the window.
        WINDOW.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) { image.dispose(); }
        });
        UIScaler.setBounds(img, 0, 0, 32, 32);

        // A read-only Text with wrap and both scrollbars lets a long message scroll inside the
        // 184-high area rather than being cut off.
        Text headText = new Text(topBar, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
        headText.setText(text);
        UIScaler.setBounds(headText, 40, 0, 535, 184);

        UIScaler.setBounds(topBar, 10, 10, 575, 184);

        // Bottom Bar
        BTN_CANCEL = new Button(WINDOW, SWT.NONE);
        BTN_CANCEL.setText(Localization.getForKey("generic.cancel"));
        UIScaler.setBounds(BTN_CANCEL, 10, 195, 280, 30);

        BTN_OKAY = new Button(WINDOW, SWT.NONE);
        BTN_OKAY.setText(Localization.getForKey("generic.ok"));
        // The two 280-wide buttons split the row as 10 to 290 and 305 to 585, with a 15 gap,
        // matching the top bar's 10 to 585 span.
        UIScaler.setBounds(BTN_OKAY, 305, 195, 280, 30);

        // Listeners
        BTN_CANCEL.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) { dispose(); }});
        BTN_OKAY.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) { okCallback.run(); dispose(); }});

        WINDOW.setFocus();
    }

    @Override
    public void updateLocalization()
    {
        WINDOW.setText(Localization.getForKey("generic.error"));
        BTN_OKAY.setText(Localization.getForKey("generic.ok"));
        BTN_CANCEL.setText(Localization.getForKey("generic.cancel"));
    }

    // Utility methods

    public static void openDialogue(final String title, final String message, final String graphic, final Runnable okCallback)
    {
        // asyncExec returns at once, and the window is built later on the display thread, where
        // SWT widgets must be created.
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                QIKWindow dialogue = new QuestionDialogue(QIKClient.GLOBAL_DISPLAY, title, message, graphic, okCallback);
                dialogue.open();
            }
        });
    }
}
