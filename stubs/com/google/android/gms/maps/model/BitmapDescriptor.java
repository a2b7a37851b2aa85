/*
 * Stand-in for Google Play services' BitmapDescriptor (the map renderer is not rebuilt here): a
 * default marker of the given hue.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
