package com.syvilor.mobile.client.map.directions;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.syvilor.mobile.client.map.directions.model.DirectionsResponse;
import com.syvilor.mobile.client.map.directions.model.Leg;
import com.syvilor.mobile.client.map.directions.model.Route;
import com.syvilor.mobile.client.map.directions.model.Step;
import com.syvilor.mobile.client.util.Util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Utility class for submitting Google driving directions requests.
 * The returned response object contains the driving directions route
 * for the given start, end and waypoints.
 */
public class GoogleDrivingDirections {

	public static final String LOG_TAG = GoogleDrivingDirections.class.getName();
	
	public static final int MAX_WAYPOINTS = 8;
	
	public static final String BASE_REQUEST_URL = "http://maps.googleapis.com/maps/api/directions/json?"; 
	
	/**
	 * Overwritten by every requestDirections call, so with several requests in flight these hold
	 * the ends of the last one sent, not of the response being handled.
	 */
	private LatLng start;
	private LatLng end;
	
	private Context context;
	
	private ResponseListener responseListener;
	
	public GoogleDrivingDirections(Context context) {
		this.context = context;
	}
	
	/**
	 * A null array or fewer than two points sends nothing, and the listener is never called.
	 */
	public void requestDirections(LatLng[] waypoints) {
		if (waypoints != null && waypoints.length > 1) {
			start = waypoints[0];
			end = waypoints[waypoints.length - 1];
			
			// Build url query string
			String query = "origin=" + start.latitude + "," + start.longitude
					+ "&destination=" + end.latitude + "," + end.longitude;
			// e.g. [a, b, c, d] gives origin a, destination d and waypoints "b|c"; URL encoding
			// turns each '|' and ',' into %7C and %2C.
			if (waypoints.length > 2) { // We have waypoints in between
				String waypointsString = "";
				for (int i=1; i < waypoints.length - 1; i++) { // Start after origin and stop before destination
					waypointsString += waypoints[i].latitude + "," + waypoints[i].longitude + "|";
				}
				// Drops the trailing separator the loop always leaves.
				if (waypointsString.endsWith("|")) {
					waypointsString = waypointsString.substring(0, waypointsString.length() - 1);
				}
				if (!Util.isEmpty(waypointsString)) {
					// Encode and append waypoint to query
					try {
						query += "&waypoints=" + URLEncoder.encode(waypointsString, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// If UTF-8 is reported unsupported, the request still goes out, only
						// without waypoints.
						Log.e(LOG_TAG, "Exception submitting Google Directions request:" + e.getMessage(), e);
					}
				}
			}
			
			String requestUrl = System.getProperty("fsm.directions.url", BASE_REQUEST_URL) + query;
			Log.d(LOG_TAG, "Submitting Google Directions request [" + requestUrl + "] ....");
			
			// Request a Json response from the provided URL
	        ExecuteTask task = new ExecuteTask();
	        // A fresh task per request, since an AsyncTask instance can execute only once.
	        task.execute(new String[] { requestUrl });
						
		}
	}
	
	/**
     * Method that takes the full route response and returns a {@link PolylineOptions} object
     * containing all the points along the route.
     */
    public PolylineOptions getDirectionsPolyline(DirectionsResponse directions) {
        // Width is 5 passed through Util.dpiToPixels; points are added in route order.
        PolylineOptions polyline = new PolylineOptions().width(Util.dpiToPixels(context, 5)).color(Util.SVG_DARK_BLUE);
        ArrayList<LatLng> points = getDirections(directions);
        for (int i = 0; i < points.size(); i++) {
            polyline.add(points.get(i));
        }
        return polyline;
    }
	
	public void setResponseListener(ResponseListener listener) {
		this.responseListener = listener;
	}

	/**
	 * @return the start
	 */
	public LatLng getStart() {
		return start;
	}

	/**
	 * @return the end
	 */
	public LatLng getEnd() {
		return end;
	}
	
	/**
     * Decodes the polylines for a given string of encoded points
     */
    private ArrayList<LatLng> decodePolylinePoints(String encodedPoly) {
        // Mask for the five value bits of each chunk; the 0x20 bit of a chunk marks that more
        // chunks follow.
        final int SHIFT_DEFAULT_BITS = 0x1f;

        ArrayList<LatLng> polylinePoints = new ArrayList<LatLng>();
        // The string holds lat/lng pairs, each an offset from the previous point, starting from
        // 0,0. A string that ends mid-value throws StringIndexOutOfBoundsException.
        int index = 0, length = encodedPoly.length();
        int currentLatitude = 0, currentLongitude = 0;

        while (index < length) {
            // parsing lat value
            int bitLength = 0, chunk, result = 0;
            do {
                // subtracting '?' from the character to get back the chunk value
                chunk = encodedPoly.charAt(index++) - '?';

                // the lower 5 bits carry the value, placed at the current bit offset
                result |= (chunk & SHIFT_DEFAULT_BITS) << bitLength;
                bitLength += 5;

                // chunk value greater than or equal to 32 means more chunks follow
            } while (chunk >= 32);

            // lsb of result set means current latitude delta is negative
            int deltaLatitude = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            // e.g. result 3 has bit 0 set and gives ~1 = -2; result 4 gives 2. Deltas accumulate
            // into absolute values.
            currentLatitude += deltaLatitude;

            // Reset before reading longitude, or leftover latitude bits would be ORed into it.
            bitLength = 0;
            result = 0;
            // parsing lng value
            do {
                chunk = (encodedPoly.charAt(index++) - '?');
                result |= (chunk & SHIFT_DEFAULT_BITS) << bitLength;
                bitLength += 5;
            } while (chunk >= 32);

            int deltaLongitude = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            currentLongitude += deltaLongitude;

            // Values are in units of 1e-5 degrees: 3850000 becomes 38.5.
            LatLng latlng = new LatLng(currentLatitude / 100000.00,
                    currentLongitude / 100000.00);
            polylinePoints.add(latlng);
        }
        return polylinePoints;
    }
    
    /**
     * Method that returns all the stops in the provided route response.
     * Gets all the step objects in the first route and returns all the 
     * start / end and points in between as an {@link ArrayList} of {@link LatLng}
     */
    private ArrayList<LatLng> getDirections(DirectionsResponse directions) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        Route[] routes = directions.getRoutes();
        if (routes == null || routes.length == 0) {
            return points;
        }
        Route route = routes[0]; // Only the first route is used
        
        Leg[] legs = route.getLegs();
        Step[] steps = null;
        if (legs != null && legs.length > 0) {
            ArrayList<Step> steplist = new ArrayList<Step>();
            for (Leg leg : legs) {
                Step[] legSteps = leg.getSteps();
                if (legSteps != null && legSteps.length > 0) {
                    steplist.addAll(Arrays.asList(legSteps));
                }
            }
            steps = new Step[steplist.size()];
            steps = steplist.toArray(steps); // Containing all steps for all legs of the entire trip
        }
        
        // Each step contributes its start, its decoded path, then its end, keeping points in
        // travel order across all legs.
        if (steps != null && steps.length > 0) {
            for (int i=0; i < steps.length; i++) {                
                // All start locations, points and end locations
                points.add(com.syvilor.mobile.client.map.directions.model.LatLng.toGoogleLatLng(steps[i].getStartLocation()));
                points.addAll(decodePolylinePoints(steps[i].getPolyline().getPoints()));
                points.add(com.syvilor.mobile.client.map.directions.model.LatLng.toGoogleLatLng(steps[i].getEndLocation()));
            }
        }
        return points;
    }
	
