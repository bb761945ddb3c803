/*
 * Receives log lines, split by whether the client also sees them.
 */
package com.xiaomi.mitv.soundbar.callback;

public interface LogCallback {

	/** A log line that is also shown to the client. */
	void log(String message);

	/** A log line for the log only. */
	void logClient(String msg);
}
