package common.utils.tools;

import android.util.Log;

/**
 * The reader SDK's log. Debug lines are written only while debug is on; errors always are.
 */
public class Logger {
    private static boolean debug = false;

    public static boolean isDebug() {
        return debug;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
