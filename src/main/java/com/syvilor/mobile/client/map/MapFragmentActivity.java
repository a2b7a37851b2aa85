/*
 * Shows stops passed as JSON in the "stops" intent extra on a Google map, with a coloured marker
 * for each stop and driving-directions polylines between them. onCreate builds the directions
 * helper and its listener, then onCreate and onResume both check Play Services and call
 * prepareMap. prepareMap gets the map once, clears it on later calls, parses the stops and hands
 * them to renderMap. renderMap sends the stops to the directions helper in one or more requests.
 * Each request finishes asynchronously, and its listener callback adds one polyline.
 */
package com.syvilor.mobile.client.map;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syvilor.mobile.client.R;
import com.syvilor.mobile.client.map.directions.GoogleDrivingDirections;
import com.syvilor.mobile.client.map.directions.model.DirectionsResponse;
import com.syvilor.mobile.client.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFragmentActivity extends FragmentActivity {

	private static final String LOG_TAG = MapFragmentActivity.class.getName();
	
	/**
	 * Largest number of stops sent in one directions request; longer stop arrays are split with
	 * Util.sliceArray and each piece is requested separately.
	 */
	private static final int WAYPOINT_TO_URL_LIMIT = 8;
	
	/**
	 * Stays null while the fragment's getMap returns null; prepareMap then does nothing and tries
	 * again on the next call.
	 */
	private GoogleMap map;
    private FragmentManager fragmentManager;
    private GoogleDrivingDirections directions;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "Entering onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		
	    fragmentManager = getSupportFragmentManager();
	    
	    // Initialize the helper responsible for jumping thru hoops to get Google directions
	    directions = new GoogleDrivingDirections(this);
	    // Called from the task's onPostExecute only for a non-null response, and the status code
	    // is not checked. With several segments, each response adds its own polyline in whatever
	    // order the responses arrive.
	    directions.setResponseListener(new GoogleDrivingDirections.ResponseListener() {
	        
	        @Override
	        public void onResponse(String statusCode, DirectionsResponse response, GoogleDrivingDirections instance) {
	            map.addPolyline(instance.getDirectionsPolyline(response));
	        }
	    });
	    	    
	    // Check if we have the Google Play APIs (services) installed and activated
        int googleServiceAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        // Only these three codes show the error dialog, with request code -1; any other result,
        // success included, goes on to prepareMap.
        if (googleServiceAvailability == ConnectionResult.SERVICE_MISSING
                || googleServiceAvailability == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || googleServiceAvailability == ConnectionResult.SERVICE_DISABLED) {
            Log.d(LOG_TAG, "Google Play Services are not supported onCreate");
            GooglePlayServicesUtil.getErrorDialog(googleServiceAvailability, this, -1).show();
        } else {
            prepareMap();
        }
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Verify Google Play APIs are available and initialized
        int googleServiceAvailability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        if (googleServiceAvailability == ConnectionResult.SERVICE_MISSING
                || googleServiceAvailability == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || googleServiceAvailability == ConnectionResult.SERVICE_DISABLED) {
            Log.d(LOG_TAG, "Google Play Services are not supported onResume");
            GooglePlayServicesUtil.getErrorDialog(googleServiceAvailability, this, -1).show();
        } else {
            // onResume also runs after onCreate on first launch, so prepareMap runs twice at
            // start. The second call clears the map, then redraws the markers and sends the
            // directions requests again.
            prepareMap();
        }
	}
	
	/**
     * Prepares the Google map and renders the stops passed in the intent extras.
     */
    private void prepareMap() {
        Log.d(LOG_TAG, "Entering prepareMap");
        // need to check to see if the map is already instantiated and creates a new one if not
        if (map == null) {
            Log.d(LOG_TAG, "Initializing map...");
            // The traffic layer is turned on only here, once, when the map is first obtained.
            map = ((SupportMapFragment) fragmentManager.findFragmentById(R.id.map)).getMap();
            if (map != null) {
                map.setTrafficEnabled(true);
            }
        } else {
            map.clear(); // Remove already drawn things ...
        }

        if (map != null) {
            Log.d(LOG_TAG, "Map initialized");
            
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("stops")) {
                Log.d(LOG_TAG, "We have extras with stops");
                LatLng[] stops = null;
                try {
                    // Expects an object holding a "stops" array of objects with "lat" and "lng".
                    // optDouble gives NaN for a missing key, and a missing "stops" array throws,
                    // which is logged below.
                    JSONObject json = new JSONObject(extras.getString("stops"));
                    JSONArray jArray = json.getJSONArray("stops");
                    if (jArray != null && jArray.length() > 0) {
                        Log.d(LOG_TAG, "We have stops[" + jArray.length() + "]");
                        stops = new LatLng[jArray.length()];
                        JSONObject stopObject;
                        for (int i=0; i < jArray.length(); i++) {
                            stopObject = jArray.getJSONObject(i);
                            stops[i] = new LatLng(stopObject.optDouble("lat"), stopObject.optDouble("lng"));
                        }
                    }
                    // Three parsed stops centre the camera on the first one at zoom 3.2. An empty
                    // array leaves stops null, so the camera goes to 0,0 instead.
                    if (stops != null && stops.length > 0) {
                        renderMap(stops);
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(stops[0], 3.2f));
                    } else {
                        // Project the camera to somewhere when there are no stops
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0.0, 0.0), 3.2f));
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to parse JSON Intent extras");
                    Log.d(LOG_TAG, e.getMessage(), e);
                }
                // Also runs after a parse failure, animating the zoom to 3.2 over 2000 ms.
                map.animateCamera(CameraUpdateFactory.zoomTo(3.2f), 2000, null);
            }
            
        }
    }

	private void renderMap(LatLng[] stops) {
	    // Determine how many direction requests need to be submitted
	    if (stops.length > WAYPOINT_TO_URL_LIMIT) {
	        // With at most WAYPOINT_TO_URL_LIMIT stops, the whole array goes out in one request.
	        // requestDirections ignores any array with fewer than two points, so a single stop
	        // draws no route.
	        ArrayList<LatLng[]> segments = Util.sliceArray(stops, WAYPOINT_TO_URL_LIMIT);
	        for (LatLng[] segment : segments) {
	            submitDirectionsRequest(segment);
	        }
	    } else {
	        submitDirectionsRequest(stops);
	    }
	    
        // The first stop is green, the last is red and the ones between are blue. With one stop, i
        // == 0 is checked first, so only a green marker appears.
        for (int i=0; i < stops.length; i++) {
            if (i == 0) {
                map.addMarker(new MarkerOptions()
                .position(stops[i])
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
            } else if (i == stops.length - 1) {
                map.addMarker(new MarkerOptions()
                .position(stops[i])
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
            } else {
                map.addMarker(new MarkerOptions()
                .position(stops[i])
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
            }
        }
	}
	
	/**
	 * Each call starts a separate background request through the shared helper. That helper's
	 * start and end fields are overwritten by each call.
	 */
	private void submitDirectionsRequest(LatLng[] stops) {
	    directions.requestDirections(stops);
	}
}
