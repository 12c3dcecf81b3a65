/*
 * Runs tasks off the UI thread and queues their callbacks on the global display.
 * runAsyncWithTimeout pairs the task thread with a watchdog that stops the task and queues
 * onTimeout unless the task interrupts it first.
 */
package net.tallanex.qik.gui.windows;

import net.tallanex.qik.QIKClient;

public class AsyncUtil {
	public static void asyncCall(Runnable r) {
		QIKClient.GLOBAL_DISPLAY.asyncExec(r);
	}
	
	public static void runAsync(final Runnable runnable, final Runnable onComplete) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Queued even when the task threw, since exceptions are only printed above.
				asyncCall(onComplete);
			}
		});
		t.start();
	}
	
	@SuppressWarnings("deprecation")
	public static void runAsyncWithTimeout(final Runnable runnable, final Runnable onComplete, final Runnable onTimeout, final long timeout, final String name) {
		// Arrays let each anonymous runnable reach the other thread and the shared start flag,
		// since captured locals must stay final.
		final Thread[] threads = new Thread[2];
		final boolean[] started = new boolean[1];
		threads[0] = new Thread(new Runnable() {
			@Override
			public void run() {
				started[0] = true;
				long tStart = System.currentTimeMillis();
				try {
					Thread.sleep(timeout);
					threads[1].stop();
					if(onTimeout != null) {
						asyncCall(onTimeout);
					}
					long tElapsed = System.currentTimeMillis() - tStart;
					System.err.println("Task " + name + " timed out after " + tElapsed + " ms");
				} catch (InterruptedException e) {
					// Interrupted by the task thread once it has finished
					long tElapsed = System.currentTimeMillis() - tStart;
					System.out.println("Task " + name + " completed in " + tElapsed + " ms");
				}
			}
		}, name + "-Watchdog");
		
		threads[1] = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch(Exception e) {
					e.printStackTrace();
				}
				threads[0].interrupt();
				if(onComplete != null) {
					asyncCall(onComplete);
				}
			}
		}, name + "-Task");
		
		threads[0].start();
		
		// Starting the task only after the watchdog sets its flag means the task's interrupt
		// reaches a live thread. That interrupt either breaks its sleep or makes the sleep throw
		// at once; for example, a 1200 ms task under a 5000 ms timeout logs "completed".
		while(started[0] == false) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {}
		}
		
		threads[1].start();
	}
}
