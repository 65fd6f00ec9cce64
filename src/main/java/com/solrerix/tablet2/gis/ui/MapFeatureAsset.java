package com.solrerix.tablet2.gis.ui;

import com.esri.core.map.Feature;
import com.solrerix.rest.core.ShowInMapAssetData;

import java.util.HashMap;

/** \class MapFeatureAsset
* 
* Relate the information about a ArcGIS api feature and our ShowInMapAssetData that represent it. 
*/ 
public class MapFeatureAsset {

	/** The map feature
	*/
	public Feature Feature;
	/** The information about the feature
	*/
	public ShowInMapAssetData AssetData;
	/** The field aliases
	*/
	public HashMap<String, String> FieldAliases;

	/** Initializes a new instance of the MapFeatureAsset class.
	* \return Nothing.
	* \param newFeature The feature to relate to the information
	*\param newAssetData The information about the feature
	*\param dictionary The field aliases
	*/
	public MapFeatureAsset(Feature newFeature, ShowInMapAssetData newAssetData, HashMap<String, String> dictionary) {
		// The constructor stores references only. The caller's alias map is shared, and nothing
		// here rejects null arguments.
		this.Feature = newFeature;
		this.AssetData = newAssetData;
		this.FieldAliases = dictionary;
	}
}
