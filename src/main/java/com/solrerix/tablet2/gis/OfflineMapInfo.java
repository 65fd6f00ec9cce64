/*
 * Stores an offline map bookmark: the tile package path, spatial reference ids and three extents
 * kept as separate coordinates. Each Get method builds a new Envelope from its four fields and
 * each Set method copies an envelope's corners back, so no Envelope reference is kept.
 */
package com.solrerix.tablet2.gis;

import com.esri.core.geometry.Envelope;

public class OfflineMapInfo {

	public int ID;
	public String UserName;
	public int ClientID;
	public String BookmarkName;
	public String MapName; 	
	public int MapID;
	public String TPKPath;
	public String Date;
	
	// Original extent
	public double XMin;
	public double YMin;
	public double XMax;
	public double YMax;
	
	// Max extent for the tpk
	public boolean HasMaxExtent;
	public double MaxExtentXMin;
	public double MaxExtentYMin;
	public double MaxExtentXMax;
	public double MaxExtentYMax;
	
	// Last map extent
	public double LastMapXMin;
	public double LastMapYMin;
	public double LastMapXMax;
	public double LastMapYMax;
	
	public int WKID;
	public int OperationalWKID;
		
	/**
	 * GetMaxExtent does not consult HasMaxExtent, and SetMaxExtent does not set it, so the flag
	 * must be kept in step separately.
	 */
	public Envelope GetMaxExtent() {
		return new Envelope(MaxExtentXMin, MaxExtentYMin, MaxExtentXMax, MaxExtentYMax);
	}

	public void SetMaxExtent(Envelope value) {		
		this.MaxExtentXMin = value.getXMin();
		this.MaxExtentYMin = value.getYMin();
		this.MaxExtentXMax = value.getXMax();
		this.MaxExtentYMax = value.getYMax();		
	}

	public Envelope GetOriginalExtent() {
		return new Envelope(XMin, YMin, XMax, YMax);
	}

	public void SetOriginalExtent(Envelope value) {		
		this.XMin = value.getXMin();
		this.YMin = value.getYMin();
		this.XMax = value.getXMax();
		this.YMax = value.getYMax();		
	}
	
	public Envelope GetLastExtent() {
		return new Envelope(LastMapXMin, LastMapYMin, LastMapXMax, LastMapYMax);
	}

	public void SetLastExtent(Envelope value) {
		this.LastMapXMin = value.getXMin();
		this.LastMapYMin = value.getYMin();
		this.LastMapXMax = value.getXMax();
		this.LastMapYMax = value.getYMax();
	}
	
}
