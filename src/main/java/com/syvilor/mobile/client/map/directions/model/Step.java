/*
 * Jackson binding of one step of a leg: its start and end points, each bound as LatLng, and its
 * path as a Polyline of encoded points. The getters' annotations map the snake_case JSON keys
 * start_location and end_location onto the camelCase properties.
 */
package com.syvilor.mobile.client.map.directions.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Step {

    private LatLng startLocation;

    private LatLng endLocation;

    private Polyline polyline;

    @JsonProperty("start_location")
    public LatLng getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(LatLng startLocation) {
        this.startLocation = startLocation;
    }

    @JsonProperty("end_location")
    public LatLng getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(LatLng endLocation) {
        this.endLocation = endLocation;
    }

    @JsonProperty("polyline")
    public Polyline getPolyline() {
        return polyline;
    }

    public void setPolyline(Polyline polyline) {
        this.polyline = polyline;
    }
}
