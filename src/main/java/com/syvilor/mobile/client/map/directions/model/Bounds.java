/*
 * Holds the southwest and northeast corner LatLng values that Jackson fills from the JSON keys of
 * the same names. Any other keys in the input are skipped rather than failing the parse, because
 * of ignoreUnknown.
 */
package com.syvilor.mobile.client.map.directions.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bounds {

    private LatLng southwest;

    private LatLng northeast;

    @JsonProperty("southwest")
    public LatLng getSouthwest() {
        return southwest;
    }

    public void setSouthwest(LatLng southwest) {
        this.southwest = southwest;
    }

    @JsonProperty("northeast")
    public LatLng getNortheast() {
        return northeast;
    }

    public void setNortheast(LatLng northeast) {
        this.northeast = northeast;
    }
}
