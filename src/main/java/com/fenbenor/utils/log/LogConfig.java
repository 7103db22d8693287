/*
 * Abstract settings that Log reads on every call: the packages and classes to mute and the level
 * bitmask.
 */
package com.fenbenor.utils.log;

import java.util.HashSet;

/**
 * Settings of {@link Log}. A null set mutes nothing. The level is a bitmask: verbose 1, debug 2,
 * info 4, warn 8, error 16; 31 logs all.
 */
public abstract class LogConfig {

    /** Packages whose classes (sub-packages included) do not log. */
    public abstract HashSet<String> getPackagesToMute();

    /**
     * Each class is matched by full name against the caller's outer class.
     */
    public abstract HashSet<Class<?>> getClassesToMute();

    public abstract byte getLogLevel();
}
