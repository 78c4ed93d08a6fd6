/*
 * Writes to the Android log in two ways. error and info with two strings add the "MelveLio_" tag
 * prefix and call Log directly. Every other method goes through write, which drops messages below
 * the current level and maps the level to a log priority. Varargs methods first merge their values
 * into one message with join.
 */
package reflectutil;

import android.util.Log;

import java.util.Arrays;

/**
 * Log util class.
 */
public class Logger {
    /**
     * The lowest level that is written; set by the app's configuration at start-up.
     */
    public enum Level { VERBOSE, DEBUG, INFO, WARN, ERROR }

    /**
     * With the default VERBOSE, nothing that reaches write is filtered until setLevel is called.
     */
    private static Level level = Level.VERBOSE;

    static {
        // Both property reads log through info and error, which never read level, so they can run
        // while this initializer is still in progress.
        if (SystemProperties.isDebugOn()) {
            if (!SystemProperties.isDebugUserType()) {
            }
        }
    }

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    /**
     * A wrapper of Log.e(...) with tag.
     */
    public static int error(String tag, String msg) {
        // Every tag gets the "MelveLio_" prefix, so callers pass only a short component
        // name.
        return Log.e("MelveLio_" + tag, msg);
    }

    /**
     * A wrapper of Log.i(...) with tag.
     */
    public static int info(String tag, String msg) {
        return Log.i("MelveLio_" + tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(Level.ERROR, tag, msg, t);
    }

    public static void e(String tag, Object... values) {
        write(Level.ERROR, tag, join(values), null);
    }

    public static void warn(String tag, Object... values) {
        write(Level.WARN, tag, join(values), null);
    }

    public static void i(String tag, Object... values) {
        write(Level.INFO, tag, join(values), null);
    }

    public static void d(String tag, Object... values) {
        write(Level.DEBUG, tag, join(values), null);
    }

    public static void debug(String tag, Object... values) {
        d(tag, values);
    }

    public static void log(String tag, Object... values) {
        d(tag, values);
    }

    public static void logValues(String tag, Object... values) {
        d(tag, values);
    }

    public static void logArgs(String tag, Object... values) {
        d(tag, values);
    }

    public static void print(String msg) {
        d("Logger", msg);
    }

    public static void log(String tag, String msg, Throwable t) {
        write(Level.ERROR, tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        write(Level.ERROR, tag, msg, t);
    }

    public static void logError(String tag, Throwable t) {
        write(Level.ERROR, tag, String.valueOf(t), t);
    }

    private static String join(Object[] values) {
        if (values == null) {
            return "null";
        }
        if (values.length == 1) {
            return String.valueOf(values[0]);
        }
        StringBuilder sb = new StringBuilder();
        // Example: values ("a", 3, {1, 2}) give "a 3 [1, 2]". An empty-string first value adds no
        // space before the next one, since the separator is only added once the builder is
        // non-empty.
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
        }
        return sb.toString();
    }

    private static void write(Level messageLevel, String tag, String msg, Throwable t) {
        // Compares enum order: with level WARN, an INFO message (ordinal 2, below 3) is dropped
        // while ERROR passes.
        if (messageLevel.ordinal() < level.ordinal()) {
            return;
        }
        // VERBOSE and DEBUG both end up as Log.DEBUG; a throwable's stack trace is appended on a
        // new line.
        int priority = messageLevel == Level.ERROR ? Log.ERROR : messageLevel == Level.WARN ? Log.WARN
                : messageLevel == Level.INFO ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
    }
}
