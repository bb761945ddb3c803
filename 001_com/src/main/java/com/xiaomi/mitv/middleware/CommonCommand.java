package com.xiaomi.mitv.middleware;

/**
 * Common indirect command, taking a command name and its values.
 */
public interface CommonCommand {
    /**
     * vals is varargs, so calling with only cmd passes an empty array, not null.
     */
    boolean setCommonCommand(String cmd, String... vals);
}
