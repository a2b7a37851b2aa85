/*
 * Answers "getDeviceToken" with the notification token looked up from the main activity, and
 * reports an error when that token is empty; any other action is rejected with an error callback.
 */
package com.syvilor.mobile.client.plugins;

import com.syvilor.mobile.client.FieldServiceMobileActivity;
import com.syvilor.mobile.client.util.Util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

/**
 * PhoneGap plug-in providing access to the notification token of the local device.
 */
public class LocalDevice extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Becomes true only when a non-empty token was sent back, matching the success callback.
        boolean pass = false;
        if ("getDeviceToken".equals(action)) {
            String activeRegistractionToken = FieldServiceMobileActivity.lookupNotificationToken();
            if (!Util.isEmpty(activeRegistractionToken)) {
                callbackContext.success(activeRegistractionToken);
                pass = true;
            } else {
                callbackContext.error("Unable to obtain device token.");
            }
        } else {
            callbackContext.error("Invalid action specified");
            pass = false;
        }
        return pass;
    }
}
