/*
 * Stand-in for Google Play services' CameraUpdate (the map renderer is not rebuilt here): a camera
 * target and zoom; a null target leaves the camera where it is.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "target " + target + ", zoom " + zoom;
    }
}
