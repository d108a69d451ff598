package com.dalvefen.sg.shared.utilities;

import java.util.logging.Level;

/**
 * Log front end of the shared code. It writes through java.util.logging, which Android hands on to
 * logcat and which also works on a plain JVM, where android.util.Log has no native part.
 */
public final class Logger {

	private Logger() {
	}

	public static void d(String tag, String msg) {
		log(Level.FINE, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		log(Level.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		log(Level.WARNING, tag, msg, null);
	}

	public static void e(String tag, String msg) {
		log(Level.SEVERE, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(Level.SEVERE, tag, msg, tr);
	}

	private static void log(Level level, String tag, String msg, Throwable tr) {
		java.util.logging.Logger.getLogger(String.valueOf(tag)).log(level, msg, tr);
	}
}
