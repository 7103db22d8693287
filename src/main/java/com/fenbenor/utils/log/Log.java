/*
 * Routes the v, d and e calls through one filter that checks the configured level bitmask and
 * finds the calling class from the stack. It then drops the call if that class or its package is
 * muted, and otherwise prints to logcat under the class's simple name. The only state is the
 * static config set by init, and until init runs every call returns at once. A given Throwable's
 * trace is appended after the message.
 */
package com.fenbenor.utils.log;

import android.content.Context;

import java.util.HashSet;

/**
 * Logcat output tagged with the calling class. Silent until {@link #init} is called; null
 * messages are allowed.
 */
public class Log {

    /**
     * Bits tested against LogConfig.getLogLevel: with a level of 18 (16 + 2), debug and error
     * print but verbose does not.
     */
    private static final int VERBOSE = 1;
    private static final int DEBUG = 2;
    private static final int ERROR = 16;

    private static LogConfig sConfig;

    public static void init(Context context, LogConfig config) {
        sConfig = config;
    }

    public static void v(String msg) {
        log(VERBOSE, android.util.Log.VERBOSE, msg, null);
    }

    public static void v(String msg, Throwable tr) {
        log(VERBOSE, android.util.Log.VERBOSE, msg, tr);
    }

    public static void d(String msg) {
        log(DEBUG, android.util.Log.DEBUG, msg, null);
    }

    public static void e(String msg) {
        log(ERROR, android.util.Log.ERROR, msg, null);
    }

    public static void e(String msg, Throwable tr) {
        log(ERROR, android.util.Log.ERROR, msg, tr);
    }

    public static void e(Throwable tr) {
        log(ERROR, android.util.Log.ERROR, null, tr);
    }

    private static void log(int level, int priority, String msg, Throwable tr) {
        // Read once into a local, so all the checks below use the same config even if init runs
        // meanwhile.
        LogConfig config = sConfig;
        if (config == null || (config.getLogLevel() & level) == 0) {
            return;
        }

        // The first frame outside this class is the caller.
        String className = "";
        // A new Throwable's trace starts inside this method, so the loop skips Log's own frames;
        // if every frame were Log's, the name would stay empty.
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (!element.getClassName().equals(Log.class.getName())) {
                className = element.getClassName();
                break;
            }
        }
        // Nested and anonymous classes log under their outer class: a.b.Outer$1 becomes a.b.Outer,
        // so muting Outer covers them too.
        int inner = className.indexOf('$');
        if (inner >= 0) {
            className = className.substring(0, inner);
        }

        HashSet<String> packages = config.getPackagesToMute();
        if (packages != null) {
            for (String packageName : packages) {
                // The trailing dot keeps package a.b from muting a.bc.X, while a.b.c.X is still
                // muted.
                if (className.startsWith(packageName + ".")) {
                    return;
                }
            }
        }
        HashSet<Class<?>> classes = config.getClassesToMute();
        if (classes != null) {
            for (Class<?> muted : classes) {
                // Compared by full name against the outer class, so muting a nested class never
                // matches anything.
                if (muted.getName().equals(className)) {
                    return;
                }
            }
        }

        // The simple name becomes the tag: a.b.Outer gives Outer, and a name with no dot stays
        // whole because lastIndexOf returns -1.
        String tag = className.substring(className.lastIndexOf('.') + 1);
        // Tags are cut to 23 characters, the length older Android versions accept for a log tag.
        if (tag.length() > 23) {
            tag = tag.substring(0, 23);
        }
        // String.valueOf turns a null message, as e(Throwable) passes, into the text "null".
        String text = String.valueOf(msg);
        if (tr != null) {
            text += '\n' + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, tag, text);
    }
}
