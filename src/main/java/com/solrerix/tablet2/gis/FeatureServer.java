/*
 * Feature service description read from JSON, holding its layer list and its capability string;
 * unknown JSON properties are ignored.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureServer implements Serializable{

    /**
     * Names FeatureServerLayer as the element type for the list.
     */
    @ArrayType(FeatureServerLayer.class)
    public ArrayList<FeatureServerLayer> layers;

    /**
     * Comma separated operations the service allows, such as "Create,Delete,Query,Update,Editing".
     */
    public String capabilities;
}
