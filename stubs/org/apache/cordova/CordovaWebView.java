/*
 * Stand-in for Cordova 3's CordovaWebView (Cordova 3 is not served in the form this app calls): a
 * WebView that reports its pages to the activity, and a bridge through which the page's JavaScript
 * calls the plug-ins of config.xml.
 */
package org.apache.cordova;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaWebView extends WebView {

    private static final String TAG = "CordovaWebView";

    private final CordovaActivity activity;

    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public CordovaWebView(final CordovaActivity activity) {
        super(activity);
        this.activity = activity;
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "cordovaBridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                activity.onMessage("onPageFinished", url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                activity.onReceivedError(errorCode, description, failingUrl);
            }
        });
    }

    /**
     * The page's call of a plug-in: the plug-in that config.xml registers under the service name
     * is created on first use and given the action and the JSON arguments; its result comes back
     * to the page under the callback id.
     */
    @JavascriptInterface
    public void exec(String service, String action, String callbackId, String argumentsJson) {
        CallbackContext callbackContext = new CallbackContext(callbackId, this);
        try {
            CordovaPlugin plugin = plugins.get(service);
            if (plugin == null) {
                String className = Config.getPluginClass(service);
                if (className == null) {
                    callbackContext.error("No plug-in for service " + service);
                    return;
                }
                plugin = (CordovaPlugin) Class.forName(className).newInstance();
                plugin.cordova = activity;
                plugin.webView = this;
                plugins.put(service, plugin);
            }
            plugin.execute(action, new JSONArray(argumentsJson), callbackContext);
        } catch (JSONException e) {
            callbackContext.error("Invalid JSON arguments: " + e.getMessage());
        } catch (ReflectiveOperationException e) {
            LOG.e(TAG, "Can't create the plug-in of service " + service, e);
            callbackContext.error("Can't create the plug-in of service " + service);
        }
    }

    /** Runs the statement in the page, on the UI thread. */
    public void sendJavascript(final String statement) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(statement, null);
            }
        });
    }
}
