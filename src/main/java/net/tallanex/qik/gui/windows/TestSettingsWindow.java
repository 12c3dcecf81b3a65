/*
 * Builds a dialog where the user picks a loaded test sequence, can preview its target or
 * non-target graphic on the device, identifies a client and enters notes before preparing a test.
 * A capability check in the constructor chooses between a client list filled from the data
 * interface and a plain numeric client-ID field; the widgets of the unused mode stay null, and
 * later code tests those nulls to tell which mode is active. Client list refreshes run on a
 * background thread that replaces ClientArray and then repaints the list through the display's
 * asyncExec. Prepare checks the device for undownloaded results, may ask a question first, then
 * opens PreparingTestWindow and disposes this window.
 */
package net.tallanex.qik.gui.windows;

import java.io.IOException;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.QIKDevice;
import net.tallanex.qik.SoftwareEvent;
import net.tallanex.qik.TestSequence;
import net.tallanex.qik.gui.elements.UIScaler;
import net.tallanex.qik.onlinedatainterface.Client;
import net.tallanex.qik.onlinedatainterface.DataInterfaceException;
import net.tallanex.qik.onlinedatainterface.DataInterfaceExceptionType;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

public class TestSettingsWindow extends QIKWindow {
	private final Group CHOOSER_FRAME;
	private final List TESTS_LIST;

	private final Group TESTBUTTON_GROUP;
	private final Button TESTBUTTON_SHOW_TARGET;
	private final Button TESTBUTTON_SHOW_NON_TARGET;

	private final Group CLIENT_GROUP;
	private final List CLIENTS_LIST;
	private final Button REFRESH_LIST;
	private final Button ADD_CLIENT_BTN;
	private final Button REM_CLIENT_BTN;
	private final Text CLIENT_ID_FIELD;

	private final Group NOTES_GROUP;
	private final Text NOTES_FIELD;
	
	private final Button PREPARE_BTN;
	private final Button CANCEL_BTN;
	
	/**
	 * Holds the clients in the same order as the CLIENTS_LIST entries, so a list index maps
	 * straight to an array index; it stays null if the first fetch fails, and a refresh thread
	 * replaces it.
	 */
	private Client ClientArray[] = null;
	
	/**
	 * Counts showGraphic requests so that only the newest request's thread clears the screen; the
	 * flag below is true while a device call is running, and requests arriving then are dropped.
	 */
	private int GraphicThreadId = 0;
	private boolean GraphicThreadDebounce = false;
	
