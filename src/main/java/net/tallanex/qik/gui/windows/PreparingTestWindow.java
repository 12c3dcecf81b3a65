package net.tallanex.qik.gui.windows;

import java.io.IOException;

import net.tallanex.qik.ProgressCallback;
import net.tallanex.qik.QIKClient;
import net.tallanex.qik.QIKDevice;
import net.tallanex.qik.SoftwareEvent;
import net.tallanex.qik.TestSequence;
import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * After a file is imported to the client, this window handles all actions that
 * occur prior to an actual QIK test being performed on a subject:
 * uploading test data to the QIK and telling it which test to begin.
 */
public class PreparingTestWindow extends QIKWindow {
    
    /**
     * Label showing the current upload progress text.
     */
    private final Label PROGRESS_LABEL;
    
    /**
     * A progress bar which displays progress when uploading the test sequence.
     */
    private final ProgressBar PROGRESS_BAR;
    
    /**
     * Button which allows a short test to be performed.
     */
    private final Button SHORT_TEST;
    
    /**
     * Button which allows a full test to be performed.
     */
    private final Button FULL_TEST;
    
    /**
     * Button which allows closing the window after all operations are complete.
     */
    private final Button CLOSE;
    
    /**
     * The key for the last label for the progress text.
     */
    private String LastProgressLabel = "preparing.uploading";
    
    /**
     * The current maximum of the progress bar (set via callback, but used by GUI thread).
     */
    private int ProgressMax = 100;
    /**
     * The current progress of the progress bar (set via callback, but used by GUI thread).
     */
    private int Progress = 0;
    /**
     * The current state of the progress bar (set via callback, but used by GUI thread).
     */
    private int ProgressBarState = SWT.NORMAL;
    
    /**
     * Set to true if a test has been successfully uploaded.
     * If so, when we connect to a device ready to perform a test, we should allow
     * users to choose a short or full test.
     */
    private boolean WasTestUploaded = false;
    
