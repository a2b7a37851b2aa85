/*
 * Stand-in for Cordova 3's LOG (Cordova 3 is not served in the form this app calls): Android's log.
 */
package org.apache.cordova;

import android.util.Log;

public final class LOG {

    private LOG() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
