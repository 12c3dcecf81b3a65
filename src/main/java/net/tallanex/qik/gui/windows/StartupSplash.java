/*
 * Shows a borderless 400 by 220 splash with a 200-high image, a status line at the lower left and
 * the client version at the lower right. Startup code sends progress messages through updateText,
 * which processes one pending display event so the new text can be painted while that code still
 * holds the UI thread.
 */
package net.tallanex.qik.gui.windows;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.gui.elements.UIScaler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class StartupSplash extends QIKWindow
{
    private final Label TEXT_LABEL;
    private final Display DISPLAY;

    public StartupSplash(Display display)
    {
        super(display, "QIK Client", SWT.NO_TRIM);
        DISPLAY = display;
        setSize(400, 220);

        Image image = new Image(display, "./graphics/SplashScreen.png");
        Label img = new Label(WINDOW, SWT.NONE);
        img.setImage(image);
        // Released with the window.
        WINDOW.addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) { image.dispose(); }
        });
        UIScaler.setBounds(img, 0, 0, 400, 200);

        Label versionLabel = new Label(WINDOW, SWT.NONE);
        UIScaler.setBounds(versionLabel, 200, 200, 200, 20);
        versionLabel.setAlignment(SWT.RIGHT);
        versionLabel.setText(QIKClient.QIK_SOFTWARE_VERSION);

        TEXT_LABEL = new Label(WINDOW, SWT.NONE);
        UIScaler.setBounds(TEXT_LABEL, 0, 200, 200, 20);
        TEXT_LABEL.setAlignment(SWT.LEFT);
        // Starts empty; later messages arrive through updateText.
        TEXT_LABEL.setText("");
    }

    /**
     * Nothing to translate here, since the version is fixed and callers supply the status text.
     */
    @Override
    public void updateLocalization()
    {

    }

    public void updateText(String text)
    {
        TEXT_LABEL.setText(text);
        DISPLAY.readAndDispatch();
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }
}
