package app.util;

import android.util.Log;

/**
 * The app's one log. log and error both record a caught exception; debug records a message.
 */
public class AppLog {
    public static final String TAG = "AppLog";

    public static void log(Exception ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void error(Exception ex) {
        log(ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