	public TestSettingsWindow(Display display){
		super(display, Localization.getForKey("testsettings.windowtitle"));
		
		CHOOSER_FRAME = new Group(WINDOW, SWT.SHADOW_OUT);
		
		CHOOSER_FRAME.setText(Localization.getForKey("testsettings.choosetest"));
		FillLayout fill = new FillLayout();
		fill.marginHeight = UIScaler.convertHeight(5);
		fill.marginWidth = UIScaler.convertWidth(5);
		CHOOSER_FRAME.setLayout(fill);
		
		TestSequence[] tests = TestSequence.getAll();
		
		TESTS_LIST = new List(CHOOSER_FRAME, SWT.V_SCROLL | SWT.SINGLE);
		
		// Only loaded tests are listed, so a list index differs from the index into getAll();
		// getSelectedTest undoes this mapping.
		for(int i=0; i<tests.length; i++){
			TestSequence test = tests[i];
			if(test.isLoaded()){
				TESTS_LIST.add(test.getName());
			}
		}
		// Preselects the first entry so Prepare has a test without the user clicking one.
		TESTS_LIST.select(0, 0);
		
		TESTBUTTON_GROUP = new Group(WINDOW, SWT.SHADOW_OUT);
		
		TESTBUTTON_GROUP.setText(Localization.getForKey("testsettings.testbuttons"));
		FillLayout verticalFill = new FillLayout();
		verticalFill.type = SWT.VERTICAL;
		verticalFill.marginHeight = UIScaler.convertHeight(5);
		verticalFill.marginWidth = UIScaler.convertWidth(5);
		verticalFill.spacing = UIScaler.convertHeight(10);
		TESTBUTTON_GROUP.setLayout(verticalFill);
		
		TESTBUTTON_SHOW_TARGET = new Button(TESTBUTTON_GROUP, SWT.NONE);
		TESTBUTTON_SHOW_TARGET.setText(Localization.getForKey("testsettings.showtarget"));
		
		TESTBUTTON_SHOW_NON_TARGET = new Button(TESTBUTTON_GROUP, SWT.NONE);
		TESTBUTTON_SHOW_NON_TARGET.setText(Localization.getForKey("testsettings.shownontarget"));
		
		// Overwritten in both branches below: 200 for list mode, 50 for the single ID field; every
		// later y-coordinate is derived from it.
		int CLIENT_AREA_HEIGHT = -1;
		
		CLIENT_GROUP = new Group(WINDOW, SWT.SHADOW_OUT);
		
		if(QIKClient.getCapabilities().SUPPORTS_CLIENT_LIST){
			CLIENT_AREA_HEIGHT = 200;
			
			CLIENT_GROUP.setText(Localization.getForKey("testsettings.selectclient"));
			GridLayout grid = new GridLayout();
			grid.numColumns = 1;
			grid.marginHeight = UIScaler.convertHeight(5);
			grid.marginWidth = UIScaler.convertWidth(5);
			CLIENT_GROUP.setLayout(grid);
			
			CLIENTS_LIST = new List(CLIENT_GROUP, SWT.V_SCROLL | SWT.SINGLE);
			
			// A failed first fetch is only printed, leaving the list empty and ClientArray null
			// until a refresh succeeds.
			try {
				ClientArray = QIKClient.DATA_INTERFACE.getClientList(false);
				for(int i=0; i<ClientArray.length; i++){
					Client client = ClientArray[i];
					CLIENTS_LIST.add(client.NAME + " (#" + client.CLIENT_ID + ")");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			GridData listData = new GridData();
			listData.horizontalAlignment = SWT.FILL;
			listData.verticalAlignment = SWT.FILL;
			listData.grabExcessHorizontalSpace = true;
			listData.grabExcessVerticalSpace = true;
			CLIENTS_LIST.setLayoutData(listData);
		
			// Without add/remove support the refresh button sits alone in the grid; otherwise
			// refresh, add and remove share one horizontal FillLayout row.
			if(!QIKClient.getCapabilities().SUPPORTS_ADD_REMOVE_CLIENTS){
				REFRESH_LIST = new Button(CLIENT_GROUP, SWT.NONE);
				REFRESH_LIST.setText(Localization.getForKey("testsettings.refreshclients"));
				
				GridData buttonData = new GridData();
				buttonData.horizontalAlignment = SWT.FILL;
				buttonData.grabExcessHorizontalSpace = true;
				REFRESH_LIST.setLayoutData(buttonData);
				
				ADD_CLIENT_BTN = null;
				REM_CLIENT_BTN = null;
			}else{
				Composite buttonArea = new Composite(CLIENT_GROUP, SWT.NONE);
				FillLayout horizontalButtons = new FillLayout();
				horizontalButtons.marginWidth = 0;
				horizontalButtons.marginHeight = 0;
				horizontalButtons.type = SWT.HORIZONTAL;
				buttonArea.setLayout(horizontalButtons);
			

				REFRESH_LIST = new Button(buttonArea, SWT.NONE);
				REFRESH_LIST.setText(Localization.getForKey("testsettings.refreshclients"));
				
				GridData buttonData = new GridData();
				buttonData.horizontalAlignment = SWT.FILL;
				buttonData.grabExcessHorizontalSpace = true;
				buttonArea.setLayoutData(buttonData);
				
				ADD_CLIENT_BTN = new Button(buttonArea, SWT.NONE);
				ADD_CLIENT_BTN.setText(Localization.getForKey("testsettings.addclient"));
				
				REM_CLIENT_BTN = new Button(buttonArea, SWT.NONE);
				REM_CLIENT_BTN.setText(Localization.getForKey("testsettings.rmclient"));
			}
			
			CLIENT_ID_FIELD = null;
		}else{
			CLIENT_AREA_HEIGHT = 50;
			
			CLIENT_GROUP.setText(Localization.getForKey("testsettings.clientid"));
			// Reuses the margin-only FillLayout made for the test chooser.
			CLIENT_GROUP.setLayout(fill);

			CLIENT_ID_FIELD = new Text(CLIENT_GROUP, SWT.SINGLE | SWT.BORDER);
			
			CLIENTS_LIST = null;
			
			REFRESH_LIST = null;
			
			ADD_CLIENT_BTN = null;
			REM_CLIENT_BTN = null;
		}
		
		NOTES_GROUP = new Group(WINDOW, SWT.SHADOW_OUT);
		NOTES_GROUP.setText(Localization.getForKey("testsettings.notes"));
		NOTES_GROUP.setLayout(fill);
		
		NOTES_FIELD = new Text(NOTES_GROUP, SWT.SINGLE | SWT.BORDER);
		// Notes are capped at 31 characters.
		NOTES_FIELD.setTextLimit(31);
		
		PREPARE_BTN = new Button(WINDOW, SWT.NONE);
		PREPARE_BTN.setText(Localization.getForKey("testsettings.preparebtn"));
		
		CANCEL_BTN = new Button(WINDOW, SWT.NONE);
		CANCEL_BTN.setText(Localization.getForKey("generic.cancel"));
		
		// Coordinates are unscaled units passed through UIScaler. In list mode (200) the client
		// group starts at y=215, notes at 425, the buttons at 485 and the window height is 541; in
		// ID mode (50) these become 275, 335 and 391.
		UIScaler.setBounds(CHOOSER_FRAME, 5, 5, 170, 200);
		UIScaler.setBounds(TESTBUTTON_GROUP, 180, 5, 150, 200);
		UIScaler.setBounds(CLIENT_GROUP, 5, 5 + 200 + 10, 325, CLIENT_AREA_HEIGHT);
		UIScaler.setBounds(NOTES_GROUP, 5, CLIENT_AREA_HEIGHT + 5 + 200 + 10 + 10, 325, 50);
		UIScaler.setBounds(PREPARE_BTN, 5, CLIENT_AREA_HEIGHT + 5 + 200 + 10 + 10 + 50 + 10, 200, 50);
		UIScaler.setBounds(CANCEL_BTN, 5 + 200 + 10, CLIENT_AREA_HEIGHT + 5 + 200 + 10 + 10 + 50 + 10, 115, 50);
		this.setSize(334, CLIENT_AREA_HEIGHT + 5 + 200 + 10 + 10 + 50 + 10 + 50 + 6);

		TESTBUTTON_SHOW_TARGET.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TestSequence test = getSelectedTest();
				if(test != null) showGraphic(test.getTargetGraphic());
			}
		});
		TESTBUTTON_SHOW_NON_TARGET.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				TestSequence test = getSelectedTest();
				if(test != null) showGraphic(test.getNonTargetGraphic());
			}
		});
		
		if(REFRESH_LIST != null){
			REFRESH_LIST.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent ex) {
					// The button and list are disabled and readAndDispatch runs once so the
					// disabled state and the "refreshing" text are painted before the fetch
					// starts; updateGUIListAsync enables them again.
					REFRESH_LIST.setText(Localization.getForKey("testsettings.refreshinglist"));
					REFRESH_LIST.setEnabled(false);
					CLIENTS_LIST.setEnabled(false);
					
					QIKClient.GLOBAL_DISPLAY.readAndDispatch();
					
					getClientListFromInterface();
				}
			});
		}
		
		if(ADD_CLIENT_BTN != null){
			ADD_CLIENT_BTN.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent ex) {
					Client newClient = NewClientWindow.runDialogue();
					// The list is refetched only when the dialog returned a client.
					if(newClient != null) getClientListFromInterface();
				}
			});
		}
		
		if(REM_CLIENT_BTN != null){
			REM_CLIENT_BTN.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent ex) {
					Client selected = getSelectedClient();
					if(selected != null){
						try {
							// Any failure while removing or starting the refresh shows one generic
							// removal error.
							QIKClient.DATA_INTERFACE.removeClient(selected);
							getClientListFromInterface();
						} catch (Exception e) {
							ErrorWindow.openErrorGui(Localization.getForKey("testsettings.error.rmclient"));
						}
					}else{
						ErrorWindow.openErrorGui(Localization.getForKey("testsettings.error.selectclient"));
					}
				}
			});
		}
		
		PREPARE_BTN.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Validates the test first and then the client, choosing the client error text by
				// mode, and only then opens the preparation window and disposes this one. It runs
				// either directly or as the callback of the unsaved-results question.
				final Runnable taskRunnable = new Runnable(){
					public void run(){
						final TestSequence test = getSelectedTest();
						final Client client = getSelectedClient();
						final String notes = NOTES_FIELD.getText();
						
						if(test == null){
							ErrorWindow.openErrorGui(Localization.getForKey("testsettings.error.selecttest"));
							return;
						}else if(client == null){
							if(CLIENTS_LIST != null){
								ErrorWindow.openErrorGui(Localization.getForKey("testsettings.error.selectclient"));
							}else{
								ErrorWindow.openErrorGui(Localization.getForKey("testsettings.error.clientid"));	
							}
							return;
						}
						
						PreparingTestWindow window = new PreparingTestWindow(display);
						window.open();
						window.beginUpload(test, client, notes);
						
						// Disposed only after beginUpload has been called on the new window.
						TestSettingsWindow.this.dispose();
					}
				};
				
				// The device check runs through AsyncUtil with 3000L and a third runnable that
				// shows the same timeout message used when hasUndownloadedResults throws
				// IOException.
				AsyncUtil.runAsyncWithTimeout(new Runnable(){
					public void run() {
						try {
						if(QIKDevice.hasUndownloadedResults()){
						    	QuestionDialogue.openDialogue(
						    			Localization.getForKey("warning.unsaved.title"), 
						    			Localization.getForKey("warning.unsaved.text"), 
						    			"./graphics/error32.png", 
						    			taskRunnable
						    	);
						}else{
							AsyncUtil.asyncCall(taskRunnable);
						}
						} catch (IOException e) {
							ErrorWindow.openErrorGui(Localization.getForKey("preparing.uploadtimeout"));
						}
					}
				}, null, new Runnable(){
					public void run() {
						ErrorWindow.openErrorGui(Localization.getForKey("preparing.uploadtimeout"));
					}
				}, 3000L, "Question-Override");
			}
		});
		
		CANCEL_BTN.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ex) {
				TestSettingsWindow.this.dispose();
			}
		});
	}
	
	/**
	 * Walks getAll() and counts down the selected index over loaded tests only. For [A loaded, B
	 * not loaded, C loaded] with selection 1: A moves the counter from 1 to 0, B is skipped
	 * without decrementing, and C matches 0 and is returned. With no selection (-1) the loop never
	 * runs and null is returned, as it is when the index runs past the loaded tests.
	 */
	private TestSequence getSelectedTest() {
		TestSequence[] tests = TestSequence.getAll();

		// The list shows only the loaded tests, so the selection counts loaded tests alone.
		int selectedIndex = TESTS_LIST.getSelectionIndex();
		for(int i=0; i<tests.length && selectedIndex >= 0; i++){
			if(tests[i].isLoaded() && selectedIndex-- == 0){
				return tests[i];
			}
		}
		return null;
	}
	
	/**
	 * In list mode the selected index is bounds-checked against ClientArray. In ID mode the text
	 * is parsed as a long and wrapped in a Client carrying only the ID, and empty or non-numeric
	 * text gives null. The constructor always sets one of the two widgets, so the exception is
	 * reached only if that changes.
	 */
	private Client getSelectedClient() {
		if(CLIENTS_LIST != null){
			int selected = CLIENTS_LIST.getSelectionIndex();

			if(selected >= 0 && selected < ClientArray.length){
				return ClientArray[selected];
			}else{
				return null;
			}
		}else if(CLIENT_ID_FIELD != null){
			try {
				long id = Long.parseLong(CLIENT_ID_FIELD.getText());
				return new Client(id, null, null, null);
			} catch(Exception ex){
				return null;
			}
		}else{
			throw new RuntimeException("Invalid state");
		}
	}
	
	/**
	 * Runs on a new thread so the UI never waits on the device. The screen is cleared five seconds
	 * after a request only if no newer request took a higher ID. Example: a request at 0s gets ID
	 * 1 and one at 2s gets ID 2; at 5s the first thread sees 2 and leaves the screen alone, and at
	 * 7s the second clears it.
	 */
	private void showGraphic(final int graphic) {
		Thread communicationThread = new Thread(new Runnable(){
			public void run() {
				if(GraphicThreadDebounce){
					return;
				}else{
					GraphicThreadDebounce = true;
				}
				
				int myId = ++GraphicThreadId;
				
				try {
					QIKDevice.showGraphic(graphic);
				} catch (Exception e) {
					System.err.println("Error while displaying graphic");
					e.printStackTrace();
				}
				
				GraphicThreadDebounce = false;
				
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					//Ignore
				}
				
				// Only clear if no newer graphic was requested in the meantime
				try {
					if(GraphicThreadId == myId){
						QIKDevice.clearScreen();
					}
				} catch (Exception e) {
					System.err.println("Error while clearing graphic");
					e.printStackTrace();
				}
			}
		}, "QIK-Graphic-Thread");
		communicationThread.start();
	}
	
	/**
	 * Loops only to retry after an invalid-credentials error followed by a successful login. Every
	 * other outcome, including a failed login, falls through to the repaint and exits. On an
	 * exception ClientArray keeps its previous value, so the repaint shows the old list again.
	 */
	private void getClientListFromInterface() {
		Thread updateThread = new Thread(new Runnable() {
			public void run() {
				while(true){
					try {
						ClientArray = QIKClient.DATA_INTERFACE.getClientList(true);
					} catch(DataInterfaceException e){
						if(e.type == DataInterfaceExceptionType.INVALID_CREDENTIALS){
							if(LoginWindow.runLogin()){
								continue; //Retry to get client list
							}
						}else{
							ErrorWindow.openErrorGui(Localization.getForKey("tallanex.error.clientlist"));
						}
					} catch (Exception e) {
						ErrorWindow.openErrorGui(Localization.getForKey("tallanex.error.clientlist"));
						e.printStackTrace();
					}

					updateGUIListAsync();
					break;
				}
			}
		});
		updateThread.start();
	}
	
	/**
	 * Widgets may only be touched on the UI thread, so the refresh thread queues this through
	 * asyncExec. Both branches re-enable the list and restore the refresh label, so a failed fetch
	 * never leaves the controls disabled. It is reached only in list mode, the only mode where
	 * refresh, add and remove exist.
	 */
	private void updateGUIListAsync() {
		QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable(){
			public void run() {
				CLIENTS_LIST.removeAll();
				if(ClientArray != null){
					for(int i=0; i<ClientArray.length; i++){
						Client client = ClientArray[i];
						CLIENTS_LIST.add(client.NAME + " (#" + client.CLIENT_ID + ")");
					}
					
					CLIENTS_LIST.setEnabled(true);
					REFRESH_LIST.setText(Localization.getForKey("testsettings.refreshclients"));
					REFRESH_LIST.setEnabled(true);
				}else{
					CLIENTS_LIST.setEnabled(true);
					REFRESH_LIST.setText(Localization.getForKey("testsettings.refreshclients"));
					REFRESH_LIST.setEnabled(true);
				}
			}
		});
	}

	/**
	 * Prepare follows the device connection: enabled on connect and disabled on disconnect or
	 * serial error; other events leave it unchanged. Until one of these events arrives, it keeps
	 * the enabled state it was created with.
	 */
	@Override
	public void onEvent(SoftwareEvent event) {
		switch(event.TYPE){
		case QIK_CONNECTED:
			PREPARE_BTN.setEnabled(true);
			break;
		case QIK_DISCONNECTED:
		case QIK_SERIAL_ERROR:
			PREPARE_BTN.setEnabled(false);
			break;
		default: break;
		}
	}

	/**
	 * Reapplies every label in the current language. The client group title depends on the mode,
	 * and the optional buttons are updated only if they were created.
	 */
	@Override
	public void updateLocalization() {
		CHOOSER_FRAME.setText(Localization.getForKey("testsettings.choosetest"));
		TESTBUTTON_GROUP.setText(Localization.getForKey("testsettings.testbuttons"));
		TESTBUTTON_SHOW_TARGET.setText(Localization.getForKey("testsettings.showtarget"));
		TESTBUTTON_SHOW_NON_TARGET.setText(Localization.getForKey("testsettings.shownontarget"));
		CLIENT_GROUP.setText(Localization.getForKey(CLIENTS_LIST != null ? "testsettings.selectclient" : "testsettings.clientid"));
		if(REFRESH_LIST != null) REFRESH_LIST.setText(Localization.getForKey("testsettings.refreshclients"));
		NOTES_GROUP.setText(Localization.getForKey("testsettings.notes"));
		PREPARE_BTN.setText(Localization.getForKey("testsettings.preparebtn"));
		CANCEL_BTN.setText(Localization.getForKey("generic.cancel"));
		if(ADD_CLIENT_BTN != null) ADD_CLIENT_BTN.setText(Localization.getForKey("testsettings.addclient"));
		if(REM_CLIENT_BTN != null) REM_CLIENT_BTN.setText(Localization.getForKey("testsettings.rmclient"));
	}
}
