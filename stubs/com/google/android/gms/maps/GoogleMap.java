/*
 * Stand-in for Google Play services' GoogleMap (the map renderer is not rebuilt here): it keeps
 * and logs what is drawn on it, so that a run can read what the screen shows.
 */
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final String TAG = "GoogleMap";

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();

    private LatLng cameraTarget;

    private float cameraZoom;

    public interface CancelableCallback {
        void onFinish();
    }

    public void setTrafficEnabled(boolean enabled) {
        Log.i(TAG, "traffic " + enabled);
    }

    public void clear() {
        Log.i(TAG, "clear");
        markers.clear();
        polylines.clear();
    }

    public void addMarker(MarkerOptions marker) {
        Log.i(TAG, "marker " + marker);
        markers.add(marker);
    }

    public void addPolyline(PolylineOptions polyline) {
        Log.i(TAG, "polyline " + polyline);
        polylines.add(polyline);
    }

    public void moveCamera(CameraUpdate update) {
        Log.i(TAG, "camera " + update);
        move(update);
    }

    /** Nothing is animated: the camera takes the update at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        Log.i(TAG, "camera animated over " + durationMs + " ms " + update);
        move(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    private void move(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        cameraZoom = update.zoom;
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }
}