    /**
     * Constructs the window in its initial state.
     * The window will display its progress bar as it uploads the test sequence to the QIK device.
     */
    public PreparingTestWindow(Display display)
    {
        // Only SWT.TITLE is used, with no close box, so the user can leave only through the CLOSE
        // button once it is enabled.
        super(display, Localization.getForKey("preparing.windowtitle"), SWT.TITLE);
        
        FillLayout shellLayout = new FillLayout();
        shellLayout.marginWidth=10;
        shellLayout.marginHeight=10;
        shellLayout.spacing=5;
        shellLayout.type = SWT.VERTICAL;
        WINDOW.setLayout(shellLayout);
        
        PROGRESS_BAR = new ProgressBar(WINDOW, SWT.NONE);
        // This placeholder value is overwritten by the first progress callback.
        PROGRESS_BAR.setSelection(50);
        PROGRESS_LABEL = new Label(WINDOW, SWT.NONE);
        PROGRESS_LABEL.setText(Localization.getForKey("preparing.uploading"));
       

        FillLayout setupLayout = new FillLayout();
        setupLayout.spacing=5;
        setupLayout.type = SWT.HORIZONTAL;
        Composite setupGroup = new Composite(WINDOW, SWT.NONE);
        setupGroup.setLayout(setupLayout);
        SHORT_TEST = new Button(setupGroup, SWT.NONE);
        SHORT_TEST.setText(Localization.getForKey("preparing.practice"));
        SHORT_TEST.setEnabled(false);
        FULL_TEST = new Button(setupGroup, SWT.NONE);
        FULL_TEST.setText(Localization.getForKey("preparing.fulltest"));
        FULL_TEST.setEnabled(false);
        
        CLOSE = new Button(WINDOW, SWT.NONE);
        CLOSE.setText(Localization.getForKey("generic.close"));
        CLOSE.setEnabled(false);
        
        // Packing first gives the natural height, then the width is fixed at 400 pixels and that
        // height is kept.
        WINDOW.pack();
        WINDOW.setSize(400, WINDOW.getSize().y);
        
        SHORT_TEST.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setQIKStateAsync(QIKDevice.DeviceState.BEGIN_PRACTICE_TEST, Localization.getForKey("preparing.preparedshort"));
            }
        });
        FULL_TEST.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                setQIKStateAsync(QIKDevice.DeviceState.BEGIN_FULL_TEST, Localization.getForKey("preparing.preparedfull"));
            }
        });
        CLOSE.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                dispose();
            }
        });
    }
    
    /**
     * Tells the QIK to begin performing a test of the given type.
     * @param state The state to change to.
     * @param successMessage the message to display if the state change was successful.
     */
    private void setQIKStateAsync(final QIKDevice.DeviceState state, final String successMessage)
    {
        // Both test buttons are disabled before the request so it cannot be sent twice while one
        // is still pending.
        SHORT_TEST.setEnabled(false);
        FULL_TEST.setEnabled(false);
        // The completion and timeout runnables both re-enable all three buttons, so the window is
        // never left without a way to retry or close.
        AsyncUtil.runAsyncWithTimeout(new Runnable() {
            @Override
            public void run() {
                try {
                    QIKDevice.setDeviceState(state);
                    SuccessWindow.openSuccessGui(successMessage);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    ErrorWindow.openErrorGui(Localization.getForKey("preparing.setstateerror"));
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                //Completed.
                SHORT_TEST.setEnabled(true);
                FULL_TEST.setEnabled(true);
                CLOSE.setEnabled(true);
            }
        }, new Runnable() {
            @Override
            public void run() {
                //Timed out.
                ErrorWindow.openErrorGui(Localization.getForKey("preparing.setstatetimeout"));
                SHORT_TEST.setEnabled(true);
                FULL_TEST.setEnabled(true);
                CLOSE.setEnabled(true);
            }
        }, 3000L, "SetState");
    }
    
    /**
     * Starts a thread that begins uploading the given test sequence to the QIK.
     * When complete, sets itself to allow the testSequence to begin.
     * Additionally, displays an error message if there was a failure during the upload.
     * To help ensure synchronization, this method should be called from the GUI thread.
     * @param test The test sequence to upload.
     * @param client The client that is running the test.
     * @param notes The notes from the person administering the test.
     */
    public void beginUpload(final TestSequence test, final Client client, final String notes)
    {
        //This runnable will update the GUI's progress bar making sure
        //it is synchronized to the last update that is made by the callback.
        //It should run on the GUI thread.
        final Runnable synchronousUpdate = new Runnable() {
            @Override
            public void run() {
                PROGRESS_BAR.setMaximum(ProgressMax);
                PROGRESS_BAR.setSelection(Progress);
                PROGRESS_BAR.setState(ProgressBarState);
            }
        };
        //Configure a progress callback that will update the progress bar.
        final ProgressCallback asyncCallback = new ProgressCallback() {
            @Override
            public void progressMade(int newProgress, int max) {
                // These fields are written on the upload thread without synchronization, and only
                // synchronousUpdate reads them on the GUI thread.
                ProgressMax = max;
                Progress = newProgress;
                //This update will run on a non-GUI thread.
                //Make sure to synchronize to avoid leap-frogging of updates.
                QIKClient.GLOBAL_DISPLAY.asyncExec(synchronousUpdate);
            }
        };
        
        AsyncUtil.runAsyncWithTimeout(new Runnable() {
            @Override
            public void run() {
                try {
                    QIKDevice.uploadTest(test, client, notes, asyncCallback);
                    //Show success.
                    LastProgressLabel = "preparing.uploaded";
                    updateProgressLabelAsync(Localization.getForKey("preparing.uploaded"));
                    // Set before the buttons are unlocked so that a QIK_CONNECTED event arriving
                    // afterwards also enables them.
                    WasTestUploaded=true;
                    unlockTestButtonsAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    ErrorWindow.openErrorGui(Localization.getForKey("preparing.uploaderror"));
                    //Show failure.
                    LastProgressLabel = "preparing.error";
                    updateProgressLabelAsync(Localization.getForKey("preparing.error"));
                    // On failure the bar is filled and turned to the error state, so it does not
                    // look stalled partway through.
                    ProgressBarState = SWT.ERROR;
                    Progress = ProgressMax;
                    QIKClient.GLOBAL_DISPLAY.asyncExec(synchronousUpdate);   
                    // Queued last, after the updates above; the window has no close box, so Close is
                    // what lets the user leave it.
                    QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
                        @Override
                        public void run() {
                            CLOSE.setEnabled(true);
                        }
                    });
                }
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                //Timed out.
                ErrorWindow.openErrorGui(Localization.getForKey("preparing.uploadtimeout"));
                CLOSE.setEnabled(true);
            }
        }, 10000L, "TestSequenceUpload");
    }
    
    /**
     * Enables the two action buttons (launching short or full test).
     */
    private void unlockTestButtonsAsync()
    {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                SHORT_TEST.setEnabled(true);
                FULL_TEST.setEnabled(true);
            }
        });
    }
    
    /**
     * Disposes of the window on the GUI thread.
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
     * Updates the text of the progress label.
     */
    private void updateProgressLabelAsync(final String text)
    {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                PROGRESS_LABEL.setText(text);
            }
        });
    }
    
    @Override
    public void onEvent(SoftwareEvent event) {
        switch(event.TYPE)
        {
            case QIK_CONNECTED:
                // A reconnect enables the tests only when an upload has already succeeded.
                if(WasTestUploaded)
                {
                    SHORT_TEST.setEnabled(true);
                    FULL_TEST.setEnabled(true);
                }
                break;
            // This case falls through deliberately so that a disconnect and a serial error are
            // handled the same way.
            case QIK_DISCONNECTED:
                /**
                 * Disable the test buttons and allow the window to be closed.
                 */
            case QIK_SERIAL_ERROR:
                /**
                 * Same handling as with disconnect.
                 */
                SHORT_TEST.setEnabled(false);
                FULL_TEST.setEnabled(false);
                CLOSE.setEnabled(true);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void updateLocalization() {
        WINDOW.setText(Localization.getForKey("preparing.windowtitle"));
        // The stored key, not the current text, is used, so the label follows whatever stage the
        // upload has reached.
        PROGRESS_LABEL.setText(Localization.getForKey(LastProgressLabel));
        SHORT_TEST.setText(Localization.getForKey("preparing.practice"));
        FULL_TEST.setText(Localization.getForKey("preparing.fulltest"));
        CLOSE.setText(Localization.getForKey("generic.close"));
    }
}
