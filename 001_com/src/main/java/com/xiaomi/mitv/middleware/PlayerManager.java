/*
 * Declares a factory that creates TvPlayer objects, plus the generic command from CommonCommand.
 */
package com.xiaomi.mitv.middleware;

public interface PlayerManager extends CommonCommand{
    TvPlayer createTvPlayer();
}
