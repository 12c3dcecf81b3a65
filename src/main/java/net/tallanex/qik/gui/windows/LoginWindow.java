/*
 * Builds a login form and checks the entered credentials against QIKClient.DATA_INTERFACE on a
 * background thread. The login button and the Enter key in the password field both run one shared
 * runnable. It locks the inputs, rejects empty fields, copies the text into char arrays and starts
 * a thread that calls attemptLogin. That thread touches no widget itself: success disposes the
 * window, and failure shows an error and unlocks, each posted through the display's asyncExec.
 * runLogin opens the window only when the interface is not yet authenticated, passes it to
 * QIKClient.runWindow, and then reports the authentication state.
 */
package net.tallanex.qik.gui.windows;

import net.tallanex.qik.QIKClient;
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
 * This class is responsible for the Login window.
 */
public class LoginWindow extends QIKWindow {

	private final Label LABEL_TITLE;
	private final Label LABEL_ERROR;
	private final Label LABEL_USERNAME;
	private final Label LABEL_PASSWORD;
	private final Button BTN_OKAY;
	private final Text TEXT_USERNAME;
	private final Text TEXT_PASSWORD;

	/**
	 * Both input rows share one fieldLayout and one fieldData instance, so changing either changes
	 * both rows.
	 */
	public LoginWindow(Display display) {
		super(display, Localization.getForKey("login.windowtitle"));

		FillLayout layout = new FillLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.type = SWT.VERTICAL;
		WINDOW.setLayout(layout);

		setSize(294, 141);

		LABEL_TITLE = new Label(WINDOW, SWT.NONE);
		LABEL_TITLE.setText(Localization.getForKey("login.title"));

		GridLayout fieldLayout = new GridLayout();
		fieldLayout.marginHeight = 1;
		fieldLayout.marginWidth = 10;
		fieldLayout.numColumns = 2;

		GridData fieldData = new GridData();
		fieldData.horizontalAlignment = SWT.RIGHT;
		fieldData.grabExcessHorizontalSpace = true;
		fieldData.minimumWidth = 175;

		Composite fieldUsername = new Composite(WINDOW, SWT.NONE);
		fieldUsername.setLayout(fieldLayout);
		LABEL_USERNAME = new Label(fieldUsername, SWT.NONE);
		LABEL_USERNAME.setText(Localization.getForKey("login.username"));
		TEXT_USERNAME = new Text(fieldUsername, SWT.BORDER | SWT.SINGLE);
		TEXT_USERNAME.setLayoutData(fieldData);

		Composite fieldPassword = new Composite(WINDOW, SWT.NONE);
		fieldPassword.setLayout(fieldLayout);
		LABEL_PASSWORD = new Label(fieldPassword, SWT.NONE);
		LABEL_PASSWORD.setText(Localization.getForKey("login.password"));
		TEXT_PASSWORD = new Text(fieldPassword, SWT.BORDER | SWT.SINGLE
				| SWT.PASSWORD);
		TEXT_PASSWORD.setLayoutData(fieldData);
		// Input past 20 characters cannot be typed, so a longer password can never be submitted
		// from this form.
		TEXT_PASSWORD.setTextLimit(20);

		LABEL_ERROR = new Label(WINDOW, SWT.NONE);
		LABEL_ERROR.setForeground(new Color(display, 255, 0, 0));
		LABEL_ERROR.setText("Your Error Here!");
		// The placeholder is never shown, since showError always replaces the text before making
		// the label visible.
		LABEL_ERROR.setVisible(false);

		BTN_OKAY = new Button(WINDOW, SWT.NONE);
		BTN_OKAY.setText(Localization.getForKey("login.login"));

		// Runs on the UI thread, so it may read the Text widgets directly; it locks the form first
		// so the button and Enter cannot start a second login while this one runs.
		final Runnable okRunnable = new Runnable() {

			@Override
			public void run() {
				lock();
				String username = TEXT_USERNAME.getText();
				String password = TEXT_PASSWORD.getText();

				// Only the username is trimmed, so a name of blanks counts as missing, but a
				// password of blanks is accepted.
				if (username.trim().length() == 0 || password.length() == 0) {
					username = null;
					password = null;
					System.gc();
					showError(Localization.getForKey("login.error.missingdata"));
					// No thread is started on this path, so the form must be unlocked here or it
					// would stay disabled.
					unlock();
					return;
				}

				// The arrays are final so the login thread's runnable can capture them; they are
				// zeroed once the attempt finishes.
				final char[] usernameChars = username.toCharArray();
				final char[] passwordChars = password.toCharArray();
				username = null;
				password = null;
				System.gc();

				// The network call runs off the UI thread so the window keeps responding; every
				// widget change it causes goes through the *Async helpers.
				Thread loginThread = new Thread(new Runnable() {

					@Override
					public void run() {
						attemptLogin(usernameChars, passwordChars);
						// Zero out the char arrays to improve security
						for (int i = 0; i < usernameChars.length; i++) {
							usernameChars[i] = '\0';
						}
						for (int i = 0; i < passwordChars.length; i++) {
							passwordChars[i] = '\0';
						}
						System.gc();
					}
				});
				loginThread.start();
			}
		};

		BTN_OKAY.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				okRunnable.run();
			}
		});

		TEXT_USERNAME.addTraverseListener(new TraverseListener() {

			@Override
			public void keyTraversed(TraverseEvent e) {
				// Enter in the username field only moves focus to the password field; it never
				// submits.
				if (e.keyCode == SWT.CR) {
					TEXT_PASSWORD.forceFocus();
				}
			}
		});

		TEXT_PASSWORD.addTraverseListener(new TraverseListener() {

			@Override
			public void keyTraversed(TraverseEvent e) {
				// lock() makes the field read-only, so Enter pressed during a running login is
				// ignored here.
				if (e.keyCode == SWT.CR && TEXT_PASSWORD.getEditable()) {
					okRunnable.run();
				}
			}
		});

		setExitOnClose(true);
	}

	/**
	 * Runs on the login thread. On success, exit-on-close is cleared before the queued dispose, so
	 * this path closes the window without the exit setting. On failure, INVALID_CREDENTIALS gets
	 * its own message, other DataInterfaceException types get a generic one, any other exception
	 * gets the connection message, and the form is unlocked.
	 */
	private void attemptLogin(final char[] username, final char[] password) {
		try {
			QIKClient.DATA_INTERFACE.login(new String(username), new String(
					password));
			setExitOnClose(false);
			disposeAsync();
		} catch (DataInterfaceException e) {
			if (e.type == DataInterfaceExceptionType.INVALID_CREDENTIALS) {
				showErrorAsync(Localization
						.getForKey("login.error.invalidcredentials"));
			} else {
				showErrorAsync(Localization.getForKey("login.error.unknown"));
			}
			unlockAsync();
		} catch (Exception e) {
			showErrorAsync(Localization.getForKey("login.error.connection"));
			e.printStackTrace();
			unlockAsync();
		}
	}

	/**
	 * Must run on the UI thread; the login thread reaches it only through showErrorAsync.
	 */
	private void showError(String error) {
		LABEL_ERROR.setText(error);
		LABEL_ERROR.setVisible(true);
	}

	/**
	 * lock and unlock flip the same three widgets, so every lock needs a matching unlock on each
	 * exit path.
	 */
	private void lock() {
		BTN_OKAY.setEnabled(false);
		TEXT_USERNAME.setEditable(false);
		TEXT_PASSWORD.setEditable(false);
	}

	private void unlock() {
		BTN_OKAY.setEnabled(true);
		TEXT_USERNAME.setEditable(true);
		TEXT_PASSWORD.setEditable(true);
	}

	/**
	 * asyncExec queues the update on GLOBAL_DISPLAY's UI thread and returns at once, so the order
	 * of calls from the login thread is kept.
	 */
	private void showErrorAsync(final String error) {
		QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {

			@Override
			public void run() {
				showError(error);
			}
		});
	}

	private void unlockAsync() {
		QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {

			@Override
			public void run() {
				unlock();
			}
		});
	}

	private void disposeAsync() {
		QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {

			@Override
			public void run() {
				dispose();
			}
		});
	}

	/**
	 * If the Data Interface is not already authenticated, opens the login
	 * window and runs it.
	 * 
	 * @return True if the data interface is authenticated afterwards, false
	 *         otherwise.
	 */
	public static boolean runLogin() {
		if (!QIKClient.DATA_INTERFACE.isAuthenticated()) {
			QIKWindow loginWindow = new LoginWindow(QIKClient.GLOBAL_DISPLAY);
			loginWindow.open();
			QIKClient.runWindow(loginWindow);

			// Checked again after the window returns, so closing it without a successful login
			// yields false.
			return QIKClient.DATA_INTERFACE.isAuthenticated();
		}
		return true;
	}

	@Override
	public void updateLocalization() {
		WINDOW.setText(Localization.getForKey("login.windowtitle"));
		LABEL_TITLE.setText(Localization.getForKey("login.title"));
		LABEL_USERNAME.setText(Localization.getForKey("login.username"));
		LABEL_PASSWORD.setText(Localization.getForKey("login.password"));
		BTN_OKAY.setText(Localization.getForKey("login.login"));
	}

}
