package com.syvilor.mobile.client.plugins;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.syvilor.mobile.client.FieldServiceMobileActivity;
import com.syvilor.mobile.client.LoggingService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * PhoneGap plugin that provides mechanisms to show and hide the default soft keyboard.
 */
public class KeyboardUtil extends CordovaPlugin {
    private static final String LOG_TAG = KeyboardUtil.class.getSimpleName();
    public static final String ACTION_SHOW = "show";
    public static final String ACTION_HIDE = "hide";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext)
            throws JSONException {
        boolean result = false;
        if (ACTION_HIDE.equals(action)) {
            result = hideSoftwareKeyboad();
        } else if (ACTION_SHOW.equals(action)) {
            result = showSoftwareKeyboad();
        }
        if (!result) {
            callbackContext.error("Unable to " + action + " software keyboard");
        } else {
            callbackContext.success();
        }
        return result;
    }

    /** Hide the soft keyboard */
    private boolean hideSoftwareKeyboad() {
        Log.d(LOG_TAG, "Attempting to hide soft keyboard");
        log(LoggingService.Level.DEBUG, "Attempting to hide softkeyboard", null);
        InputMethodManager mgr =
                (InputMethodManager) webView.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        return true;
    }

    /** Show the soft keyboard */
    private boolean showSoftwareKeyboad() {
        Log.d(LOG_TAG, "Attempting to show soft keyboard");
        log(LoggingService.Level.DEBUG, "Attempting to show softkeyboard", null);
        InputMethodManager mgr =
                (InputMethodManager) webView.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
        // request the keyboard a second time, without flags
        mgr.showSoftInput(webView, 0);
        return true;
    }

    /**
     * Log through the application's logging service.
     * 
     * @param level The logging level.
     * @param message The logging message.
     * @param throwable The logging throwable, may be null.
     */
    private void log(LoggingService.Level level, String message, Throwable throwable) {
        LoggingService loggingService = FieldServiceMobileActivity.getLoggingService();
        if (loggingService != null) {
            loggingService.write(level, message, throwable);
        }
    }
}
