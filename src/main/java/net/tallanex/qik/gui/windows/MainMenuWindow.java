/*
 * Shows the main menu with a logo, a title, a device connection status line, and buttons for test
 * preparation, results, home page, settings, stopping a test, help and log-out. The home page,
 * help and log-out buttons exist only when QIKClient.getCapabilities() provides them, so those
 * fields may be null and each use is guarded. onEvent turns device events into
 * onQIKConnectionChanged. That method enables the three device buttons and stores the status
 * text's localization key so updateLocalization can redraw it in the current language. Stopping a
 * test runs as a timed background task and asks for confirmation first when the device still holds
 * results that have not been downloaded.
 */
package net.tallanex.qik.gui.windows;

import java.io.IOException;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.QIKDevice;
import net.tallanex.qik.SoftwareEvent;
import net.tallanex.qik.gui.elements.UIScaler;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * This window is the main window of the program, the window with the main
 * menu. The window will be disposed if the user logs out or closes the
 * program.
 */
public class MainMenuWindow extends QIKWindow {

	/**
	 * The wait between polls of the QIK monitoring daemon while no device is found.
	 */
	public static final int SLEEP_DELAY_MILLIS = 1000;

	private final Label TITLE_LABEL;
	private final Label CONNECTION_LABEL;

	private final Button PREPARE_TEST;
	private final Button GET_RESULTS;
	private final Button OPEN_HOMEPAGE;
	private final Button SETTINGS;
	private final Button STOP_TEST;
	private final Button HELP;

	private final Button LOG_OUT;

	/**
	 * Holds the key rather than the text so a language change can look it up again; it stays
	 * "qik.detecting" until the first connection change.
	 */
	private String ConnectionLocalizationKey;

	private boolean isConnected = false; // For use by the Stop Test: for the
											// error handling to restore the
											// actual state of connection

