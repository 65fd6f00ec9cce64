/*
 * Extent read from JSON as a wkid and four float bounds, convertible to an Esri Envelope.
 */
package com.solrerix.tablet2.gis;

import com.esri.core.geometry.Envelope;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrerixEnvelope implements Serializable {
	static final long serialVersionUID = 1l;
    public int wkid;
    public float xmin;
    public float ymin;
    public float xmax;
    public float ymax;

	/**
	 * Only the four bounds go into the Envelope, and the floats are widened to double.
	 */
	public Envelope getEnvelope() {
		return new Envelope(xmin, ymin,xmax, ymax);
	}

	/**
	 * True only when wkid and all four bounds are zero; any single non-zero value makes the
	 * envelope non-empty.
	 */
	public boolean IsEmpty()
	{
		if(wkid != 0) return false;
		if(xmax != 0) return false;
		if(xmin != 0) return false;
		if(ymax != 0) return false;
		if(ymin != 0) return false;
		return true;
	}
}
