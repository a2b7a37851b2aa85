/*
 * Jackson-bound holder that maps a JSON "steps" array into Step objects and skips any other keys
 * in the input.
 */
package com.syvilor.mobile.client.map.directions.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Leg {

    private Step[] steps;

    @JsonProperty("steps")
    public Step[] getSteps() {
        return steps;
    }

    public void setSteps(Step[] steps) {
        this.steps = steps;
    }
}
