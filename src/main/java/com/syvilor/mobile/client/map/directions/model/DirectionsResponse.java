/*
 * Jackson binding of the top level of a directions answer: the status string and the array of
 * routes, each Route holding its legs. Unknown JSON properties are skipped, and absent ones stay
 * null.
 */
package com.syvilor.mobile.client.map.directions.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectionsResponse {

    private String status;

    private Route[] routes;

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("routes")
    public Route[] getRoutes() {
        return routes;
    }

    public void setRoutes(Route[] routes) {
        this.routes = routes;
    }
}
