/*
 * Serializable holder for a geocoding result's attribute map, address text and location point, all
 * read from a LocatorGeocodeResult when it is constructed.
 */
package com.solrerix.tablet2.gis;

import com.esri.core.geometry.Point;
import com.esri.core.tasks.geocode.LocatorGeocodeResult;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AddressSearchResult implements Serializable{

    public AddressSearchResult(LocatorGeocodeResult result) {
        this.Attributes = result.getAttributes();
        this.Address = result.getAddress();
        this.Location = result.getLocation();
    }

    public Map<String, String> Attributes;
    public String Address;
    public Point Location;


}
