/*
 * Cordova plugin for map and geocoding requests from the web layer. "directionsMap" builds a
 * two-stop list from source and destination coordinates. "displayMap" parses a pipe-separated path
 * of "lat,lng" pairs into an ordered stop list, and both map actions pass that list as a JSON
 * string to startMapActivity, which launches an activity through a custom intent action.
 * "reverseGeocode" returns the country name for a coordinate using the platform Geocoder.
 */
package com.syvilor.mobile.client.plugins;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.syvilor.mobile.client.util.Util;

import java.io.IOException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PhoneGap plugin that handles device location services.
 */
public class Location extends CordovaPlugin {
    private static final String LOG_TAG = Location.class.getName();

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.cordova.CordovaPlugin#execute(java.lang.String, org.json.JSONArray,
     * org.apache.cordova.CallbackContext)
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        Log.d(LOG_TAG, "Entering Location services plugin with action[" + action + "]");
        // Set to false on error paths at this level; the error paths inside the try blocks return
        // false directly instead.
        boolean pass = true;
        if ("directionsMap".equals(action)) {
            Log.d(LOG_TAG, "Received a directions map request from client");
            // Only the object form is accepted; any other argument falls through to the "Invalid
            // JSON received" error.
            JSONObject jsonObj = args.optJSONObject(0);
            if (jsonObj != null) {
                Log.d(LOG_TAG, "Processing directionsMap request for client");
                JSONObject coordinates = new JSONObject();
                JSONArray stops = new JSONArray();
                try {
                    // optDouble yields NaN for a missing or non-numeric key, and JSONObject.put
                    // rejects NaN with a JSONException, which the catch turns into an error
                    // callback.
                    stops.put(new JSONObject().put("lat", jsonObj.optDouble("sourceLatitude"))
                            .put("lng", jsonObj.optDouble("sourceLongitude")));
                    stops.put(new JSONObject().put("lat", jsonObj.optDouble("destinationLatitude"))
                            .put("lng", jsonObj.optDouble("destinationLongitude")));
                    // Resulting shape: {"stops":[{"lat":..,"lng":..},{"lat":..,"lng":..}]}, with
                    // the source first.
                    coordinates.put("stops", stops);
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to produce JSON Intent extras");
                    Log.d(LOG_TAG, e.getMessage(), e);
                    callbackContext.error("Failed to produce JSON Intent extras ["
                            + e.getMessage() + "]");
                    return false;
                }
                // Fire off the Map Activity with the Intent filter and stops data.
                startMapActivity(coordinates);
                callbackContext.success();
            } else {
                callbackContext.error("Invalid JSON received");
                pass = false;
            }
        } else if ("displayMap".equals(action)) {
            Log.d(LOG_TAG, "Received a display map request from client");
            JSONObject jsonObj = args.optJSONObject(0);
            if (jsonObj != null) {
                Log.d(LOG_TAG, "Processing displayMap request for client");
                // optString returns an empty string when "path" is absent, so a missing path skips
                // the map but still reports success below.
                String path = jsonObj.optString("path");
                if (!Util.isEmpty(path)) {
                    // split takes a regular expression, so the pipe must be escaped.
                    final String delim = "\\|";
                    // For example "1.5,2.5|3,4|5.5,6.5" gives three points: the first is the
                    // source, the last is the destination and the middle one is a waypoint. A
                    // single point "1,2" yields a source and a destination that are the same stop.
                    final String[] pathPoints = path.split(delim);
                    if (pathPoints != null && pathPoints.length > 0) {
                        // source
                        String[] source = pathPoints[0].split(",");

                        // split the path into stops
                        JSONObject coordinates = new JSONObject();
                        JSONArray stops = new JSONArray();
                        try {
                            // A point without a comma makes index 1 out of range, and a
                            // non-numeric part makes Double.valueOf throw; both are caught below.
                            stops.put(new JSONObject().put("lat", Double.valueOf(source[0])).put(
                                    "lng", Double.valueOf(source[1])));
                            // build the waypoints
                            for (int i = 1; i < pathPoints.length - 1; i++) {
                                String[] waypoint = pathPoints[i].split(",");
                                stops.put(new JSONObject()
                                        .put("lat", Double.valueOf(waypoint[0])).put("lng",
                                                Double.valueOf(waypoint[1])));
                            }
                            // destination
                            String[] destination = pathPoints[pathPoints.length - 1].split(",");
                            stops.put(new JSONObject().put("lat", Double.valueOf(destination[0]))
                                    .put("lng", Double.valueOf(destination[1])));
                            coordinates.put("stops", stops);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            Log.e(LOG_TAG, "Failed to produce JSON Intent extras");
                            Log.d(LOG_TAG, e.getMessage(), e);
                            callbackContext.error("Failed to produce JSON Intent extras ["
                                    + e.getMessage() + "]");
                            return false;
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Failed to produce JSON Intent extras");
                            Log.d(LOG_TAG, e.getMessage(), e);
                            callbackContext.error("Failed to produce JSON Intent extras ["
                                    + e.getMessage() + "]");
                            return false;
                        }
                        // Fire off the Map Activity with the Intent filter and stops data.
                        startMapActivity(coordinates);
                    }
                }
                // Also reached when the path is empty or splits into no points; in that case no
                // map is started, but success is still reported.
                callbackContext.success();
                pass = true;
            } else {
                callbackContext.error("Invalid JSON received");
                pass = false;
            }
        } else if ("reverseGeocode".equals(action)) {
            Log.d(LOG_TAG, "Received a reverseGeocode request from client");
            JSONObject jsonObj = args.optJSONObject(0);
            if (jsonObj != null) {
                Log.d(LOG_TAG, "Processing reverse geocode request for client");
                try {
                    // Missing coordinates become NaN here rather than failing.
                    Double latitude = jsonObj.optDouble("latitude");
                    Double longitude = jsonObj.optDouble("longitude");
                    // geocode returns null when no address is found, and that null is passed to
                    // success.
                    String countryName = geocode(latitude, longitude);
                    callbackContext.success(countryName);
                    pass = true;
                } catch (IOException e) {
                    // Only IOException is caught, for example when the geocoding backend cannot be
                    // reached.
                    Log.e(LOG_TAG, e.getMessage());
                    callbackContext.error(e.getMessage());
                    pass = false;
                }

            } else {
                callbackContext.error("Invalid JSON received");
                pass = false;
            }
        } else {
            callbackContext.error("Invalid action specified");
            pass = false;
        }
        return pass;
    }

    /**
     * Launch the map activity.
     * 
     * @param coordinates Expecting the following format:
     * 
     *        {"stops":[{"lat":&lt;latitude&gt;,"lng":&lt;longitude&gt;}, ...]}
     */
    private void startMapActivity(JSONObject coordinates) {
        // Launch the activity
        Intent intent = new Intent("com.syvilor.mobile.client.SHOWMAP");
        // The whole coordinates object travels as one string extra under "stops".
        intent.putExtra("stops", coordinates.toString());
        // The intent names only an action string, so an activity must be registered for that
        // action.
        cordova.getActivity().startActivity(intent);
    }

    /**
     * Perform a reverse geocode using the given latitude and longitude. Returns the country that
     * the code is in.
     * 
     * @param latitude The latitude of the code.
     * @param longitude The longitude of the code.
     * @return countryName The country of the geopoint.
     * @throws IOException
     */
    private String geocode(Double latitude, Double longitude) throws IOException {
        Geocoder geocoder = new Geocoder(cordova.getActivity());
        // At most one result is requested; getFromLocation throws IOException when the backend is
        // unavailable.
        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
        String countryName = null;
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            // Country name of the first address, which can itself be null.
            countryName = address.getCountryName();
        }
        return countryName;
    }
}
