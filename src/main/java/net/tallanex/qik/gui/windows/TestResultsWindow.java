/*
 * Downloads test results from the device on a background task, shows download progress, then shows
 * the result statistics and lets the user save, upload or close. beginResultsDownload must be
 * called after construction. Its progress callback writes Progress and ProgressMax and posts
 * synchronousUpdate to the display thread, which copies them into the bar. On success the results
 * are stored in Results, a copy is written under the user's home folder, and Save and Upload are
 * enabled. Save and Upload dereference Results, so they stay disabled until the download succeeds,
 * and Close stays disabled until the Dispatch or Timeout runnable runs.
 */
package net.tallanex.qik.gui.windows;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.tallanex.qik.ProgressCallback;
import net.tallanex.qik.QIKClient;
import net.tallanex.qik.QIKDevice;
import net.tallanex.qik.QIKResults;
import net.tallanex.qik.gui.elements.UIScaler;
import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.personalization.Configuration;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public class TestResultsWindow extends QIKWindow{
	
	private final Label PROGRESS_LABEL;

	private final ProgressBar PROGRESS_BAR;

	private final Group RESULTS_GROUP;
	
	private final Label RESPONSE_TIME_LABEL;
	
	private final Label RESPONSE_TIME;
	
	private final Label STANDARD_DEVIATION_LABEL;
	
	private final Label STANDARD_DEVIATION;
	
	private final Label COMMISSION_ERRORS_LABEL;
	
	private final Label COMMISSION_ERRORS;
	
	private final Label OMISSION_ERRORS_LABEL;
	
	private final Label OMISSION_ERRORS;
	
	private final Label SCORE_LABEL;
	
	private final Label SCORE;
	
	private final Label FILEPATH_LABEL;

	private final Button FILEPATH;

	private final Button COPY_PATH;

	private final Button SAVE_FILE;

	private final Button UPLOAD_FILE;

	private final Button CLOSE;
	
	/**
	 * Holds a localization key rather than translated text, so updateLocalization can translate
	 * the progress label again; the download code changes it together with each progress-label
	 * update.
	 */
	private String LastProgressLabel = "results.downloading";

	/**
	 * Stays null until writeDefaultFile finishes writing; null makes the Dispatch runnable and
	 * updateLocalization show the default-file error text. The FILEPATH and COPY_PATH listeners
	 * read it.
	 */
	private String DefaultFilePath = null;
	
	//Progress State
	private int ProgressMax = 100;
	/**
	 * Written by the download thread and read by synchronousUpdate on the display thread; setting
	 * Progress to ProgressMax fills the bar.
	 */
	private int Progress = 0;
	private int ProgressBarState = SWT.NORMAL;
	
	//Results
	private QIKResults Results = null;

	/**
	 * Places every widget at fixed bounds through UIScaler. The results group and the default-file
	 * widgets start hidden, and all three action buttons start disabled.
	 */
	public TestResultsWindow(Display display){
		super(display, Localization.getForKey("results.windowtitle"), SWT.TITLE);
	
		this.PROGRESS_BAR = new ProgressBar(this.WINDOW, SWT.NORMAL);
		this.PROGRESS_BAR.setSelection(50);
		UIScaler.setBounds(this.PROGRESS_BAR, 10, 10, 400, 30);

		this.PROGRESS_LABEL = new Label(this.WINDOW, SWT.NORMAL);
		this.PROGRESS_LABEL.setText(Localization.getForKey("results.downloading"));
		UIScaler.setBounds(this.PROGRESS_LABEL, 10, 50, 400, 20);
		
		// Two unequal columns, with the caption on the left and the value on the right. Value
		// labels use TRAIL alignment and fill the spare width, so the numbers line up at the right
		// edge.
		final GridLayout resultsLayout = new GridLayout();
		resultsLayout.makeColumnsEqualWidth = false;
		resultsLayout.numColumns = 2;
		
		final GridData horizontalFill = new GridData();
		horizontalFill.grabExcessHorizontalSpace = true;
		horizontalFill.verticalAlignment = GridData.FILL;
		horizontalFill.horizontalAlignment = GridData.FILL;
		
		this.RESULTS_GROUP = new Group(this.WINDOW, SWT.SHADOW_OUT);
		this.RESULTS_GROUP.setText(Localization.getForKey("results.results"));
		// Stays hidden until displayStats decides the statistics apply; otherwise it is never
		// shown.
		this.RESULTS_GROUP.setVisible(false);
		this.RESULTS_GROUP.setLayout(resultsLayout);
		
		this.RESPONSE_TIME_LABEL = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.RESPONSE_TIME_LABEL.setText(Localization.getForKey("results.responsetime"));
		
		this.RESPONSE_TIME = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.RESPONSE_TIME.setAlignment(SWT.TRAIL);
		this.RESPONSE_TIME.setText(Localization.getForKey("results.reading"));
		this.RESPONSE_TIME.setLayoutData(horizontalFill);

		this.STANDARD_DEVIATION_LABEL = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.STANDARD_DEVIATION_LABEL.setText(Localization.getForKey("results.stdeviation"));
		
		this.STANDARD_DEVIATION = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.STANDARD_DEVIATION.setAlignment(SWT.TRAIL);
		this.STANDARD_DEVIATION.setText(Localization.getForKey("results.reading"));
		this.STANDARD_DEVIATION.setLayoutData(horizontalFill);
		
		this.COMMISSION_ERRORS_LABEL = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.COMMISSION_ERRORS_LABEL.setText(Localization.getForKey("results.commission_errors"));
		
		this.COMMISSION_ERRORS = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.COMMISSION_ERRORS.setAlignment(SWT.TRAIL);
		this.COMMISSION_ERRORS.setText(Localization.getForKey("results.reading"));
		this.COMMISSION_ERRORS.setLayoutData(horizontalFill);
		
		this.OMISSION_ERRORS_LABEL = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.OMISSION_ERRORS_LABEL.setText(Localization.getForKey("results.omission_errors"));
		
		this.OMISSION_ERRORS = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.OMISSION_ERRORS.setAlignment(SWT.TRAIL);
		this.OMISSION_ERRORS.setText(Localization.getForKey("results.reading"));
		this.OMISSION_ERRORS.setLayoutData(horizontalFill);
		
		this.SCORE_LABEL = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.SCORE_LABEL.setText(Localization.getForKey("results.score"));
		this.SCORE_LABEL.setLayoutData(horizontalFill);
		
		this.SCORE = new Label(this.RESULTS_GROUP, SWT.NORMAL);
		this.SCORE.setAlignment(SWT.TRAIL);
		this.SCORE.setText(Localization.getForKey("results.reading"));
		this.SCORE.setLayoutData(horizontalFill);
		
		UIScaler.setBounds(this.RESULTS_GROUP, 10, 80, 400, 130);
		
		this.FILEPATH_LABEL = new Label(this.WINDOW, SWT.NORMAL);
		this.FILEPATH_LABEL.setText("");
		// The path label, path button and copy button are revealed only by the Dispatch runnable.
		this.FILEPATH_LABEL.setVisible(false);
		UIScaler.setBounds(this.FILEPATH_LABEL, 10, 220, 400, 20);
		
		this.FILEPATH = new Button(this.WINDOW, SWT.NONE);
		this.FILEPATH.setText("");
		this.FILEPATH.setVisible(false);
		UIScaler.setBounds(this.FILEPATH, 10, 245, 400, 25);
		
		this.COPY_PATH = new Button(this.WINDOW, SWT.NONE);
		this.COPY_PATH.setText(Localization.getForKey("results.defaultfile.copypath"));
		this.COPY_PATH.setVisible(false);
		UIScaler.setBounds(this.COPY_PATH, 10, 275, 400, 25);
		
		//CRW buttons
		final FillLayout buttonFill = new FillLayout();
		buttonFill.type = SWT.HORIZONTAL;
		buttonFill.spacing = UIScaler.convertWidth(5);
		
		final Composite buttonComposite = new Composite(this.WINDOW, SWT.NULL);
		buttonComposite.setLayout(buttonFill);
		//Default File
		this.FILEPATH.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				try {
					// The "/select," argument makes Windows Explorer open the folder with the
					// saved file highlighted. An IOException from starting the process is reported
					// with its message.
					Runtime.getRuntime().exec(new String[] {"explorer.exe", "/select," + DefaultFilePath});
				} catch (IOException e1) {
					ErrorWindow.openErrorGui(Localization.getForKey("generic.noexplorer") + e1.getMessage());
				}
			}
		});
		this.COPY_PATH.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// Puts DefaultFilePath on the AWT system clipboard, then relabels the button to
				// confirm the copy; updateLocalization puts the original label back.
				StringSelection stringSelection = new StringSelection(DefaultFilePath);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(stringSelection, null);
				COPY_PATH.setText(Localization.getForKey("results.defaultfile.copiedpath"));
			}
		});
		//Save CRW
		this.SAVE_FILE = new Button(buttonComposite, SWT.NONE);
		this.SAVE_FILE.setText(Localization.getForKey("results.save"));
		// Kept disabled until unlockSaveButtons runs after a successful download, because the
		// listener reads Results.FILE_NAME.
		this.SAVE_FILE.setEnabled(false);
		
		//Upload to the data interface
		if(QIKClient.getCapabilities().CAN_UPLOAD){
			this.UPLOAD_FILE = new Button(buttonComposite, SWT.NONE);
			this.UPLOAD_FILE.setText(Localization.getForKey("results.upload"));
			this.UPLOAD_FILE.setEnabled(false);
		}else{
			this.UPLOAD_FILE = null;
		}
		
		//Close
		this.CLOSE = new Button(buttonComposite, SWT.NONE);
		this.CLOSE.setText(Localization.getForKey("generic.close"));
		// Enabled only by the Dispatch or Timeout runnable, so the window cannot be closed
		// mid-download.
		this.CLOSE.setEnabled(false);
		
		UIScaler.setBounds(buttonComposite, 10, 305, 400, 30);
		
		//Size the window.
		this.setSize(419, 346);


		this.SAVE_FILE.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// The dialog suggests the results' own file name and filters on *.crw. A null from
				// open() means the user cancelled, and nothing is written.
				FileDialog dialogue = new FileDialog(WINDOW, SWT.SAVE);
				dialogue.setText("Save");
				dialogue.setFileName(Results.FILE_NAME);
				dialogue.setFilterExtensions(new String[] {"*.crw"});
				String selected = dialogue.open();
				if(selected == null){
					return;
				}else{
					// try-with-resources closes the file even on failure. Any exception, including
					// one from writeToStream, is shown with its message and printed.
					try (OutputStream out = new FileOutputStream(new File(selected))) {
						Results.writeToStream(out);
						out.flush();
						SuccessWindow.openSuccessGui(Localization.getForKey("generic.saved"));
					} catch (Exception e1) {
						//Write failure.
						ErrorWindow.openErrorGui(Localization.getForKey("generic.cannotsave") + e1.getMessage());
						e1.printStackTrace();
					}
				}
			}
		});
		if(this.UPLOAD_FILE != null){
			this.UPLOAD_FILE.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent se){
					try {
						// The results are serialized once before the loop, so a retry after
						// logging in sends the same bytes.
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						Results.writeToStream(bytes);
						// Only the INVALID_CREDENTIALS case can loop again. Success and every
						// other error reach a break. On success the client is looked up by patient
						// ID, the file is uploaded, the returned link (if any) opens in a browser
						// window, and this window is disposed.
						while(true){
							try {
								final Client client = QIKClient.DATA_INTERFACE.getClientById(Results.PATIENT_ID);
								final String linkToResults = QIKClient.DATA_INTERFACE.uploadFile(bytes.toByteArray(), Results.FILE_NAME, client);
								if(linkToResults != null){
									BrowserWindow.openPage(QIKClient.GLOBAL_DISPLAY, "resultswindow.title", linkToResults);
								}
								TestResultsWindow.this.dispose();
								break;
							}catch(DataInterfaceException ex){
								String message = null;
								switch(ex.type){
								case INVALID_ACTION:
									message = "web.error.invalidaction";
									break;
								case SSL_ERROR:
									message = "web.error.sslerror";
									break;
								case INVALID_CREDENTIALS:
									//Retry the upload after a successful login
									if(LoginWindow.runLogin()){
										continue;
									}
									message = "web.error.invalidcredentials";
									break;
								case MISSING_PARAMETER:
									message = "web.error.missingparameter";
									break;
								case INVALID_FILE:
									message = "web.error.invalidfile";
									break;
								case NO_COOKIE:
									message = "web.error.missingcookie";
									break;
								default:
									message = "web.error.unknown";
									break;
								}
								// message holds a localization key; its text is appended to the
								// generic web error prefix.
								ErrorWindow.openErrorGui(Localization.getForKey("web.error") + Localization.getForKey(message));
								System.err.println("The web interface threw an error:");
								ex.printStackTrace();
								break;
							}
						}
					}catch(Exception ex){
						ErrorWindow.openErrorGui(Localization.getForKey("error.unexpected"));
						System.err.println("Unexpected error while uploading CRW:");
						ex.printStackTrace();
					}
				}
			});
		}
		this.CLOSE.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				TestResultsWindow.this.dispose();
			}
		});
	}
	
	/**
	 * Starts the device download. Shared fields are changed on the worker thread, and widget
	 * updates are posted with asyncExec. Example: progressMade(30, 120) sets ProgressMax to 120
	 * and Progress to 30, and the posted update shows the bar at 30 of 120.
	 */
	public void beginResultsDownload(){
		final Runnable synchronousUpdate = new Runnable(){
			public void run(){
				PROGRESS_BAR.setMaximum(ProgressMax);
				PROGRESS_BAR.setSelection(Progress);
				PROGRESS_BAR.setState(ProgressBarState);
			}
		};
		final ProgressCallback asyncCallback = new ProgressCallback(){
			public void progressMade(int progress, int max){
				ProgressMax = max;
				Progress = progress;
				QIKClient.GLOBAL_DISPLAY.asyncExec(synchronousUpdate);
			}
		};
		// Takes the download work, a runnable marked Dispatch, one marked Timeout, the limit
		// 10000L and the name "ResultsDownload".
		AsyncUtil.runAsyncWithTimeout(new Runnable(){
			public void run(){
				try {
					// A null return means the device had no results, which is handled separately
					// from an IOException.
					QIKResults results = QIKDevice.downloadTestResults(asyncCallback, true);
					if(results != null){
						LastProgressLabel = "results.downloaded";
						updateProgressLabelAsync(Localization.getForKey("results.downloaded"));
						// Results is assigned before unlockSaveButtons posts the enabling, so the
						// Save and Upload listeners never see it null once enabled.
						Results = results;
						unlockSaveButtons();
					}else{
						LastProgressLabel = "results.noresults";
						updateProgressLabelAsync(Localization.getForKey("results.noresults"));
						ErrorWindow.openErrorGui(Localization.getForKey("results.noresults"));
						
						// With no results, the bar is forced full and put into the ERROR state.
						Progress = ProgressMax;
						ProgressBarState = SWT.ERROR;
						QIKClient.GLOBAL_DISPLAY.asyncExec(synchronousUpdate);
					}
					// The default copy is attempted only for real results. A failed write is only
					// printed and leaves DefaultFilePath null, which the Dispatch runnable reports
					// as an error.
					if(results != null){
						try {
							writeDefaultFile(results);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Statistics are shown by default only when the device state is
					// BEGIN_FULL_TEST; displayStats may still show them for a non-normal test
					// sequence.
					displayStats(results, QIKDevice.getDeviceState() == QIKDevice.DeviceState.BEGIN_FULL_TEST);
				} catch (IOException e) {
					e.printStackTrace();
					ErrorWindow.openErrorGui(Localization.getForKey("results.downloaderror"));
					LastProgressLabel = "results.error";
					updateProgressLabelAsync(Localization.getForKey("results.error"));
					Progress = ProgressMax;
					ProgressBarState = SWT.ERROR;
					QIKClient.GLOBAL_DISPLAY.asyncExec(synchronousUpdate);
					displayStats(null, false);
				}
			}
		}, new Runnable(){
			public void run(){//Dispatch
				CLOSE.setEnabled(true);
				// If the default copy was written, reveals its path and the copy button and
				// records the device serial number and test ID as the latest download; an
				// IOException there is only printed.
				if(DefaultFilePath != null){
					FILEPATH_LABEL.setText(Localization.getForKey("results.defaultfile.saved"));
					FILEPATH_LABEL.setVisible(true);
					FILEPATH.setText(DefaultFilePath);
					FILEPATH.setVisible(true);
					COPY_PATH.setVisible(true);
					try {
						Configuration.setLatestTestDownloaded(QIKDevice.getSerialNumber(), QIKDevice.getTestId());
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					FILEPATH_LABEL.setText(Localization.getForKey("results.defaultfile.error"));
					FILEPATH_LABEL.setVisible(true);
				}
			}
		}, new Runnable(){
			// On timeout, only Close is enabled and an error is shown; the progress bar and label
			// keep their last values.
			public void run(){//Timeout
				CLOSE.setEnabled(true);
				ErrorWindow.openErrorGui(Localization.getForKey("results.downloadtimeout"));
			}
		}, 10000L, "ResultsDownload");
	}
	
	/**
	 * Posts disposal to the display thread, so it can be requested from a non-UI thread.
	 */
	private void disposeAsync(){
		QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable(){
			public void run(){
				TestResultsWindow.this.dispose();
			}
		});
	}
	
	/**
	 * Widgets may be changed only on the display thread, so the new text is posted there from the
	 * download thread.
	 */
	private void updateProgressLabelAsync(final String text){
		QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable(){
			public void run(){
				PROGRESS_LABEL.setText(text);
			}
		});
	}
	
	/**
	 * Shows values when defaultShow holds and results exist, or when results exist and the test
	 * sequence is not a normal test. Otherwise every value becomes N/A and the group stays hidden.
	 */
	private void displayStats(final QIKResults results, final boolean defaultShow){
		QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable(){
			public void run() {
				boolean showResults = defaultShow && results != null;
				if(results != null && !results.TEST_SEQUENCE.isNormalTest()){
					showResults = true;
				}
				if(showResults){
					RESPONSE_TIME.setText(results.AVG_RESPONSE_TIME_MILLIS + " ms");
					// floor(x*10+0.5)/10 rounds to one decimal, half up: 12.345 gives 123.95,
					// floor 123, so 12.3; 12.36 gives 124.1, so 12.4.
					STANDARD_DEVIATION.setText((Math.floor(results.STANDARD_DEVIATION_MILLIS * 10.0 + 0.5)/10.0) + " ms");
					COMMISSION_ERRORS.setText(results.COMMISSION_ERRORS + "");
					OMISSION_ERRORS.setText(results.OMISSION_ERRORS + "");
					SCORE.setText((Math.floor(results.SCORE * 10.0 + 0.5)/10.0) + "");
					RESULTS_GROUP.setVisible(true);
				}else{//No Results Display N/A
					final String notApplicable = Localization.getForKey("generic.notapplicable");
					RESPONSE_TIME.setText(notApplicable);
					STANDARD_DEVIATION.setText(notApplicable);
					COMMISSION_ERRORS.setText(notApplicable);
					OMISSION_ERRORS.setText(notApplicable);
					SCORE.setText(notApplicable);
				}
			}
		});
	}
	
	/**
	 * Posted to the display thread because it is called from the download thread; the upload
	 * button is skipped when it was never created.
	 */
	private void unlockSaveButtons(){
		QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable(){
			public void run(){
				SAVE_FILE.setEnabled(true);
				if(TestResultsWindow.this.UPLOAD_FILE != null){
					TestResultsWindow.this.UPLOAD_FILE.setEnabled(true);
				}
			}
		});
	}
	
	@Override
	public void updateLocalization(){
		this.WINDOW.setText(Localization.getForKey("results.windowtitle"));
		this.PROGRESS_LABEL.setText(Localization.getForKey(this.LastProgressLabel));
		this.RESULTS_GROUP.setText(Localization.getForKey("results.results"));
		this.CLOSE.setText(Localization.getForKey("generic.close"));
		this.RESPONSE_TIME_LABEL.setText(Localization.getForKey("results.responsetime"));
		this.STANDARD_DEVIATION_LABEL.setText(Localization.getForKey("results.stdeviation"));
		this.COMMISSION_ERRORS_LABEL.setText(Localization.getForKey("results.commission_errors"));
		this.OMISSION_ERRORS_LABEL.setText(Localization.getForKey("results.omission_errors"));
		this.SCORE_LABEL.setText(Localization.getForKey("results.score"));
		this.SAVE_FILE.setText(Localization.getForKey("results.save"));
		if(this.UPLOAD_FILE != null){
			this.UPLOAD_FILE.setText(Localization.getForKey("results.upload"));
		}
		if(this.DefaultFilePath != null){
			this.FILEPATH_LABEL.setText(Localization.getForKey("results.defaultfile.saved"));
		}else{
			this.FILEPATH_LABEL.setText(Localization.getForKey("results.defaultfile.error"));
		}
		this.COPY_PATH.setText(Localization.getForKey("results.defaultfile.copypath"));		
	}


	/**
	 * Writes the results to <home>\qik\data\<FILE_NAME>, creating the folder if missing and
	 * overwriting any existing file with that name. DefaultFilePath is set only after the stream
	 * closes without an exception, so a failed write leaves it null.
	 */
	public void writeDefaultFile(final QIKResults results) throws IOException{
		String filename = results.FILE_NAME;
		// The folder path is built with backslash separators on the user.home system property.
		String folderpath = System.getProperty("user.home") + "\\qik\\data\\";
		File pathfile = new File(folderpath);
		if(!pathfile.exists()){
			pathfile.mkdirs();
		}
		try (FileOutputStream fileOut = new FileOutputStream(new File(folderpath + filename))) {
			results.writeToStream(fileOut);
		}
		DefaultFilePath = folderpath + filename;
	}
	
	
}
