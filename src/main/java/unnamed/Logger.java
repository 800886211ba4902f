package unnamed;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Debug and info lines are written only while debug logging
 * is on; errors are always written.
 */
public final class Logger {

    private static boolean debugEnabled = true;

    private Logger() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
