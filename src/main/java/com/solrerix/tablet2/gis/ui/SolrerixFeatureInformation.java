package com.solrerix.tablet2.gis.ui;

import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;

import java.util.Map;

/**
 * The map side of one show-in-map asset: its feature as a graphic, the asset's common ID, and the
 * feature's attributes with their aliases.
 */
public class SolrerixFeatureInformation
{
	private final MapFeatureAsset _asset;

	/**
	 * One graphic, the asset's feature with its own symbol and attributes.
	 */
	public Graphic[] Graphics;

	/**
	 * The asset's common ID, or, without one, the feature's value of the asset's FieldLabel.
	 */
	public Object CommonIDField;

	public SolrerixFeatureInformation(MapFeatureAsset asset)
	{
		_asset = asset;
		Feature feature = asset.Feature;
		Graphics = new Graphic[] { new Graphic(feature.getGeometry(), feature.getSymbol(), feature.getAttributes()) };
		CommonIDField = asset.AssetData.WorkAssetCommonId != null ? asset.AssetData.WorkAssetCommonId : feature.getAttributeValue(asset.AssetData.FieldLabel);
	}

	public Map<String, Object> getAttributes()
	{
		return _asset.Feature.getAttributes();
	}

	/**
	 * Field name to alias, as read with the query result.
	 */
	public Map<String, String> getAttributeAliases()
	{
		return _asset.FieldAliases;
	}
}
