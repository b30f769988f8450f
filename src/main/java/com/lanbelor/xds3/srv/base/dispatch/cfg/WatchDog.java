package com.lanbelor.xds3.srv.base.dispatch.cfg;

import java.io.File;

/**
 * Watches one file and calls doOnChange whenever its modification time or size changes (checked
 * every watchDogInterval milliseconds, system property, default 2000).
 */
public class WatchDog extends Thread {
	private final File file;
	private final long interval = Long.getLong("watchDogInterval", 2000L).longValue();

	public WatchDog(String fileName) {
		super("WatchDog " + fileName);
		file = new File(fileName);
		setDaemon(true);
	}

	public void run() {
		long modified = file.lastModified(), size = file.length();
		while (true) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			if (file.lastModified() != modified || file.length() != size) {
				modified = file.lastModified();
				size = file.length();
				doOnChange();
			}
		}
	}

	protected void doOnChange() {
	}
}
