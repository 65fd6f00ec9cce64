/*
 * Serializable inspection-type definition that ties a module id to a detail layer URL and a view
 * URL, with the owning user and client; toString shows Type.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InspectionType implements Serializable {
    static final long serialVersionUID = 1l;
    public int ID;
    public int ModuleId;
    public String DetailLayerUrl;
    public String Type;
    public String ViewUrl;
    public String PropertyNameForParentValueLookup;
    public String UserName;
    public int ClientID;

    @Override
    public String toString() {
        return this.Type;
    }
}
