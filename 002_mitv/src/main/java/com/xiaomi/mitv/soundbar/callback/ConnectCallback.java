/*
 * Base for GAIA connection listeners: subclasses supply connected and disConnected. Failures are
 * only logged unless a subclass overrides them, and the int onException is routed into the string
 * one.
 */
package com.xiaomi.mitv.soundbar.callback;

import com.xiaomi.mitv.utils.Log;

/**
 * Events of the GAIA link. A failed connect is told as connectException, then disConnected, then
 * onException(METHOD_CONNECT, message).
 */
public abstract class ConnectCallback implements Callback {

	public abstract void connected();

	public abstract void disConnected();

	/** Only logs, so an override may call it and still decide alone what a failure does. */
	public void connectException(Exception ne) {
		Log.logE("ConnectCallback", "connect failed: " + ne);
	}

	@Override
	public void onException(String method_id, String msg) {
		Log.logE("ConnectCallback", method_id + ": " + msg);
	}

	@Override
	public void onException(int method_id, String msg) {
		// A numeric id such as 5 arrives as "5", so overriding the string form alone covers both.
		this.onException(String.valueOf(method_id), msg);
	}
}
