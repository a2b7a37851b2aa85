/*
 * Jackson binding of one point, read from the JSON keys lat and lng, which toGoogleLatLng converts
 * into the Google Maps point type for drawing.
 */
package com.syvilor.mobile.client.map.directions.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LatLng {

    private double lat;

    private double lng;

    @JsonProperty("lat")
    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    @JsonProperty("lng")
    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    /**
     * Builds a new Maps point from the two doubles. A key missing from the JSON leaves its
     * coordinate at the field default of 0.0.
     */
    public static com.google.android.gms.maps.model.LatLng toGoogleLatLng(LatLng latLng) {
        return new com.google.android.gms.maps.model.LatLng(latLng.getLat(), latLng.getLng());
    }
}
