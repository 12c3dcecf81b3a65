/*
 * Collects a username, password and client number in a small window and hands them to a callback
 * without blocking the display thread. The OK button, or Enter in the password or client-number
 * field, runs one shared action: it locks the inputs, validates them, encodes the credentials as
 * UTF-8 byte arrays and starts a worker thread that calls runCallback. runCallback invokes the
 * callback on that thread and posts its follow-up through asyncExec, because widgets may only be
 * touched on the display thread. On success it disposes the window; on failure it shows an error
 * and unlocks the inputs. runCredentialsInput creates and runs the window.
 */
package net.tallanex.qik.onlinedatainterface.eegexpertsimple;

import java.io.UnsupportedEncodingException;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.gui.windows.LargeErrorWindow;
import net.tallanex.qik.gui.windows.QIKWindow;
import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.onlinedatainterface.DataInterfaceExceptionType;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Simple window to log in to the upload service. Users will only see this window as they attempt
 * to send a case, and then only if they are currently not logged in.
 */
public class TempLoginWindow extends QIKWindow {
 
    private final Label LABEL_TITLE, LABEL_ERROR, LABEL_USERNAME, LABEL_PASSWORD, LABEL_CLIENTNO;
    private final Button BTN_OKAY;
    private final Text TEXT_USERNAME, TEXT_PASSWORD, TEXT_CLIENTNO;
    
    /**
     * Receives the confirmed credentials; it performs the upload and signals failure by throwing.
     */
    private final TempLoginCallback CALLBACK;

