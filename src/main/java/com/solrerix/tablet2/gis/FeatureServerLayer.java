/*
 * One feature-service layer entry with a numeric id; toString returns its name.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureServerLayer implements Serializable{
    public int id;
    public String name;


    @Override
    public String toString()
    {
        return this.name;
    }
}
