/*
 * Error-reporting contract with string and integer method-id overloads, plus two method-name
 * constants.
 */
package com.xiaomi.mitv.soundbar.callback;

public interface Callback {

	String METHOD_CONNECT = "connect";

	String METHOD_DISCONNECT = "disconnect";

	void onException(String method_id, String msg);
	
	void onException(int method_id, String msg);

}
