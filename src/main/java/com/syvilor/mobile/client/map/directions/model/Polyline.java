package com.syvilor.mobile.client.map.directions.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The path of a step in the encoded polyline format.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Polyline {

    private String points;

    @JsonProperty("points")
    public String getPoints() {
        return points;
    }

    public void setPoints(String points) {
        this.points = points;
    }
}
