package quasavo.com.pianolessons.util;

import android.util.Log;

public class Logger {
    static final String TAG = "PianoLessons";

    static final int CALLER_CLASS_INDEX = 4;

    private Logger() {
    }

    /**
     * Index 4 counts frames from the top of getStackTrace, including callerInfo and the public log
     * method. Calling callerInfo from elsewhere, or adding a wrapper, names the wrong frame.
     */
    private static String callerInfo() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        return ste[CALLER_CLASS_INDEX].getClassName() + "/" + ste[CALLER_CLASS_INDEX].getMethodName() + "(" + ste[CALLER_CLASS_INDEX].getLineNumber() + ")";
    }

    public static void e(String message) {
        Log.e(TAG, callerInfo() + ":" + message);
    }

    public static void w(String message) {
        Log.w(TAG, callerInfo() + ":" + message);
    }

    public static void d(String message) {
        Log.d(TAG, callerInfo() + ":" + message);
    }

    public static void i(String message) {
        Log.i(TAG, callerInfo() + ":" + message);
    }

    public static void v(String message) {
        Log.v(TAG, callerInfo() + ":" + message);
    }
}
