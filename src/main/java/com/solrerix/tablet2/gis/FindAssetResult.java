/*
 * Converts an Esri FeatureSet into FindAssetItem objects, one per graphic, each tagged with the
 * given service id and detail layer. The display field comes from the feature set, or from the
 * layer's CommonIdFieldName when the set has none. Attribute values are stored under field
 * aliases: date fields go through HelperMethods.ConvertStringToDate, and null values are stored as
 * the text "Null".
 */
package com.solrerix.tablet2.gis;

import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.solrerix.core.HelperMethods;

import java.util.ArrayList;
import java.util.Map;

public class FindAssetResult {

    public ArrayList<FindAssetItem> AssetList = new ArrayList<FindAssetItem>();

    public FindAssetResult(FeatureSet rawFeatureSet, int serviceID, MapServiceDetailLayer detailLayer) {

        String displayField = rawFeatureSet.getDisplayFieldName();
        if(displayField == null) {
            displayField = detailLayer.CommonIdFieldName;
        }

        String displayAlias = rawFeatureSet.getFieldAliases().get(displayField).toString();
        for(Graphic result : rawFeatureSet.getGraphics()) {

            FindAssetItem assetItem = new FindAssetItem();
            assetItem.Geometry = result.getGeometry();
            assetItem.DisplayFieldName = displayAlias;
			assetItem.DisplayValue = result.getAttributeValue(displayField).toString();
            assetItem.ServiceID = serviceID;
            assetItem.DetailLayer = detailLayer;

            // Each entry maps a field name to its alias; a non-null value is stored once for every
            // field whose alias matches.
            for (Map.Entry entry : rawFeatureSet.getFieldAliases().entrySet()) {
                if (result.getAttributeValue((String) entry.getKey()) != null) {
                    // When several fields share one alias, they write the same key, so the last
                    // match wins.
                    for (Field field : rawFeatureSet.getFields()) {
                        if (field.getAlias().equals(entry.getValue())) {

                            // Here value holds the alias, which becomes the map key, and key holds
                            // the attribute text, which becomes the stored value.
                            String value = entry.getValue().toString();
                            String key = result.getAttributeValue((String) entry.getKey()).toString();

                            int fieldType = field.getFieldType();
                            // 50 is the date field type
                            if (fieldType == 50) {
                                String toDate = HelperMethods.ConvertStringToDate(key);
                                assetItem.Attributes.put(value, toDate);
                            } else {
                                assetItem.Attributes.put(value, key);
                            }
                        }
                    }

                } else {
                    // A null attribute is kept as the literal string "Null" rather than being left
                    // out.
                    assetItem.Attributes.put(entry.getValue().toString(), "Null");
                }

            }
            AssetList.add(assetItem);
        }
    }
}
