package it.calnenex.phototeller.plugins.browsegallery.com.example.android.common.logger;

/** Logging for the gallery screens, forwarded to android.util.Log. */
public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
