package com.solrerix.tablet2.gis.ui;

import com.esri.core.map.FeatureSet;
import com.solrerix.rest.core.ShowInMapAssetData;

/** 
* \class MapFeatureSetAsset Relate a ArcGIS api FeatureSet to a our information about it
*/
public class MapFeatureSetAsset {

	/** MapFeatureSetAsset created with the supplied paramaters
	* \param newFeatureSet The feature to related with data
	* \param newAssetData The data for the asset
	*/
	public MapFeatureSetAsset(FeatureSet newFeatureSet, ShowInMapAssetData newAssetData) {
		this.FeatureSet = newFeatureSet;
		this.AssetData = newAssetData;
	}
	/**
	 * The no-argument form leaves FeatureSet and AssetData null until they are assigned.
	 */
	public MapFeatureSetAsset() {
	}
	/** The FeatureSet to related with data
	*/
	public FeatureSet FeatureSet;
	/** The data for the asset
	*/
	public ShowInMapAssetData AssetData;
}