    public TempLoginWindow(Display display, TempLoginCallback callback, long clientNumber) {
        super(display, Localization.getForKey("login.windowtitle"));
        this.CALLBACK = callback;
        
        FillLayout layout = new FillLayout();
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        // Stacks the title, the three input rows, the error label and the button from top to
        // bottom, each getting an equal share of the height.
        layout.type = SWT.VERTICAL;
        WINDOW.setLayout(layout);
        
        setSize(294, 161);
        
        LABEL_TITLE = new Label(WINDOW, SWT.NONE);
        LABEL_TITLE.setText(Localization.getForKey("login.title"));
        
        GridLayout fieldLayout = new GridLayout();
        fieldLayout.marginHeight = 1;
        fieldLayout.marginWidth = 10;
        fieldLayout.numColumns = 2;
        // Shared by all three text fields: each is right-aligned in the second column, takes spare
        // width and is at least 175 pixels wide.
        GridData fieldData = new GridData();
        fieldData.horizontalAlignment = SWT.END;
        fieldData.grabExcessHorizontalSpace = true;
        fieldData.minimumWidth = 175;
                
        Composite fieldUsername = new Composite(WINDOW, SWT.NONE);
        fieldUsername.setLayout(fieldLayout);
        LABEL_USERNAME = new Label(fieldUsername, SWT.NONE);
        LABEL_USERNAME.setText(Localization.getForKey("login.username"));
        TEXT_USERNAME = new Text(fieldUsername, SWT.SINGLE | SWT.BORDER);
        TEXT_USERNAME.setLayoutData(fieldData);
        
        Composite fieldPassword = new Composite(WINDOW, SWT.NONE);
        fieldPassword.setLayout(fieldLayout);
        LABEL_PASSWORD = new Label(fieldPassword, SWT.NONE);
        LABEL_PASSWORD.setText(Localization.getForKey("login.password"));
        TEXT_PASSWORD = new Text(fieldPassword, SWT.PASSWORD | SWT.SINGLE | SWT.BORDER);
        TEXT_PASSWORD.setLayoutData(fieldData);
        TEXT_PASSWORD.setTextLimit(20);
        
        Composite fieldClientNo = new Composite(WINDOW, SWT.NONE);
        fieldClientNo.setLayout(fieldLayout);
        LABEL_CLIENTNO = new Label(fieldClientNo, SWT.NONE);
        LABEL_CLIENTNO.setText(Localization.getForKey("templogin.clientnum"));
        TEXT_CLIENTNO = new Text(fieldClientNo, SWT.SINGLE | SWT.BORDER);
        TEXT_CLIENTNO.setLayoutData(fieldData);
        // Ten characters hold any positive ten-digit number, which Long.parseLong accepts without
        // overflow.
        TEXT_CLIENTNO.setTextLimit(10);
        // Prefilled with the default number the caller passes in.
        TEXT_CLIENTNO.setText(clientNumber+"");
        
        LABEL_ERROR = new Label(WINDOW, SWT.NONE);
        LABEL_ERROR.setForeground(new Color(display, 255, 0, 0));
        // This initial text is never shown, because showError replaces it before making the label
        // visible.
        LABEL_ERROR.setText("Your Error Here!");
        LABEL_ERROR.setVisible(false);
        
        BTN_OKAY = new Button(WINDOW, SWT.NONE);
        BTN_OKAY.setText(Localization.getForKey("templogin.login"));
        final Runnable okRunnable = new Runnable() {
            public void run() {
                // Locking first disables the button and makes the fields read-only, so the Enter
                // handlers, which check editability, cannot start a second attempt while one is
                // running.
                lock();
                
                long clientId;
                try {
                    // Empty or non-numeric text, such as "12a", fails here; a leading minus sign
                    // is accepted, so "-5" passes as -5.
                    clientId = Long.parseLong(TEXT_CLIENTNO.getText());
                } catch (NumberFormatException err) {
                    showError(Localization.getForKey("templogin.error.nan"));
                    unlock();
                    return;
                }
                
                String username = TEXT_USERNAME.getText();
                String password = TEXT_PASSWORD.getText();
                // Only the username is trimmed: a username of blanks is rejected, while a password
                // of a single space is accepted.
                if(username.trim().length() == 0 || password.length() == 0) {
                    // Strings cannot be overwritten, so the references are dropped and a
                    // collection is requested instead of zeroing them.
                    username = password = null;
                    System.gc();
                    showError(Localization.getForKey("login.error.missingdata"));
                    unlock();
                    return;
                }
                
                try {
                    // Only these byte arrays travel on; the callback and the worker thread zero
                    // them after use.
                    final byte[] usernameBytes = username.getBytes("UTF8");
                    final byte[] passwordBytes = password.getBytes("UTF8");
                    username = null;
                    password = null;
                    System.gc();
                    // The upload runs off the display thread, so the window keeps responding while
                    // it waits for the server.
                    Thread loginThread = new Thread(new Runnable() {
                        public void run() {
                            runCallback(usernameBytes, passwordBytes, clientId);
                            // The arrays are zeroed after runCallback returns, whether the attempt
                            // succeeded or reported an error.
                            for(int i = 0;i < usernameBytes.length;i++) usernameBytes[i] = 0;
                            for(int i = 0;i < passwordBytes.length;i++) passwordBytes[i] = 0;
                            System.gc();
                        }
                    });
                    loginThread.start();
                } catch (UnsupportedEncodingException ex) {
                    System.gc();
                    ex.printStackTrace();
                }
            }
        };
        BTN_OKAY.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The button and the Enter keys share this action, so every submission goes
                // through the same checks.
                okRunnable.run();
            }
        });

        TEXT_USERNAME.addTraverseListener(new TraverseListener() {

            public void keyTraversed(TraverseEvent e) {
                // Enter in the username field only moves focus to the password field.
                if(e.keyCode == SWT.CR)
                    TEXT_PASSWORD.forceFocus();
            }
        });
        TEXT_PASSWORD.addTraverseListener(new TraverseListener() {

            public void keyTraversed(TraverseEvent e) {
                // Enter submits only while the field is editable, that is, while no attempt is
                // running.
                if(e.keyCode == SWT.CR && TEXT_PASSWORD.getEditable())
                    okRunnable.run();
            }
        });
        TEXT_CLIENTNO.addTraverseListener(new TraverseListener() {

            public void keyTraversed(TraverseEvent e) {
                // Same guard as in the password field, so Enter here also submits the form.
                if(e.keyCode == SWT.CR && TEXT_CLIENTNO.getEditable())
                    okRunnable.run();
            }
        });
    }
    
    /**
     * Called on the worker thread. A normal return from the callback counts as success, even if no
     * link was extracted. The DataInterfaceException type selects the message: credential and
     * client-number failures get their own text, and every other type also opens the large error
     * window with the exception message. Any other exception is shown as a connection error. After
     * any failure the inputs are unlocked so the user can correct them and retry.
     */
    private void runCallback(byte[] username, byte[] password, long clientId) {
        try {
            CALLBACK.callback(username, password, clientId);
            setExitOnClose(false);
            disposeAsync();
        } catch (DataInterfaceException e) {
            //differentiate between username/password errors, client number errors,
            //or any other error
            if (e.type == DataInterfaceExceptionType.INVALID_CREDENTIALS)
                showErrorAsync(Localization.getForKey("login.error.invalidcredentials"));
            else if (e.type == DataInterfaceExceptionType.INVALID_CLIENT_NUM)
                showErrorAsync(Localization.getForKey("templogin.error.clientno"));
            else{
                showErrorAsync(Localization.getForKey("login.error.unknown")+": "+e.getMessage());
                
                //pass the error description on to the user
                LargeErrorWindow.openErrorGui("An error occurred at Upload Service. Please contact Upload Service " +
                        "with the following information:<br /><br />"+e.getMessage());
            }
            e.printStackTrace();
            unlockAsync();
        } catch (Exception e) {
            showErrorAsync(Localization.getForKey("login.error.connection"));
            e.printStackTrace();
            unlockAsync();
        }
    }
    /**
     * Touches widgets directly, so it must run on the display thread; the worker thread uses
     * showErrorAsync instead.
     */
    private void showError(String error) {
        LABEL_ERROR.setText(error);
        LABEL_ERROR.setVisible(true);
    }
    /**
     * lock and unlock switch the same four controls and must be kept in step.
     */
    private void lock() {
        BTN_OKAY.setEnabled(false);
        TEXT_USERNAME.setEditable(false);
        TEXT_PASSWORD.setEditable(false);
        TEXT_CLIENTNO.setEditable(false);
    }
    private void unlock() {
        BTN_OKAY.setEnabled(true);
        TEXT_USERNAME.setEditable(true);
        TEXT_PASSWORD.setEditable(true);
        TEXT_CLIENTNO.setEditable(true);
    }
    /**
     * asyncExec queues the update on the global display and returns without waiting for it.
     */
    private void showErrorAsync(final String error) {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            public void run() {
                showError(error);
            }
        });
    }
    private void unlockAsync() {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            public void run() {
                unlock();
            }
        });
    }
    private void disposeAsync() {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            public void run() {
                dispose();
            }
        });
    }
    
    
    /**
     * Executes the login procedure. If the user is already authenticated, this method
     * does nothing and always returns TRUE. If the user is not authenticated, it will
     * bring up the login window, which passes the entered credentials to the callback.
     * Afterwards it returns whether the data interface is authenticated.
     * @param defaultClientNum default client number to present to the user
     * @param callback user credentials callback
     */
    public static boolean runCredentialsInput(long defaultClientNum, TempLoginCallback callback) 
            throws Exception {
        // When the data interface already reports being authenticated, no window opens and true is
        // returned. Otherwise the window is opened and run, and the result is the authentication
        // state read after runWindow returns.
        if(!QIKClient.DATA_INTERFACE.isAuthenticated()) {
            TempLoginWindow loginWindow = new TempLoginWindow(QIKClient.GLOBAL_DISPLAY, callback, defaultClientNum);
            loginWindow.open();
            QIKClient.runWindow(loginWindow);
            return QIKClient.DATA_INTERFACE.isAuthenticated();
        }
        return true;
    }

    @Override
    public void updateLocalization() {
        // Re-applies the localized texts; the error label keeps its current text until the next
        // error.
        WINDOW.setText(Localization.getForKey("login.windowtitle"));
        LABEL_TITLE.setText(Localization.getForKey("login.title"));
        LABEL_USERNAME.setText(Localization.getForKey("login.username"));
        LABEL_PASSWORD.setText(Localization.getForKey("login.password"));
        LABEL_CLIENTNO.setText(Localization.getForKey("templogin.clientnum"));
        BTN_OKAY.setText(Localization.getForKey("templogin.login"));
    }
    
}
