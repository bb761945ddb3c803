/*
 * Base for Bluetooth device-search listeners; subclasses must handle string-keyed errors.
 */
package com.xiaomi.mitv.soundbar.callback;

import android.bluetooth.BluetoothDevice;

public abstract class DeviceSearchCallback implements Callback {

	@Override
	public abstract void onException(String method, String msg);

	/**
	 * Empty by default, so a subclass overrides it only when it wants found devices.
	 */
	public void newDeviceFound(BluetoothDevice bd) {
	}

	@Override
	public void onException(int method_id, String msg) {
		this.onException(String.valueOf(method_id), msg);
	}

}
