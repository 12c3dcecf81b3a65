package net.tallanex.qik.gui.windows;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
 * Allows the user to register a new client to their account.
 */
public class NewClientWindow extends QIKWindow {

    /**
     * The main label for the window.
     */
    private final Label LABEL_TITLE;
    
    /**
     * The label to display an error message on the window.
     */
    private final Label LABEL_ERROR;
    
    /**
     * The label for the name field.
     */
    private final Label LABEL_NAME;
    
    /**
     * The label for the gender field.
     */
    private final Label LABEL_GENDER;
    
    /**
     * The label for the date of birth field.
     */
    private final Label LABEL_DOB;
    
    /**
     * The button for creating a new user.
     */
    private final Button BTN_OKAY;
    
    /**
     * The text entry for entering client name.
     */
    private final Text TEXT_NAME;
    
    /**
     * The text entry for choosing client gender.
     */
    private final Text TEXT_GENDER;
    
    /**
     * The text entry for entering client date of birth.
     */
    private final Text TEXT_DOB;
    
    /**
     * If a new client was successfully added, this is the client.
     * Otherwise, it is null.
     */
    private Client createdClient = null;
    
    /**
     * Constructs the window.
     * @param display The display to construct the window on.
     */
    public NewClientWindow(Display display)
    {
        // The title is read from the localization once here; updateLocalization re-reads the same
        // key so a language change also retitles the shell.
        super(display, Localization.getForKey("newclient.windowtitle"));
        
        FillLayout layout = new FillLayout();
        layout.marginWidth=10;
        layout.marginHeight=10;
        layout.type = SWT.VERTICAL;
        WINDOW.setLayout(layout);
        // These are character units, not pixels; QIKWindow.setSize scales them by the current
        // font, so 294 x 171 grows with larger system fonts.
        setSize( 294, 171);
        
        /**
         * Core GUI elements creation.
         */
        LABEL_TITLE = new Label(WINDOW, SWT.NONE);
        LABEL_TITLE.setText(Localization.getForKey("newclient.title"));
        
        // One GridLayout and GridData are shared by all three field rows, so a change here changes
        // every row alike.
        GridLayout fieldLayout = new GridLayout();
        fieldLayout.marginHeight=1;
        fieldLayout.marginWidth=10;
        fieldLayout.numColumns=2;
        GridData fieldData = new GridData();
        fieldData.horizontalAlignment=SWT.RIGHT;
        fieldData.grabExcessHorizontalSpace=true;
        // With grabExcessHorizontalSpace and right alignment, each text box is pushed to the right
        // edge and kept at least 175 pixels wide, which lines the boxes up even though the labels
        // differ in length.
        fieldData.minimumWidth=175;
        
        Composite fieldName = new Composite(WINDOW, SWT.NONE);
        fieldName.setLayout(fieldLayout);
        LABEL_NAME = new Label(fieldName, SWT.NONE);
        LABEL_NAME.setText(Localization.getForKey("newclient.name"));
        TEXT_NAME = new Text(fieldName, SWT.SINGLE | SWT.BORDER);
        TEXT_NAME.setLayoutData(fieldData);
        
        Composite fieldGender = new Composite(WINDOW, SWT.NONE);
        fieldGender.setLayout(fieldLayout);
        LABEL_GENDER = new Label(fieldGender, SWT.NONE);
        LABEL_GENDER.setText(Localization.getForKey("newclient.gender"));
        TEXT_GENDER = new Text(fieldGender, SWT.SINGLE | SWT.BORDER);
        TEXT_GENDER.setLayoutData(fieldData);
        // Gender and date of birth are capped at 20 characters; the name has no limit.
        TEXT_GENDER.setTextLimit(20);
        
        Composite fieldDoB = new Composite(WINDOW, SWT.NONE);
        fieldDoB.setLayout(fieldLayout);
        LABEL_DOB = new Label(fieldDoB, SWT.NONE);
        LABEL_DOB.setText(Localization.getForKey("newclient.dob"));
        TEXT_DOB = new Text(fieldDoB, SWT.SINGLE | SWT.BORDER);
        TEXT_DOB.setLayoutData(fieldData);
        TEXT_DOB.setTextLimit(20);
        
        LABEL_ERROR = new Label(WINDOW, SWT.NONE);
        // This Color is created per window and is never disposed in this class.
        LABEL_ERROR.setForeground(new Color(display, 255, 0, 0));
        LABEL_ERROR.setText("Your Error Here!");
        // The label is created hidden so its space is reserved by the FillLayout; showError only
        // changes the text and makes it visible.
        LABEL_ERROR.setVisible(false);
        
        BTN_OKAY = new Button(WINDOW, SWT.NONE);
        BTN_OKAY.setText(Localization.getForKey("newclient.create"));
        
        /**
         * GUI Callback Assignment
         */
        
        BTN_OKAY.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Locking first stops a second click from starting a parallel creation request
                // while this one is still running.
                lock();
                final String name = TEXT_NAME.getText();
                final String gender = TEXT_GENDER.getText();
                final String dob = TEXT_DOB.getText();
                //If values are invalid, show error and don't do any further action.
                if(name.trim().length() == 0 || gender.trim().length() == 0 || dob.trim().length() == 0)
                {
                    showError(Localization.getForKey("newclient.error.missingdata"));
                    // On the validation path nothing was started in the background, so the
                    // controls must be unlocked here on the GUI thread.
                    unlock();
                    return;
                }
                
                //Start a new thread to handle client creation.
                Thread creationThread = new Thread( new Runnable() {
                    @Override
                    public void run() {
                        // The id 0L is passed for a client that does not exist yet; the client
                        // returned by the server is what gets stored.
                        attemptClientCreation(new Client(0L, name, gender, dob));
                    }
                });
                creationThread.start();
                
            }
        });
        
        //This window exits on close unless explicitly overridden.
        setExitOnClose(true);
    }
    
    /**
     * Attempts to create the client; on success sets createdClient to the created client
     * and closes the window.
     * This method does not return until the server has answered or the request has failed.
     * The caller of the method should do no other operations after calling this method.
     * Before calling, the lock() method should have been called.
     */
    private void attemptClientCreation(Client newClient) {
        // Runs on a worker thread, so only the Async helpers may touch widgets from here.
        try
        {
            // createdClient is written on the worker thread and read by runDialogue after the
            // window loop ends; the dispose is queued only after this write.
            createdClient = QIKClient.DATA_INTERFACE.addNewClient(newClient);
            
            //Uncheck close on exit, then close the window.
            setExitOnClose(false);
            disposeAsync();
        }
        catch(DataInterfaceException e)
        {
            // A DataInterfaceException means the server answered with a failure; any other
            // exception is reported as a connection problem.
            showErrorAsync(Localization.getForKey("newclient.error.unknown"));
            // Unlocking is queued after the error text, so the message is already shown when the
            // controls become editable again.
            unlockAsync();
        }
        catch(Exception e)
        {
            showErrorAsync(Localization.getForKey("newclient.error.connection"));
            e.printStackTrace();
            unlockAsync();
        }
    }
    
    /**
     * Displays an error message with the given text in the error label.
     * Make sure to call this on the GUI thread.
     * @param error The message to display.
     */
    private void showError(String error)
    {
        LABEL_ERROR.setText(error);
        LABEL_ERROR.setVisible(true);
    }
    
    /**
     * Disables controls in preparation for interacting with the server.
     * Make sure to call this on the GUI thread.
     */
    private void lock()
    {
        BTN_OKAY.setEnabled(false);
        TEXT_NAME.setEditable(false);
        TEXT_GENDER.setEditable(false);
        TEXT_DOB.setEditable(false);
    }
    
    /**
     * Enables controls after interactive with the server has completed.
     * Make sure to call this on the GUI thread.
     */
    private void unlock()
    {
        BTN_OKAY.setEnabled(true);
        TEXT_NAME.setEditable(true);
        TEXT_GENDER.setEditable(true);
        TEXT_DOB.setEditable(true);
    }
    
    /**
     * Displays an error message with the given text in the error label.
     * @param error The message to display.
     */
    private void showErrorAsync(final String error)
    {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                showError(error);
            }
        });
    }
    
    /**
     * Enables controls after interactive with the server has completed.
     */
    private void unlockAsync()
    {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                unlock();
            }
        });
    }
    
    /**
     * On the GUI thread, closes the window.
     */
    private void disposeAsync()
    {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                dispose();
            }
        });
    }
    
    /**
     * Displays the NewClientWindow to the user, and returns the client that was created.
     * This method will block the thread until the client has been created or aborted.
     * This method is expected to be called on the GUI thread, and will execute a GUI
     * Compatible loop to prevent it from locking up.
     * @return The client that was created, or null if the window was closed without creating a client.
     */
    public static Client runDialogue()
    {
        NewClientWindow newClientWindow = new NewClientWindow(QIKClient.GLOBAL_DISPLAY);
        newClientWindow.open();
        // Blocks in a GUI-compatible loop until the window is disposed; createdClient is still
        // null when the user closed the window without creating a client.
        QIKClient.runWindow(newClientWindow); 
        return newClientWindow.createdClient;
    }
    
    @Override
    public void updateLocalization() {
        // The error label is not re-localized; an error already shown keeps its old language.
        WINDOW.setText(Localization.getForKey("newclient.windowtitle"));
        LABEL_TITLE.setText(Localization.getForKey("newclient.title"));
        LABEL_NAME.setText(Localization.getForKey("newclient.name"));
        LABEL_GENDER.setText(Localization.getForKey("newclient.gender"));
        LABEL_DOB.setText(Localization.getForKey("newclient.dob"));
        BTN_OKAY.setText(Localization.getForKey("newclient.create"));
    }
}
