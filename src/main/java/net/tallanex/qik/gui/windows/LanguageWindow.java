/*
 * Lets the user pick a language. Picking an item in the combo applies it at once and re-translates
 * this window's own texts, while OK applies whatever text the combo holds, clears the
 * exit-on-close flag and disposes the window. The flag is set at the end of the constructor, so it
 * stays on for every way of closing except OK.
 */
package net.tallanex.qik.gui.windows;

import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class LanguageWindow extends QIKWindow {
	private final Label LABEL_TITLE;
	private final Button BTN_OKAY;
	
	public LanguageWindow(Display display) {
		super(display, Localization.getForKey("languageselect.windowtitle"));
		
		FillLayout layout = new FillLayout();
		// These margins are raw pixels of 10 and are not passed through UIScaler.
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.type = SWT.VERTICAL;		
		WINDOW.setLayout(layout);
		
		setSize(294, 121);
		
		LABEL_TITLE = new Label(WINDOW, SWT.NONE);
		LABEL_TITLE.setText(Localization.getForKey("languageselect.title"));
		
		final String[] languages = Localization.getLanguages();
		final Combo list = new Combo(WINDOW, SWT.DROP_DOWN);
		list.setItems(languages);
		list.setVisibleItemCount(25);
		
		// Preselects the current language; OK takes the combo's text, so a typed name or no
		// selection needs no index.
		for(int i = 0; i < languages.length; i++) {
			if(languages[i].equals(Localization.getSelectedLanguage())) {
				list.select(i);
			}
		}
		
		BTN_OKAY = new Button(WINDOW, SWT.NONE);
		BTN_OKAY.setText(Localization.getForKey("generic.ok"));		
		
		list.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int selection = list.getSelectionIndex();
				String language = languages[selection];
				Localization.selectLanguage(language);
				
				// Needed so the title, label and button switch language at once, before OK is
				// pressed.
				updateLocalization();
			}
		});
		
		BTN_OKAY.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String language = list.getText();
				Localization.selectLanguage(language);
				// Cleared before dispose so closing through OK runs with the flag off.
				setExitOnClose(false);
				dispose();
			}
		});	
		
		setExitOnClose(true);
	}

	@Override
	public void updateLocalization() {
		WINDOW.setText(Localization.getForKey("languageselect.windowtitle"));
		LABEL_TITLE.setText(Localization.getForKey("languageselect.title"));
		BTN_OKAY.setText(Localization.getForKey("generic.ok"));
	}
}
