package app.log;

import android.util.Log;

/**
 * All four levels start disabled and nothing in this class enables them, so these calls log
 * nothing.
 */
public class AppLog {
    private static boolean infoEnabled = false;
    private static boolean debugEnabled = false;
    private static boolean warnEnabled = false;
    private static boolean errorEnabled = false;
    private static String tag = "3dLib";

    public static void info(String message) {
        if (infoEnabled) {
            Log.i(tag, message);
        }
    }

    public static void debug(String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void warn(String message) {
        if (warnEnabled) {
            Log.w(tag, message);
        }
    }

    public static void error(String message) {
        if (errorEnabled) {
            Log.e(tag, message);
        }
    }
}
