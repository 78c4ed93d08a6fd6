package reflectutil;

import android.util.Log;

/**
 * Log util class.
 */
public class Logger {
    static {
        if (SystemProperties.isDebugOn()) {
            if (!SystemProperties.isDebugUserType()) {
            }
        }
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
}
