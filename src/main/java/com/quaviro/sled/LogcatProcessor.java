/*
 * A background daemon thread runs the logcat process and reads its output line by line, handing
 * each line to a subclass until the stream ends or stopCatter is called. start and stopCatter are
 * synchronized with the thread's own bookkeeping.
 */
package com.quaviro.sled;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs "logcat -v time" for this process on a background thread and hands every line to onNewline
 * until stopCatter is called.
 */
public abstract class LogcatProcessor {
	protected static final String CMD = "logcat -v time";
	/**
	 * Volatile because the reader thread checks it in its loop without holding the lock.
	 */
	protected volatile boolean running;
	protected Process process;
	protected Thread thread;

	public abstract void onNewline(String newline);

	public abstract void onError(String cmd, Throwable e);

	public synchronized void start() {
		// A second start while the reader is running does nothing.
		if (running)
			return;
		running = true;
		thread = new Thread("LogcatProcessor") {
			@Override
			public void run() {
				BufferedReader reader = null;
				Process p = null;
				try {
					p = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "--pid=" + android.os.Process.myPid()});
					// Only the current reader publishes its process. A thread left over from an
					// earlier start can therefore not overwrite the process of a newer one.
					synchronized (LogcatProcessor.this) {
						if (thread == this)
							process = p;
					}
					reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while (running && (line = reader.readLine()) != null)
						onNewline(line);
				} catch (Throwable e) {
					// Failures caused by stopCatter, which destroys the process and ends the
					// stream, are not reported.
					if (running)
						onError(CMD, e);
				} finally {
					synchronized (LogcatProcessor.this) {
						// The same ownership check stops an old thread from clearing the flag of a
						// restarted reader.
						if (thread == this)
							running = false;
					}
					if (reader != null)
						try {
							reader.close();
						} catch (Exception ignored) {
						}
					if (p != null)
						p.destroy();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Destroying the process unblocks the readLine call the thread is waiting on.
	 */
	public synchronized void stopCatter() {
		running = false;
		if (process != null)
			process.destroy();
		if (thread != null)
			thread.interrupt();
	}

	public boolean isRunning() {
		return running;
	}
}
