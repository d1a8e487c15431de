package quasavo.com.pianolessons.util;

import android.util.Log;

public class Logger {
    static final String TAG = "PianoLessons";

    static final int CALLER_CLASS_INDEX = 4;

    private Logger() {
    }

    /**
     * Index 4 counts frames from the top of getStackTrace, including belief and the public log
     * method. Calling belief from elsewhere, or adding a wrapper, names the wrong frame.
     */
    private static String belief() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[CALLER_CLASS_INDEX].getClassName() + "/" + ste[CALLER_CLASS_INDEX].getMethodName() + "(" + ste[CALLER_CLASS_INDEX].getLineNumber() + ")";
    }

    public static void e(String message) {
        Log.e(TAG, belief() + ":" + message);
    }

    public static void w(String message) {
        Log.w(TAG, belief() + ":" + message);
    }

    public static void d(String message) {
        Log.d(TAG, belief() + ":" + message);
    }

    public static void i(String message) {
        Log.i(TAG, belief() + ":" + message);
    }

    public static void v(String message) {
        Log.v(TAG, belief() + ":" + message);
    }
}
