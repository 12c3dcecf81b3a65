package net.tallanex.qik.gui.windows;

import java.util.LinkedList;
import java.util.List;

import net.tallanex.qik.QIKClient;
import net.tallanex.qik.SoftwareEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 * All OS-native window's in this program are derived from this class.
 * This class manages the basic window functions, and also registers its window
 * with all other windows so that localization updates and system events can be
 * broadcast from a central location.
 */
public abstract class QIKWindow {

    /**
     * The display this window displays on.
     */
    private final Display DISPLAY;
    
    /**
     * The shell for the native window object.
     */
    protected final Shell WINDOW;
    
    /**
     * A list of all current QIKWindow objects, created through the constructor, and not closed.
     */
    private static final List<QIKWindow> ALL_WINDOWS = new LinkedList<QIKWindow>();
    
    /**
     * If true, this window requests shutdown of the program when closed.
     */
    private boolean DoExitOnClose = false;
    
    /**
     * Initializes the base QIKWindow GUI class with all desired options.
     * Also places a reference to the window in the static ALL_WINDOWS list.
     * @param display The display the window displays on.
     * @param title The title for the window.
     * @param flags The SWT style flags to create the window with.
     */
    public QIKWindow(Display display, String title, int flags)
    {
        DISPLAY = display;
        WINDOW = new Shell(display, flags);
        WINDOW.setText(title);
        
        // The path is relative to the working directory, so the program must be started from the
        // directory that holds graphics.
        Image logo = new Image(display, "./graphics/logo_small.png");
        WINDOW.setImage(logo);
        
        //Append the reference, and use a local variable so that the dispose listener can remove the reference.
        ALL_WINDOWS.add(this);
        QIKWindow qikWindowPointer = this;
        WINDOW.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The dispose listener is the only place a window leaves ALL_WINDOWS, so every
                // path that ends in a dispose also unregisters it.
                ALL_WINDOWS.remove(qikWindowPointer);
                logo.dispose();
                if(DoExitOnClose)
                {
                    QIKClient.exit();
                }
            }
        });
    }
    
    /**
     * Calls the full QIKWindow constructor with default settings.
     * @param display The display the window displays on.
     * @param title The title for the window.
     */
    public QIKWindow(Display display, String title)
    {
        this(display, title, SWT.TITLE | SWT.CLOSE);
    }
    
    /**
     * Returns true if the window has been disposed and should not be used.
     * @return true if the window has been disposed.
     */
    public boolean isDisposed()
    {
        return WINDOW.isDisposed();
    }
    
    /**
     * Updates the text of all GUI components based on the current localization.
     */
    public abstract void updateLocalization();
    
    /**
     * Informs the window about an event that occurred in the software.
     */
    public void onEvent(SoftwareEvent event)
    {
        //Default implementation requires that child classes do nothing with the event.
        //If they need to do something with the event, they are responsible for implementing it themselves.
    }
    
    /**
     * Runs the onEvent callback on all QIKWindow objects.
     * This method executes asynchronously on the main GUI thread.
     * @param event The event to fire.
     */
    public static void fireEvent(final SoftwareEvent event)
    {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                // Iterate over a copy, as disposeAll does, since a handler may open or dispose a
                // window.
                for(QIKWindow window : new LinkedList<QIKWindow>(ALL_WINDOWS))
                {   
                    // Each window is wrapped on its own so that one failing window does not stop
                    // the event reaching the rest.
                    try
                    {
                        window.onEvent(event);
                    }
                    catch(Exception e)
                    {
                        //This should never happen, but just in case it does, print to the console.
                        System.err.println("Unhandled exception in QIKWindow event handler:");
                        e.printStackTrace();
                    }
                }  
            }
        });
    }
    
    /**
     * Runs the localization update command on all QIKWindow objects.
     * This method executed asynchronously on the GUI thread.
     * If an error occurs updating one window, the error message will be displayed,
     * but the exception will be caught, and processing on others will continue.
     */
    public static void updateAllLocalization()
    {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                for(QIKWindow window : ALL_WINDOWS)
                {   
                    try
                    {
                        window.updateLocalization();
                    }
                    catch(Exception e)
                    {
                        //This should never happen, but just in case it does, print to the console.
                        System.err.println("Unhandled exception in QIKWindow localization updater:");
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Disposes of all QIKWindow objects.
     */
    public static void disposeAll()
    {
        QIKClient.GLOBAL_DISPLAY.asyncExec(new Runnable() {
            @Override
            public void run() {
                //Iterate over a copy, since disposing a window removes it from ALL_WINDOWS.
                for(QIKWindow window : new LinkedList<QIKWindow>(ALL_WINDOWS))
                {   
                    window.dispose();
                }
            }
        });
    }
    
    /**
     * Opens the window and makes it visible to the user.
     */
    public void open()
    {
        Monitor monitor = DISPLAY.getPrimaryMonitor();
        Rectangle monitorSize = monitor.getBounds();
        Rectangle windowBounds = WINDOW.getBounds();
        // The window is centred on the primary monitor's bounds; on a monitor narrower than the
        // window, x becomes negative.
        int x = (monitorSize.width - windowBounds.width) / 2;
        int y = (monitorSize.height - windowBounds.height) / 2;
        WINDOW.setLocation(x, y);
        WINDOW.open();
    }
    
    /**
     * Closes the window.
     */
    public void close()
    {
        WINDOW.close();
    }
    
    /**
     * Disposes of the window and its resources.
     */
    protected void dispose()
    {
        // close comes first so any shell-close listeners still run before the dispose.
        WINDOW.close();
        WINDOW.dispose();
    }
    
    public void setExitOnClose(boolean close)
    {
        DoExitOnClose=close;
    }
    
    public boolean getExitOnClose()
    {
        return DoExitOnClose;
    }
    
    /**
     * Sets the size of WINDOW based on the window's number of characters (not pixels)
     * so that the window self adjusts per the user's font size.
     */
    public void setSize(int x, int y)
    {
        // A GC on the display measures the default font; it is disposed straight away because it
        // holds a native resource.
        GC gc = new GC(QIKClient.GLOBAL_DISPLAY);
        Point size = gc.textExtent("A");
        gc.dispose();
        // The scale is relative to an 8 x 15 pixel "A"; with a 10 x 18 font, 294 x 171 becomes 367
        // x 205 pixels.
        float scalingX = size.x / 8.0f;
        float scalingY = size.y / 15.0f;
        
        final int xInternal = (int)(scalingX * x);
        final int yInternal = (int)(scalingY * y);
        
        WINDOW.addShellListener(new ShellListener() {
            @Override
            public void shellIconified(ShellEvent e) {}
            @Override
            public void shellDeiconified(ShellEvent e) {}
            @Override
            public void shellDeactivated(ShellEvent e) {}
            @Override
            public void shellClosed(ShellEvent e) {}
            // The client area is known only once the shell is shown, so the border and title-bar
            // offset is fixed up on activation until the client area matches, then the listener
            // removes itself.
            @Override
            public void shellActivated(ShellEvent e) {
                //The size of the shell includes the shell border
                //and title bar. Therefore, we must adjust the
                //size we send to setSize() per the size of the
                //client area.
                Rectangle clientArea = WINDOW.getClientArea();
                int diffX = xInternal - clientArea.width;
                int diffY = yInternal - clientArea.height;
                if(diffX == 0 && diffY == 0)
                {
                    //If the size matches the predicted offset,
                    //remove the listener, since it is no longer needed.
                    WINDOW.removeShellListener(this);
                }
                else
                {
                    // If the client area is short by 20 pixels, the shell is resized 20 larger to
                    // make up for it; the next activation checks again.
                    WINDOW.setSize(xInternal + diffX, yInternal + diffY);
                }
            }
            
        });
        // This first size counts the border and title bar, so the client area starts out smaller
        // than asked for until activation corrects it.
        WINDOW.setSize(xInternal, yInternal);
    }
}
