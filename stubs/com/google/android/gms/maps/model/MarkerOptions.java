/*
 * Stand-in for Google Play services' MarkerOptions (the map renderer is not rebuilt here).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    @Override
    public String toString() {
        return "at " + position + ", hue " + icon.getHue();
    }
}
