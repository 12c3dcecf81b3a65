/*
 * Builds a window with a device panel and a language chooser. A one-row table shows the device's
 * serial number and count, and the test and reset buttons are enabled only while the device
 * reports itself connected. onEvent refreshes both the row and the buttons on connect, disconnect
 * and serial-error events. Picking a language in the combo applies it through Localization, and
 * updateLocalization resets the visible captions, touching the brightness fields only when they
 * are non-null.
 */
package net.tallanex.qik.gui.windows;

import java.io.IOException;

import net.tallanex.qik.QIKDevice;
import net.tallanex.qik.SoftwareEvent;
import net.tallanex.qik.gui.elements.UIScaler;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class InfoAndSettingsWindow extends QIKWindow {
	private final Group QIK_GROUP;
	private final Table QIK_INFO_CONTAINER;
	private final TableColumn COLUMN_SERIAL;
	private final TableColumn COLUMN_DEVICE_COUNT;
	private final TableItem QIK_INFO_LINE;
	private final Button TEST_BUTTON;
	private final Button RESET_BUTTON;
	
	private final Label LANGUAGE_LABEL;
	private final Group LANGUAGE_GROUP;
	
	private final Label BRIGHTNESS_LABEL;
	private final Group BRIGHTNESS_GROUP;
	/**
	 * updateLocalization fills only entry 0 of these texts before passing the array to setItems.
	 */
	private final String[] BRIGHTNESS_TEXTS = new String[11];
	private final Combo BRIGHTNESS_LIST;
	
	private static final boolean ENABLE_BRIGHTNESS_SETTING = false;
	
	public InfoAndSettingsWindow(Display display) {
		super(display, Localization.getForKey("settings.windowtitle"));
		
		// This one instance is set as the layout of the shell and of both groups, so its scaled
		// 5-unit margins apply to all three.
		FillLayout verticalLayout = new FillLayout();
		verticalLayout.type = SWT.VERTICAL;		
		verticalLayout.marginWidth = UIScaler.convertWidth(5);
		verticalLayout.marginHeight = UIScaler.convertHeight(5);
		
		FillLayout horizontalLayout = new FillLayout();
		horizontalLayout.type = SWT.HORIZONTAL;		
		horizontalLayout.marginWidth = 0;
		horizontalLayout.marginHeight = UIScaler.convertHeight(5);
		// The gap between the two buttons, scaled by letter height like the vertical margin.
		horizontalLayout.spacing = UIScaler.convertHeight(5);
		
		WINDOW.setLayout(verticalLayout);
		
		QIK_GROUP = new Group(WINDOW, SWT.SHADOW_OUT);
		QIK_GROUP.setText(Localization.getForKey("settings.qik"));
		QIK_GROUP.setLayout(verticalLayout);
		
			QIK_INFO_CONTAINER = new Table(QIK_GROUP, SWT.NONE);
			QIK_INFO_CONTAINER.setHeaderVisible(true);
			
				COLUMN_SERIAL = new TableColumn(QIK_INFO_CONTAINER, SWT.NONE);
				COLUMN_SERIAL.setText(Localization.getForKey("settings.qikserial"));
				
				COLUMN_DEVICE_COUNT = new TableColumn(QIK_INFO_CONTAINER, SWT.NONE);
				COLUMN_DEVICE_COUNT.setText(Localization.getForKey("settings.qikft"));
				
				QIK_INFO_LINE = new TableItem(QIK_INFO_CONTAINER, SWT.NONE);
				QIK_INFO_LINE.setText(0, QIKDevice.getSerialNumber());
				// Concatenating with an empty string turns the count into the text the cell needs.
				QIK_INFO_LINE.setText(1, "" + QIKDevice.getDeviceCount());
				
				COLUMN_SERIAL.setWidth(UIScaler.convertWidth(150));
				COLUMN_DEVICE_COUNT.setWidth(UIScaler.convertWidth(100));
				
			// Column widths are set before pack so the packed table size takes them into account.
			QIK_INFO_CONTAINER.pack();
			
			Composite qikButtons = new Composite(QIK_GROUP, SWT.NONE);
			qikButtons.setLayout(horizontalLayout);
			
				TEST_BUTTON = new Button(qikButtons, SWT.NONE);
				TEST_BUTTON.setText(Localization.getForKey("settings.testqik"));
				
				RESET_BUTTON = new Button(qikButtons, SWT.NONE);
				RESET_BUTTON.setText(Localization.getForKey("settings.resetqik"));
				
				// Both buttons start in the state matching the current connection, and onEvent
				// keeps them in step afterwards.
				TEST_BUTTON.setEnabled(QIKDevice.isConnected());
				RESET_BUTTON.setEnabled(QIKDevice.isConnected());
				
				TEST_BUTTON.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							QIKDevice.testDevice();
						} catch (IOException e1) {
							e1.printStackTrace();
							// Only a failure is reported; a successful test shows no message here.
							SuccessWindow.openSuccessGui(Localization.getForKey("settings.testqik.error"));
						}
					}
				});
				
				RESET_BUTTON.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try {
							QIKDevice.resetDevice();
							SuccessWindow.openSuccessGui(Localization.getForKey("settings.resetqik.success"));
						} catch (IOException e1) {
							e1.printStackTrace();
							SuccessWindow.openSuccessGui(Localization.getForKey("settings.resetqik.error"));
						}
					}
				});
				
		LANGUAGE_GROUP = new Group(WINDOW, SWT.SHADOW_OUT);
		LANGUAGE_GROUP.setText(Localization.getForKey("settings.language"));
		LANGUAGE_GROUP.setLayout(verticalLayout);		

			LANGUAGE_LABEL = new Label(LANGUAGE_GROUP, SWT.WRAP);
			LANGUAGE_LABEL.setText(Localization.getForKey("settings.changelanguage"));
			
			String[] languages = Localization.getLanguages();
			// DROP_DOWN without READ_ONLY leaves the combo editable.
			final Combo list = new Combo(LANGUAGE_GROUP, SWT.DROP_DOWN);
			list.setItems(languages);
			list.setVisibleItemCount(25);
			
			for(int i = 0; i < languages.length; i++) {
				// If no entry matches the selected language, the combo starts with nothing
				// selected.
				if(languages[i].equals(Localization.getSelectedLanguage())) {
					list.select(i);
				}
			}
			
			list.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int selection = list.getSelectionIndex();
					// The index maps straight back into languages because setItems received that
					// same array in the same order.
					String language = languages[selection];
					Localization.selectLanguage(language);
				}
			});
			
		// Assigned null so the final fields are definitely set; updateLocalization checks
		// BRIGHTNESS_GROUP for null before using any brightness field.
		BRIGHTNESS_GROUP = null;
		BRIGHTNESS_LABEL = null;
		BRIGHTNESS_LIST = null;
		
		setSize(294, 271);
	}

	@Override
	public void onEvent(SoftwareEvent event) {
		// The three connection events share one refresh, and any other event type is ignored.
		switch(event.TYPE) {
			case QIK_CONNECTED:
			case QIK_DISCONNECTED:
			case QIK_SERIAL_ERROR: {
				TEST_BUTTON.setEnabled(QIKDevice.isConnected());
				RESET_BUTTON.setEnabled(QIKDevice.isConnected());
				QIK_INFO_LINE.setText(0, QIKDevice.getSerialNumber());
				QIK_INFO_LINE.setText(1, "" + QIKDevice.getDeviceCount());
				break;
			}
			default:
				break;
		}
	}
	
	@Override
	public void updateLocalization() {
		WINDOW.setText(Localization.getForKey("settings.windowtitle"));
		QIK_GROUP.setText(Localization.getForKey("settings.qik"));
		COLUMN_SERIAL.setText(Localization.getForKey("settings.qikserial"));
		COLUMN_DEVICE_COUNT.setText(Localization.getForKey("settings.qikft"));
		TEST_BUTTON.setText(Localization.getForKey("settings.testqik"));
		RESET_BUTTON.setText(Localization.getForKey("settings.resetqik"));
		
		LANGUAGE_GROUP.setText(Localization.getForKey("settings.language"));
		LANGUAGE_LABEL.setText(Localization.getForKey("settings.changelanguage"));
	
		if(BRIGHTNESS_GROUP != null) {
			BRIGHTNESS_GROUP.setText(Localization.getForKey("settings.brightness"));
			BRIGHTNESS_LABEL.setText(Localization.getForKey("settings.changebrightness"));
			
			BRIGHTNESS_TEXTS[0] = Localization.getForKey("settings.brightness.minimal");
			
			BRIGHTNESS_LIST.setItems(BRIGHTNESS_TEXTS);
		}
	}
}
