package com.xiaomi.mitv.soundbar.callback;

/**
 * Receives firmware update progress as one int code per step.
 */
public interface UpdateProgress {

	/** Firmware update progress: 0 to 100 while sending, 200 upgrading, 300 nothing to do, -1 failed. */
	void onProcess(int step);
}
