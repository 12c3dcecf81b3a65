package net.tallanex.qik;

import java.io.File;

import net.tallanex.qik.gui.windows.ErrorWindow;
import net.tallanex.qik.gui.windows.LanguageWindow;
import net.tallanex.qik.gui.windows.LoginWindow;
import net.tallanex.qik.gui.windows.MainMenuWindow;
import net.tallanex.qik.gui.windows.QIKWindow;
import net.tallanex.qik.gui.windows.StartupSplash;
import net.tallanex.qik.onlinedatainterface.DataInterface;
import net.tallanex.qik.onlinedatainterface.InterfaceCapabilities;
import net.tallanex.qik.onlinedatainterface.Language;
import net.tallanex.qik.onlinedatainterface.eegexpertsimple.SimpleTallaNexInterface;
import net.tallanex.qik.onlinedatainterface.simple.BackwardsCompatibleDataInterface;
import net.tallanex.qik.onlinedatainterface.simple.LocalFileInterface;
import net.tallanex.qik.onlinedatainterface.simple.NoDataInterface;
import net.tallanex.qik.onlinedatainterface.simple.TesterDataInterface;
import net.tallanex.qik.onlinedatainterface.tallanex.TallaNexWebAgent;
import net.tallanex.qik.personalization.Configuration;
import net.tallanex.qik.personalization.Localization;

import org.eclipse.swt.widgets.Display;

public class QIKClient {
    public static final String QIK_SOFTWARE_VERSION = "5.2.2";
	/**
	 * Created when the class loads, so every window shares this one SWT display on the thread that
	 * first touched QIKClient.
	 */
	public static final Display GLOBAL_DISPLAY = new Display();
	public static DataInterface DATA_INTERFACE;
	private static boolean IsRunning;
	
