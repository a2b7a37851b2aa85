/*
 * Stand-in for Cordova 3's CallbackContext (Cordova 3 is not served in the form this app calls): it
 * hands a plug-in's result back to the page as a call of cordova.nativeCallback(id, ok, message).
 */
package org.apache.cordova;

import org.json.JSONObject;

public class CallbackContext {

    private final String callbackId;

    private final CordovaWebView webView;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    public void success() {
        send(true, null);
    }

    public void success(String message) {
        send(true, message);
    }

    public void error(String message) {
        send(false, message);
    }

    private void send(boolean ok, String message) {
        webView.sendJavascript("cordova.nativeCallback(" + JSONObject.quote(callbackId) + "," + ok + ","
                + (message == null ? "null" : JSONObject.quote(message)) + ");");
    }
}
