// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), the crash reporting service:
// its reports go to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /**
     * Only logs; real Crashlytics also records a non-fatal report.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
