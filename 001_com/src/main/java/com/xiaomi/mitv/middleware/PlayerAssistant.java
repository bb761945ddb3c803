package com.xiaomi.mitv.middleware;

import android.media.MediaPlayer;

/**
 * This can be used by local player to leverage native player related
 * capablility.
 */
public interface PlayerAssistant extends CommonCommand{
    /**
     * Share an instance of the local player that want to be assisted
     */
    void setLocalPlayer(final MediaPlayer localPlayer);

    /**
     * Counterpart of setLocalPlayer. Pass the same MediaPlayer instance that was shared.
     */
    void removeLocalPlayer(final MediaPlayer localPlayer);
}
