/*
 * Serializable map configuration read with unknown JSON properties ignored: the default extent,
 * the list of services to load, the markup feature service URLs and other related service
 * endpoints.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MapSetup implements Serializable
{
	static final long serialVersionUID = 1;
	/**
	 * MapInfo.getMapSetup matches its MapID against this AutoNumber.
	 */
	public int AutoNumber;
	public String Name;
	public SolrerixEnvelope DefaultMapExtent;
	@ArrayType(MapSetupService.class)
	public ArrayList<MapSetupService> MapServiceList;
	public boolean UseFeatureServices;

	public int LinkToMapServiceForWork;
	public boolean DefaultMap;
	public String PolylineMarkupFeatureServiceUrl;
	public String PolygonMarkupFeatureServiceUrl;
	public String PointMarkupFeatureServiceUrl;
	public String ItemsUrl;
	public String MarkupFeatureServiceSecureTokenUrl;
	public String GeocodingServiceUrlOrDefault;
	public String DefaultBaseMapName;
}
