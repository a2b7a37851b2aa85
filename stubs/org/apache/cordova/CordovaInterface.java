/*
 * Stand-in for Cordova 3's CordovaInterface (Cordova 3 is not served in the form this app calls):
 * what a plug-in reaches of the activity that hosts it.
 */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    Activity getActivity();
}
