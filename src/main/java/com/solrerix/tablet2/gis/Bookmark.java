/*
 * Saved map extent with its name, map id, owner and client. GetEnvelope turns the four bounds into
 * an Esri Envelope, and toString shows the bookmark name.
 */
package com.solrerix.tablet2.gis;

import com.esri.core.geometry.Envelope;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bookmark implements Serializable {
    static final long serialVersionUID = 1l;

    public int ID;
    public String BookmarkName;
    public int MapID;
    public double XMin;
    public double YMin;
    public double XMax;
    public double YMax;
    public boolean IsMercator;
    public int ClientID;
    public String UserName;


    @Override
    public String toString() {
        return BookmarkName;
    }

    /**
     * Builds a new Envelope from the stored bounds on each call.
     */
    public Envelope GetEnvelope(){
        return new Envelope(XMin, YMin,XMax, YMax);
    }
}