	/**
	 * Submits the directions request and deserializes the returned JSON
	 * into a {@link DirectionsResponse}.
	 */
	private class ExecuteTask extends AsyncTask<String, Void, DirectionsResponse> {
        
        /**
         * One mapper per task; Jackson fills DirectionsResponse straight from the response stream.
         */
        private ObjectMapper mapper;
        
        public ExecuteTask() {
        	super();
        	mapper = new ObjectMapper();
        }

        @Override
        protected DirectionsResponse doInBackground(String... args) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpContext localContext = new BasicHttpContext();
            HttpPost httpPost = new HttpPost(args[0]);

            try {
                HttpResponse response = httpclient.execute(httpPost, localContext);
                HttpEntity entity = response.getEntity();
                InputStream raw = entity.getContent();
                
                Log.d(LOG_TAG, "We should have an InputSteam, about to call mapper.readValue");
                // Any network or mapping error is logged and the task yields null.
                return mapper.readValue(raw, DirectionsResponse.class);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
            return null;

        }

        @Override
        protected void onPostExecute(DirectionsResponse json) {
            super.onPostExecute(json);
            // A null result never reaches the listener, so a failed request draws nothing; the
            // status is passed on without being checked.
            if (json != null) {
            	Log.d(LOG_TAG, json.toString());
            	if (responseListener != null) {
            		responseListener.onResponse(json.getStatus(), json, GoogleDrivingDirections.this);
            	}
            }
        }
    }
	
	/**
	 * Event dispatched after a successful request execution and JSON response returned.
	 * It provides the status for the response as part of the event.
	 */
	public static interface ResponseListener {
		public void onResponse(String statusCode, DirectionsResponse response, GoogleDrivingDirections instance);
	}
	
	public static interface AnimationListener {
	    public void onStart();
	    public void onProgress(final int pixel, final int percent);
	    public void onFinish();
	}
	
}