	static {
		// A failing interface constructor leaves DATA_INTERFACE null, and getCapabilities then
		// returns null.
		DataInterface dataInterface = null;
		try {
			// The system property qik.datainterface names the interface by its simple class name.
			String interfaceName = System.getProperty("qik.datainterface", "SimpleTallaNexInterface");
			switch( interfaceName ){
			case "SimpleTallaNexInterface": dataInterface = new SimpleTallaNexInterface(); break;
			case "TallaNexWebAgent": dataInterface = new TallaNexWebAgent(); break;
			case "LocalFileInterface": dataInterface = new LocalFileInterface(System.getProperty("qik.localfile.password"), System.getProperty("qik.localfile.salt"), new File("clients.dat")); break;
			case "NoDataInterface": dataInterface = new NoDataInterface(); break;
			case "BackwardsCompatibleDataInterface": dataInterface = new BackwardsCompatibleDataInterface(); break;
			case "TesterDataInterface": dataInterface = new TesterDataInterface(); break;
			default: throw new IllegalArgumentException("Unknown data interface: " + interfaceName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		DATA_INTERFACE = dataInterface;
		IsRunning = false;
	}
	
	public static InterfaceCapabilities getCapabilities(){
		if( DATA_INTERFACE == null )
			return null;
		return DATA_INTERFACE.getCapabilities();
	}
	
	public static boolean isRunning(){
		return IsRunning;
	}
	
	public static void main(String[] args) throws Exception {
		System.out.println("Java Version: " + System.getProperty("java.version"));
		System.out.println("Operating System: " + System.getProperty("os.name").replaceAll(" ", ""));
		
		// Set before the dual-run check, because the bring-to-front thread loops only while this
		// is true.
		IsRunning = true;
		// Configuration must be loaded before the dual-run check reads its port from it.
		Configuration.loadConfigurations();
		
		// As early as possible, check to see if another instance of the program is running.
		// If it is, quit.
		if( DualRunPrevention.preventDualRun() ){
			// Another instance already held the port and has been signalled, so this one stops
			// without opening any window.
			return;
		}
		
		// Splash screen.
		StartupSplash splash = new StartupSplash(GLOBAL_DISPLAY);
		splash.open();
		splash.updateText("Loading...");
		
		// Set the callback that will save the language, and update all localized strings on the screen.
		Localization.setSelectCallback(new Runnable(){
			public void run(){
				Configuration.setLanguage(Localization.getSelectedLanguage());
				QIKWindow.updateAllLocalization();
			}
		});
		
		checkLanguage(); // Check to see if a language has been selected. If not, display selection window.
		
		// Without a data interface the program cannot go on; the error is shown and it ends.
		if( getCapabilities() == null ){
			displayError( Localization.getForKey("error.unexpected") );
			cleanExit();
		}
		
		if( getCapabilities().HAS_ACCOUNTS ){
			splash.updateText( Localization.getForKey("splash.authenticating") );
			checkLogin(); // Check to see if user is logged in. If not, display log-in window.
		}
		
		splash.updateText( Localization.getForKey("splash.configuring") );
		try {
			DATA_INTERFACE.selectLanguage(Language.EN);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		splash.updateText( Localization.getForKey("splash.getdata.clients") );
		try {
			DATA_INTERFACE.getClientList( true );
		} catch (Exception e) {
			System.err.println("Failed to get client list");
			e.printStackTrace();
			QIKWindow error = new ErrorWindow(GLOBAL_DISPLAY, Localization.getForKey("tallanex.error.clientlist") );
			error.open();
			// Blocks on the error window, then continues with the splash teardown even though the
			// client list failed.
			runWindow(error);
		}
		
		splash.dispose();
		
		QIKDevice.setConnectHandler(new Runnable(){
			public void run(){
				// When QIK connects, compare it to the user's desired status LED brightness. If they don't match,
				// send the user's desired status LED brightness. This gives priority to what's in the config
				// file in case there was a disconnect.
				try {
					int statusLEDBrightness = QIKDevice.getStatusLEDBrightness();
					int desiredBrightness = Configuration.getStatusBrightness();
					// A negative reading is treated as no valid brightness, so nothing is sent in
					// that case.
					if( statusLEDBrightness != desiredBrightness && statusLEDBrightness >= 0 ){
                        QIKDevice.setStatusLEDBrightness( desiredBrightness );
					}
				} catch (Exception e) {
                    e.printStackTrace();
				}
				QIKWindow.fireEvent(new SoftwareEvent(SoftwareEvent.EventType.QIK_CONNECTED));
			}
		});
		QIKDevice.setDisconnectHandler(new Runnable(){
			public void run(){
				QIKWindow.fireEvent(new SoftwareEvent(SoftwareEvent.EventType.QIK_DISCONNECTED));
			}
		});
		
		// Main loop.
		QIKWindow window;
		// Each pass shows the main menu. If the menu closes while still running, it forces a fresh
		// login and then shows the menu again, until exit() clears IsRunning.
		while( IsRunning ){
			window = new MainMenuWindow(GLOBAL_DISPLAY);
			window.open(); // Make the window visible.
			runWindow(window); // Run the window event loop.
			
			// After main menu is closed, clear session key if still running, go to login, and repeat main menu.
			if( IsRunning ){
				Configuration.setSessionCookie(null); // Erase any existing session cookie.
				window = new LoginWindow(GLOBAL_DISPLAY);
				window.open();
				runWindow(window);
			}
		}
		
		cleanExit();
	}
	
	/**
	 * Either restores the saved language or requires one to be chosen. Choosing none, or closing
	 * the program, ends the process.
	 */
	private static void checkLanguage(){
		if( Configuration.getLanguage() == null ){
			QIKWindow windowLang = new LanguageWindow(GLOBAL_DISPLAY);
			windowLang.open();
			runWindow(windowLang);
			if( Localization.getSelectedLanguage() == null ){
				displayError("You must select a language!");
				// cleanExit calls System.exit, so the returns after it are never reached in
				// practice.
				cleanExit();
				return;
			} else if( IsRunning == false ){
				cleanExit();
				return;
			}
		} else {
			Localization.selectLanguage(Configuration.getLanguage());
		}
	}
	
	/**
	 * Up to 3 attempts to resume the stored session. Only an exception triggers a retry, and a
	 * plain "not signed in" answer stops the loop at once.
	 */
	private static void checkLogin(){
		if( !getCapabilities().HAS_ACCOUNTS )
			return;
		
		boolean signedIn = false;
		boolean success = false;
		for( int i = 0; i < 3; i++ ){ // Try connecting up to 3 times before erroring out.
			try {
				signedIn = DATA_INTERFACE.resumeSession( Configuration.getSessionCookie() );
				success = true;
				break;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if( !success ){
			displayError( Localization.getForKey("error.unreachable") );
			cleanExit();
			return;
		}
		
		if( !signedIn ){
			QIKWindow windowLogin = new LoginWindow(GLOBAL_DISPLAY);
			windowLogin.open();
			runWindow(windowLogin);
			if( IsRunning == false ){
				cleanExit();
				return;
			}
		}
		// Check whether we managed to log in or not.
		if( !DATA_INTERFACE.isAuthenticated() ){ // If isAuthenticated is false, the user failed to log in (or cancelled), so don't start.
			cleanExit();
			return;
		}
		// The session cookie is saved only once authentication is confirmed.
		Configuration.setSessionCookie( DATA_INTERFACE.getSessionCookie() );
	}
	
	// Modal error message.
	public static void displayError(String errorString){
		QIKWindow error = new ErrorWindow(GLOBAL_DISPLAY, errorString);
		error.open();
		runWindow(error);
	}
	
	// Looping "forever" until a window is closed.
	public static void runWindow(QIKWindow window){
		while( IsRunning && !window.isDisposed() ){
			if( !GLOBAL_DISPLAY.readAndDispatch() )
				GLOBAL_DISPLAY.sleep();
		}
	}
	
	/**
	 * Closes the dual-run socket before exiting so a new instance can bind the port, and saves
	 * configuration last before System.exit(0).
	 */
	private static void cleanExit(){
		System.out.println("Exiting program");
		DualRunPrevention.close();
		GLOBAL_DISPLAY.dispose();
		Configuration.saveConfigurations();
		System.exit(0);
	}
	
	/**
	 * Only sets a flag. The running event loops notice it on their next iteration and unwind.
	 */
	public static void exit(){
		System.out.println("Request to exit received");
		IsRunning = false;
	}
}
