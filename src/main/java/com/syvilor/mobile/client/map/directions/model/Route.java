/*
 * Jackson binding of one route of a directions answer, holding its legs array; unknown properties
 * are ignored and a missing legs key leaves null.
 */
package com.syvilor.mobile.client.map.directions.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Route {

    private Leg[] legs;

    @JsonProperty("legs")
    public Leg[] getLegs() {
        return legs;
    }

    public void setLegs(Leg[] legs) {
        this.legs = legs;
    }
}
