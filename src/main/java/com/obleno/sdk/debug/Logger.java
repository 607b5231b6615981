/*
 * Filters messages by kind through a static enabled set, with both error kinds on by default. It
 * writes error kinds with Log.e and the rest with Log.d.
 */
package com.obleno.sdk.debug;

import android.util.Log;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * SDK log: one call per message, tagged, written to the Android log for the enabled kinds.
 */
public final class Logger {

	private static final Set<LoggingBehavior> enabled = EnumSet.of(LoggingBehavior.ERRORS, LoggingBehavior.DEVELOPER_ERRORS);

	private Logger() {
	}

	public static synchronized void setEnabled(LoggingBehavior behavior, boolean on) {
		if (on) enabled.add(behavior); else enabled.remove(behavior);
	}

	public static void log(LoggingBehavior behavior, String tag, String message, Object... args) {
		// EnumSet is not thread-safe, so this read shares the class lock with setEnabled;
		// formatting and writing happen after the lock is released.
		synchronized (Logger.class) {
			if (!enabled.contains(behavior)) return;
		}
		// E.g. log(kind, tag, "retry", 2, "x") writes "retry [2, x]"; with no args a null message
		// becomes "null".
		String text = (args == null || args.length == 0) ? String.valueOf(message) : message + " " + Arrays.toString(args);
		if (behavior == LoggingBehavior.ERRORS || behavior == LoggingBehavior.DEVELOPER_ERRORS) {
			Log.e(tag, text);
		} else {
			Log.d(tag, text);
		}
	}
}
