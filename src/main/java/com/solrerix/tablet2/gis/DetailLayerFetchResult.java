/*
 * Pairs the detail-layer list fetched for a map service with that service and any fetch error.
 * toString shows the service's Name, so MapService must be set.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.rest.communication.RESTCallResult;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailLayerFetchResult implements Serializable{
    public RESTCallResult<ArrayList<MapServiceDetailLayer>> Response;
    public MapSetupService MapService;
    public Throwable Error;

    @Override
    public String toString() {
        return MapService.Name;
    }
}
