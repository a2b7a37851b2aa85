/*
 * Stand-in for Cordova 3's CordovaArgs (Cordova 3 is not served in the form this app calls): the
 * JSON arguments of a plug-in call.
 */
package org.apache.cordova;

import org.json.JSONArray;

public class CordovaArgs {

    private final JSONArray args;

    public CordovaArgs(JSONArray args) {
        this.args = args;
    }
}
