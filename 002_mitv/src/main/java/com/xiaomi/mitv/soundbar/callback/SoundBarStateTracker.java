/*
 * Listener for soundbar discovery and connection changes that can also supply a per-address
 * ISoundBarStateTracker.
 */
package com.xiaomi.mitv.soundbar.callback;

import com.xiaomi.mitv.soundbar.api.ISoundBarStateTracker;

public interface SoundBarStateTracker {

	void deviceFound(boolean fromCache);

	void connected();

	void disConnected();

	ISoundBarStateTracker getSoundBarStateTracker(String address);

}
