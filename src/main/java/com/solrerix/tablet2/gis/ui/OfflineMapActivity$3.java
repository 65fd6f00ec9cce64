/*
 * Identifies features at a tapped location on the offline map. Once the map has loaded, it clears
 * the graphics layer and gathers the tables of each open geodatabase whose path matches a checked
 * offline layer. It then queries every table with one buffer around the tap. Each answer turns
 * features into callout results, and a shared counter calls CreateCalloutSpinner once every table
 * has answered.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Feature;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.query.QueryParameters;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.OfflineLayer;

import java.util.ArrayList;
import java.util.HashMap;

class OfflineMapActivity$3 implements OnSingleTapListener {
    final OfflineMapActivity activity;

    OfflineMapActivity$3(OfflineMapActivity paramOfflineMapActivity) {
        activity = paramOfflineMapActivity;
    }

    public void onSingleTap(float paramFloat1, float paramFloat2) {
        // Taps are ignored until the map reports loaded.
        if (activity._isMapLoaded == false) return;
        if (activity._graphicsLayer != null) activity._graphicsLayer.removeAll();

        ArrayList<GeodatabaseFeatureTable> localArrayList = new ArrayList<GeodatabaseFeatureTable>();
        for (Geodatabase localGeodatabase : activity._databaseList) {
            // A geodatabase is matched to a layer by OfflinePath equality. Any exception, such as
            // a null OfflinePath, counts as no match.
            OfflineLayer layer = Linq.FirstOrNull(activity._offlineLayers, offlineLayer -> {
            	try {
            		return offlineLayer.OfflinePath.equals(localGeodatabase.getPath());
            	}
            	catch (Exception e) {
            		return false;
				}
            });
            // Geodatabases without a matching checked layer contribute no tables.
            if ((layer != null) && (layer.CheckedState))
                localArrayList.addAll(localGeodatabase.getGeodatabaseTables());
        }

        // With zero tables no query runs, so CreateCalloutSpinner is never called for this tap.
        final int size = localArrayList.size();
        final int[] completed = { 0 }; //Use an array so the int can be modified and still final
        final ArrayList<OfflineMapActivity.OfflineMapDetailCalloutResult> calloutResults = new ArrayList<OfflineMapActivity.OfflineMapDetailCalloutResult>();

        // One QueryParameters instance is built once and reused for every table.
        QueryParameters localQueryParameters = new QueryParameters();
        localQueryParameters.setReturnGeometry(true);
        localQueryParameters.setOutFields(new String[]{"*"});
        localQueryParameters.setOutSpatialReference(activity.map.getSpatialReference());
        localQueryParameters.setGeometry(GeometryEngine.buffer(activity.map.toMapPoint(new Point(paramFloat1, paramFloat2)), activity.map.getSpatialReference(), 30.0, Unit.create(9002)));

        for (GeodatabaseFeatureTable table : localArrayList) {
            // The callback runs once per table and counts even when features are null or empty, so
            // the total can still be reached.
            activity.IdentifyMultiple(table, localQueryParameters, features -> {
                if (features != null && features.size() > 0) {
                    for (Feature feature : features) {
                        activity._identifyResultsExist = true;
                        HashMap<String, Object> localHashMap = new HashMap<String, Object>();
                        // The label joins the display field and its value. A display field "NAME"
                        // holding "Main St" gives "NAME - Main St".
                        localHashMap.put("data", table.getDisplayField() + " - " + feature.getAttributeValue(table.getDisplayField()));
                        OfflineMapActivity.OfflineMapDetailCalloutResult localOfflineMapDetailCalloutResult = activity.new OfflineMapDetailCalloutResult();
                        localOfflineMapDetailCalloutResult.Feature = feature;
                        localOfflineMapDetailCalloutResult.Graphic = new Graphic(feature.getGeometry(), feature.getSymbol(), localHashMap);
                        localOfflineMapDetailCalloutResult.GeodatabaseFeatureTable = table;
                        // The detail layer is looked up by LayerName first, then by
                        // AssetInventoryDescription. If neither matches, MapServiceDetailLayer is
                        // left unset.
                        MapServiceDetailLayer layer = Linq.FirstOrNull(activity._mapServiceDetailLayers, mapServiceDetailLayer -> {
                            return HelperMethods.isEqual(mapServiceDetailLayer.LayerName, table.getFeatureServiceLayerName());
                        });
                        if (layer == null)
                            layer = Linq.FirstOrNull(activity._mapServiceDetailLayers, mapServiceDetailLayer -> {
                                return HelperMethods.isEqual(mapServiceDetailLayer.AssetInventoryDescription, table.getFeatureServiceLayerName());
                            });
                        if (layer != null)
                            localOfflineMapDetailCalloutResult.MapServiceDetailLayer = layer;
                        calloutResults.add(localOfflineMapDetailCalloutResult);

                    }
                }
                // Show the callout once every table has answered
                completed[0]++;
                // With 3 tables the spinner appears after the third callback and holds the results
                // from all three.
                if (size == completed[0])
                    activity.CreateCalloutSpinner(calloutResults);
            });
        }
    }
}
