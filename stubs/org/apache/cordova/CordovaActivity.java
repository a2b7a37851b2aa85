/*
 * Stand-in for Cordova 3's CordovaActivity (Cordova 3 is not served in the form this app calls):
 * reads res/xml/config.xml, shows the CordovaWebView and loads the start page in it.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;

public class CordovaActivity extends Activity implements CordovaInterface {

    private static final String TAG = "CordovaActivity";

    protected CordovaWebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config.init(this);
    }

    /** Creates the web view and shows it. */
    public void init() {
        appView = new CordovaWebView(this);
        setContentView(appView);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    /** This stand-in shows no loading spinner, so there is none to stop. */
    public void spinnerStop() {
    }

    /** Called by the web view with the events of its pages, e.g. "onPageFinished" with the URL. */
    public Object onMessage(String id, Object data) {
        LOG.d(TAG, "onMessage(" + id + ", " + data + ")");
        return null;
    }

    /** Called by the web view when a page fails to load. */
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        LOG.e(TAG, "Error " + errorCode + " loading " + failingUrl + ": " + description, null);
    }

    public void sendJavascript(String statement) {
        appView.sendJavascript(statement);
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
