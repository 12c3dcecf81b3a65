package net.tallanex.qik;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.tallanex.qik.gui.windows.QIKWindow;
import net.tallanex.qik.personalization.Configuration;

/**
 * Single-instance guard built on a localhost TCP port: the first instance binds it and listens,
 * and any later instance connects to it once to ask for the window to be brought to the front.
 */
public class DualRunPrevention {
	private static ServerSocket server = null;
	
	public static boolean preventDualRun(){
		int port = Configuration.getDualRunPreventionPort();
		
		try {
			// Backlog 0 lets the platform choose its default. Binding only to localhost keeps the
			// port unreachable from other hosts.
			server = new ServerSocket(port,0,InetAddress.getByName("localhost"));
			
			// We CAN bind the socket, so we must be the only one running. Start the "bring to front" daemon.
			Thread bringToFrontThread = new Thread(new Runnable(){
				public void run(){
					while( QIKClient.isRunning() ){
						try {
							// Blocks until a second instance connects. close() makes this throw,
							// and the isRunning check below then suppresses the trace during
							// shutdown.
							Socket socket = server.accept();
							socket.close();
							// We accepted the connection and immediately closed it. Now it's time to bring the window
							// to the front.
							System.out.println("Received signal to focus window");
							QIKWindow.fireEvent(new SoftwareEvent(SoftwareEvent.EventType.BRING_TO_FRONT));
						} catch (IOException e) {
							if( QIKClient.isRunning() ){ // Check in case we couldn't get the connection because we're shutting down.
								e.printStackTrace();
							}
						}
					}
				}
			}, "Bring-To-Front-Daemon");
			bringToFrontThread.setDaemon(true); // Use setDaemon because otherwise the thread will keep us running even when the program window is closed,
                                          // because the "server.accept()" call is blocking.
			bringToFrontThread.start();
		} catch (IOException e) {
			// We can't bind the socket, so there must be another instance of QIK Client already running.
			// Connect to it to send the bring to front signal.
			try {
				// Any failure here, including the port being held by some other program, is only
				// printed, and the caller is still told to quit.
				Socket socket = new Socket(InetAddress.getByName("localhost"), port);
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return true;
		}
		
		// False means this process owns the port and should carry on starting up.
		return false;
	}
	
	/**
	 * Only valid after preventDualRun has bound the socket. Otherwise server is still null.
	 */
	public static void close(){
		try {
			server.close();
		} catch (IOException e) {
			// Ignore.
		}
	}
}