	public MainMenuWindow(Display display) {
		// updateLocalization rebuilds this same title-plus-version string.
		super(display, Localization.getForKey("mainmenu.windowtitle") + " "
				+ QIKClient.QIK_SOFTWARE_VERSION, SWT.CLOSE | SWT.TITLE);

		// A relative file path, resolved against the process's working directory.
		Image logo = new Image(display, "./graphics/logo_small.png");
		Label logoLabel = new Label(WINDOW, SWT.NONE);
		logoLabel.setImage(logo);
		UIScaler.setBounds(logoLabel, 5, 5, 130, 152);

		TITLE_LABEL = new Label(WINDOW, SWT.NONE);
		TITLE_LABEL.setText(Localization.getForKey("mainmenu.title"));
		final Font titleFont = new Font(display, "", 14, SWT.NORMAL);
		TITLE_LABEL.setFont(titleFont);
		// Released with the window.
		WINDOW.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) { logo.dispose(); titleFont.dispose(); }
		});
		UIScaler.setBounds(TITLE_LABEL, 140, 5, 400, 30);

		CONNECTION_LABEL = new Label(WINDOW, SWT.NONE);
		CONNECTION_LABEL.setText(Localization.getForKey("qik.detecting"));
		UIScaler.setBounds(CONNECTION_LABEL, 150, 35, 350, 20);
		ConnectionLocalizationKey = "qik.detecting";

		// Both containers, like the logo and labels, are placed with UIScaler.setBounds
		// coordinates inside the 474 by 211 window size set below.
		Composite containerRight = new Composite(WINDOW, SWT.NONE);
		Composite containerBottom = new Composite(WINDOW, SWT.NONE);
		FillLayout layoutVertical = new FillLayout();
		layoutVertical.marginWidth = 0;
		layoutVertical.marginHeight = 0;
		layoutVertical.type = SWT.VERTICAL;
		// layoutHorizontal is also reused for containerQIK, so the two rows share one set of
		// margins.
		containerRight.setLayout(layoutVertical);
		FillLayout layoutHorizontal = new FillLayout();
		layoutHorizontal.marginWidth = 0;
		layoutHorizontal.marginHeight = 0;
		layoutHorizontal.type = SWT.HORIZONTAL;
		containerBottom.setLayout(layoutHorizontal);

		Composite containerQIK = new Composite(containerRight, SWT.NONE);
		containerQIK.setLayout(layoutHorizontal);

		PREPARE_TEST = new Button(containerQIK, SWT.NONE);
		PREPARE_TEST.setText(Localization
				.getForKey("mainmenu.button.preparetest"));
		// The device buttons start disabled and are enabled only by onQIKConnectionChanged(true).
		PREPARE_TEST.setEnabled(false);
		GET_RESULTS = new Button(containerQIK, SWT.NONE);
		GET_RESULTS
				.setText(Localization.getForKey("mainmenu.button.getresults"));
		GET_RESULTS.setEnabled(false);
		if (QIKClient.getCapabilities().HOME_PAGE != null) {
			OPEN_HOMEPAGE = new Button(containerRight, SWT.NONE);
			// The localized text contains the marker "HOMEPAGE", which is replaced by the
			// capability's home page value.
			OPEN_HOMEPAGE.setText(Localization.getForKey(
					"mainmenu.button.homepage").replaceAll("HOMEPAGE",
					QIKClient.getCapabilities().HOME_PAGE));
		} else {
			OPEN_HOMEPAGE = null;
		}
		SETTINGS = new Button(containerBottom, SWT.NONE);
		SETTINGS.setText(Localization.getForKey("mainmenu.button.settings"));
		STOP_TEST = new Button(containerBottom, SWT.NONE);
		STOP_TEST.setText(Localization.getForKey("mainmenu.button.stoptest"));
		STOP_TEST.setEnabled(false);
		if (QIKClient.getCapabilities().HELP_PAGE != null) {
			HELP = new Button(containerBottom, SWT.NONE);
			HELP.setText(Localization.getForKey("mainmenu.button.help"));
		} else {
			HELP = null;
		}
		if (QIKClient.getCapabilities().HAS_ACCOUNTS) {
			LOG_OUT = new Button(containerBottom, SWT.NONE);
			LOG_OUT.setText(Localization.getForKey("mainmenu.button.logout"));
		} else {
			LOG_OUT = null;
		}

		UIScaler.setBounds(containerRight, 150, 60, 310, 100);
		UIScaler.setBounds(containerBottom, 15, 170, 445, 30);

		setSize(474, 211);

		// Setup event handlers
		PREPARE_TEST.addSelectionListener(new SelectionAdapter() {

			// Each listener keeps one child window: a live one is reopened, and a new one is built
			// only after the old one is disposed, so repeated clicks never stack duplicates.
			private QIKWindow prepareWindow = null;

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (prepareWindow == null || prepareWindow.isDisposed()) {
					prepareWindow = new TestSettingsWindow(display);
				}
				prepareWindow.open();
			}
		});

		GET_RESULTS.addSelectionListener(new SelectionAdapter() {

			private TestResultsWindow retrieveWindow = null;

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (retrieveWindow == null || retrieveWindow.isDisposed()) {
					retrieveWindow = new TestResultsWindow(display);
					// The download starts only for a newly created window; reopening a live one
					// shows it without restarting the download.
					retrieveWindow.beginResultsDownload();
				}
				retrieveWindow.open();
			}
		});

		if (OPEN_HOMEPAGE != null) {
			OPEN_HOMEPAGE.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					BrowserWindow.openPage(display, "pagetitle.home", "https://"
							+ QIKClient.getCapabilities().HOME_PAGE
									.toLowerCase());
				}
			});
		}

		SETTINGS.addSelectionListener(new SelectionAdapter() {

			private QIKWindow settings = null;

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (settings == null || settings.isDisposed()) {
					settings = new InfoAndSettingsWindow(display);
				}
				settings.open();
			}
		});

		STOP_TEST.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Disabled while a stop request is pending. Both completion handlers later restore
				// it from the isConnected field, so it stays off if the device disconnected in the
				// meantime.
				STOP_TEST.setEnabled(false);

				final Runnable onCompleteRunnable = new Runnable() {

					@Override
					public void run() {
						STOP_TEST.setEnabled(isConnected);
					}
				};

				final Runnable onTimeoutRunnable = new Runnable() {

					@Override
					public void run() {
						ErrorWindow.openErrorGui(Localization
								.getForKey("qikstop.timeout"));
						STOP_TEST.setEnabled(isConnected);
					}

				};

				// Runs with a 3000 ms limit under the name "StopTest". If results are still on the
				// device, a question dialogue is opened instead, and its runnable starts a second
				// task, "StopTestDefinitive", with the same handlers and limit.
				AsyncUtil.runAsyncWithTimeout(new Runnable() {

					@Override
					public void run() {
						try {
							// This device query can throw IOException, which is reported through
							// the catch below.
							if (QIKDevice.hasUndownloadedResults()) {
								QuestionDialogue
										.openDialogue(
												Localization
														.getForKey("warning.unsaved.title"),
												Localization
														.getForKey("warning.unsaved.text"),
												"./graphics/error32.png",
												new Runnable() {

													@Override
													public void run() {
														AsyncUtil
																.runAsyncWithTimeout(
																		new Runnable() {

																			@Override
																			public void run() {
																				try {
																					QIKDevice
																							.stopTest();
																					SuccessWindow.openSuccessGui(Localization
																							.getForKey("qikstop.success"));
																				} catch (Exception e) {
																					e.printStackTrace();
																					ErrorWindow.openErrorGui(Localization
																							.getForKey("qikstop.error"));
																				}
																			}
																		},
																		onCompleteRunnable,
																		onTimeoutRunnable,
																		3000,
																		"StopTestDefinitive");
													}
												});
							} else {
								QIKDevice.stopTest();
								SuccessWindow.openSuccessGui(Localization
										.getForKey("qikstop.success"));
							}
						} catch (IOException e1) {
							e1.printStackTrace();
							ErrorWindow.openErrorGui(Localization.getForKey("qikstop.error"));
						}
					}
				}, onCompleteRunnable, onTimeoutRunnable, 3000, "StopTest");
			}
		});

		if (HELP != null) {
			HELP.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					BrowserWindow.openPage(display, "pagetitle.help",
							QIKClient.getCapabilities().HELP_PAGE);
				}
			});
		}

		if (LOG_OUT != null) {
			LOG_OUT.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						// A failed logout is only printed; the window is closed either way.
						QIKClient.DATA_INTERFACE.logout();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					// Exit-on-close is cleared before dispose, as LoginWindow does on success, so
					// logging out is told apart from a plain window close.
					setExitOnClose(false);
					dispose();
				}
			});
		}

		setExitOnClose(true);

		// A menu opened again after logging out gets no new connect event for a QIK that stayed
		// connected.
		if (QIKDevice.isConnected()) {
			onQIKConnectionChanged(true);
		}
	}

	@Override
	public void onEvent(SoftwareEvent event) {
		// A serial error is treated like a disconnect; BRING_TO_FRONT activates the window; other
		// event types are ignored.
		switch (event.TYPE) {
		case QIK_CONNECTED:
			onQIKConnectionChanged(true);
			break;
		case QIK_DISCONNECTED:
		case QIK_SERIAL_ERROR:
			onQIKConnectionChanged(false);
			break;
		case BRING_TO_FRONT:
			WINDOW.forceActive();
			break;
		default:
			break;
		}
	}

	private void onQIKConnectionChanged(boolean isConnected) {
		// Kept in the field because the stop-test handlers run later and must restore STOP_TEST to
		// the current connection state.
		this.isConnected = isConnected;
		PREPARE_TEST.setEnabled(isConnected);
		GET_RESULTS.setEnabled(isConnected);
		STOP_TEST.setEnabled(isConnected);
		ConnectionLocalizationKey = isConnected ? "qik.detected"
				: "qik.notdetected";
		CONNECTION_LABEL
				.setText(Localization.getForKey(ConnectionLocalizationKey));
	}

	@Override
	public void updateLocalization() {
		// Optional buttons are updated only if they exist, and the status line is rebuilt from the
		// remembered key.
		WINDOW.setText(Localization.getForKey("mainmenu.windowtitle") + " "
				+ QIKClient.QIK_SOFTWARE_VERSION);
		TITLE_LABEL.setText(Localization.getForKey("mainmenu.title"));
		PREPARE_TEST.setText(Localization
				.getForKey("mainmenu.button.preparetest"));
		GET_RESULTS
				.setText(Localization.getForKey("mainmenu.button.getresults"));
		if (OPEN_HOMEPAGE != null) {
			OPEN_HOMEPAGE.setText(Localization.getForKey(
					"mainmenu.button.homepage").replaceAll("HOMEPAGE",
					QIKClient.getCapabilities().HOME_PAGE));
		}
		SETTINGS.setText(Localization.getForKey("mainmenu.button.settings"));
		STOP_TEST.setText(Localization.getForKey("mainmenu.button.stoptest"));
		if (HELP != null) {
			HELP.setText(Localization.getForKey("mainmenu.button.help"));
		}
		if (LOG_OUT != null) {
			LOG_OUT.setText(Localization.getForKey("mainmenu.button.logout"));
		}
		CONNECTION_LABEL
				.setText(Localization.getForKey(ConnectionLocalizationKey));
	}

}
