package com.syvilor.mobile.client.plugins;

import android.util.Log;

import com.syvilor.mobile.client.util.Util;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin whose "display" action shows the "msg" text from the first argument object as a
 * long native toast on the WebView's context. An empty message, a non-object argument or any other
 * action produces an error callback and a false result.
 */
public class Toast extends CordovaPlugin {
    private static final String LOG_TAG = Toast.class.getName();

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        Log.d(LOG_TAG, "Entering Toast plugin with action[" + action + "]");
        boolean pass = false;
        if ("display".equals(action)) {
            Log.d(LOG_TAG, "Received a toast display request from client");
            JSONObject jsonObj = args.optJSONObject(0);
            if (jsonObj != null) {
                // getString throws JSONException when "msg" is missing; it is not caught here and
                // propagates out of execute.
                String message = jsonObj.getString("msg");
                if (Util.isEmpty(message)) {
                    callbackContext.error("No message specified");
                } else {
                    android.widget.Toast.makeText(webView.getContext(), message,
                            android.widget.Toast.LENGTH_LONG).show();
                    callbackContext.success();
                    pass = true;
                }
            } else {
                callbackContext.error("Invalid JSON received");
            }
        } else {
            callbackContext.error("Invalid action specified");
        }
        // True only when a toast was shown and success was sent.
        return pass;
    }
}
