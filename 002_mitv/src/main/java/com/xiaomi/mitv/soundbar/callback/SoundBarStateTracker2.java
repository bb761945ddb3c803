/*
 * State listener whose discovery event carries an int state and which also receives GAIA commands
 * by id.
 */
package com.xiaomi.mitv.soundbar.callback;

import com.csr.gaia.android.library.gaia.GaiaCommand;

public interface SoundBarStateTracker2 {
	void deviceFound(boolean fromCache, int state);

	void connected();

	void disConnected();

	void onCommand(int commandId, GaiaCommand cmd);
}
