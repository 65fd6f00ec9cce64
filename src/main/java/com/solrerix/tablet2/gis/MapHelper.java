/*
 * Static helpers for ArcGIS feature layers: listing a layer's feature templates and drawing their
 * symbols as bitmaps, running selection queries on one or many layers, and a few geometry and URL
 * checks. Identify calls pass from the point-based or query-based entry points down to the
 * five-argument IdentifyFromLayer, which clears and replaces the layer's selection and reports
 * back through callbacks. The multi-layer variants share one result map and one counter across
 * every per-layer callback, and call onFinished when the counter equals the number of collected
 * layers. Nothing is kept between calls.
 */
package com.solrerix.tablet2.gis;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.esri.android.map.Layer;
import com.esri.android.map.ags.ArcGISFeatureLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.MultiPoint;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.FeatureTemplate;
import com.esri.core.map.FeatureType;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.SymbolHelper;
import com.esri.core.tasks.ags.query.Query;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IActionT;
import com.solrerix.core.IActionTG;

import java.util.ArrayList;
import java.util.HashMap;

public class MapHelper
{
    /**
     * Templates come from each feature type when the layer has types, otherwise from the layer
     * itself; a type whose template array is null is skipped.
     */
    public static ArrayList<FeatureTemplate> GetTemplates(ArcGISFeatureLayer featureLayer)
    {
        try
        {
            ArrayList<FeatureTemplate> list = new ArrayList<FeatureTemplate>();
            FeatureType[] types = featureLayer.getTypes();
            if (types != null && types.length > 0)
            {
                for (FeatureType featuretype : types)
                {
                    FeatureTemplate[] templates = featuretype.getTemplates();
                    if (templates != null)
                        for (FeatureTemplate template : templates)
                        {
                            list.add(template);
                        }
                }

            }
            else
            {

                // If this array is null the loop below throws NullPointerException, which the
                // catch turns into an empty list, as it does for any other null met on the way, a
                // null featureLayer included.
                FeatureTemplate[] templates = featureLayer.getTemplates();

                for (FeatureTemplate template : templates)
                {
                    list.add(template);
                }
            }

            return list;
        }
        catch (NullPointerException ex)
        {
            return new ArrayList<>();
        }
    }

    public static Bitmap GetTemplateImage(Context c, ArcGISFeatureLayer featureLayer, FeatureTemplate template, int sizeInDp)
    {
        Symbol templateSymbol = GetTemplateSymbol(featureLayer, template);

        final float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 25 dp at density 1.5 gives
        // 37.5 + 0.5 = 38 pixels for both sides of the square image.
        int sizeInPixels = (int) (sizeInDp * scale + 0.5f);

        return SymbolHelper.getLegendImage(templateSymbol, sizeInPixels, sizeInPixels);
    }

    public static Symbol GetTemplateSymbol(ArcGISFeatureLayer featureLayer, FeatureTemplate template)
    {
        // A throwaway feature is built from the template with null geometry, only so the layer's
        // renderer can resolve the symbol it would give such a feature.
        Graphic tempGraphic = featureLayer.createFeatureWithTemplate(template, null);

        Symbol templateSymbol = featureLayer.getRenderer().getSymbol(tempGraphic);

        return templateSymbol;
    }

    /**
     * Runs one envelope query against every ArcGISFeatureLayer in layers. onFinished fires once,
     * only after each collected layer has called back with success or failure. Null and hidden
     * layers are not collected, and with no collected layers onFinished fires at once with an
     * empty map. failOnError is passed on as clearFirst.
     */
    public static void IdentifyFromLayers(
        Point mapPoint,
        Layer[] layers,
        SpatialReference spatialReference,
        int radius,
        final IActionT<HashMap<ArcGISFeatureLayer, FeatureSet>> onFinished,
        final boolean failOnError)
    {
        // Envelope(center, width, height) takes radius as the full width and height, so radius 10
        // reaches 5 map units on each side of the point.
        Envelope envelope = new Envelope(mapPoint, radius, radius);

        final ArrayList<ArcGISFeatureLayer> searcableLayers = new ArrayList<>();
        // instanceof is false for null, so only non-null visible feature layers are counted; this
        // matches IdentifyFromLayer, which returns without any callback for null or hidden layers,
        // so the counter can still reach the layer count.
        for (Layer layer : layers)
            if (layer instanceof ArcGISFeatureLayer && layer.isVisible())
                searcableLayers.add((ArcGISFeatureLayer)layer);

        final Query query = new Query();
        query.setGeometry(envelope);
        // All fields and geometry are requested, with input and output in the same spatial
        // reference.
        query.setOutFields(new String[]{"*"});
        query.setInSpatialReference(spatialReference);
        query.setOutSpatialReference(spatialReference);
        query.setReturnGeometry(true);
        query.getObjectIdsInLong();

        final HashMap<ArcGISFeatureLayer, FeatureSet> returnMap = new HashMap<>();
        // The one-element array lets the lambdas below change one counter shared by every layer's
        // callbacks.
        final int[] finishedCounter = {0};
        IActionTG<ArcGISFeatureLayer,FeatureSet> success =
            (ArcGISFeatureLayer layer, FeatureSet result) ->
            {
                finishedCounter[0]++;
                returnMap.put(layer, result);
                // With three layers, onFinished fires on the third callback to arrive, whichever
                // layer sends it.
                if (finishedCounter[0] == searcableLayers.size())
                    onFinished.Do(returnMap);
            };

        IActionT<Throwable> failure =
            (Throwable t) ->
            {
                // A failed layer counts toward completion but adds no entry, so it is simply
                // absent from the map.
                finishedCounter[0]++;
                if (finishedCounter[0] == searcableLayers.size())
                    onFinished.Do(returnMap);
            };

        for(final ArcGISFeatureLayer findableLayer : searcableLayers)
            MapHelper.IdentifyFromLayer(findableLayer, query, success, failure, failOnError);
        // Checked after the loop because with no layers no callback would ever reach the counter
        // check.
        if (searcableLayers.isEmpty())
            onFinished.Do(returnMap);
    }

    /**
     * Same collection, counting and completion rules as IdentifyFromLayers, but one caller-built
     * query is sent to every layer.
     */
    public static void IdentifyFromLayersWithQuery(
            Query query,
            Layer[] layers,
            final IActionT<HashMap<ArcGISFeatureLayer, FeatureSet>> onFinished,
            final boolean failOnError)
    {
        final ArrayList<ArcGISFeatureLayer> searcableLayers = new ArrayList<>();
        for (Layer layer : layers)
            if (layer instanceof ArcGISFeatureLayer && layer.isVisible())
                searcableLayers.add((ArcGISFeatureLayer)layer);

        final HashMap<ArcGISFeatureLayer, FeatureSet> returnMap = new HashMap<>();
        final int[] finishedCounter = {0};
        IActionTG<ArcGISFeatureLayer,FeatureSet> success =
                (ArcGISFeatureLayer layer, FeatureSet result) ->
                {
                    finishedCounter[0]++;
                    returnMap.put(layer, result);
                    if (finishedCounter[0] == searcableLayers.size())
                        onFinished.Do(returnMap);
                };

        IActionT<Throwable> failure =
                (Throwable t) ->
                {
                    finishedCounter[0]++;
                    if (finishedCounter[0] == searcableLayers.size())
                        onFinished.Do(returnMap);
                };

        for(final ArcGISFeatureLayer findableLayer : searcableLayers)
            MapHelper.IdentifyFromLayer(findableLayer, query, success, failure, failOnError);
        if (searcableLayers.isEmpty())
            onFinished.Do(returnMap);
    }

    public static void IdentifyFromLayer(
        final ArcGISFeatureLayer layerToSearch,
        Query query,
        final IActionTG<ArcGISFeatureLayer,FeatureSet> onSuccess,
        final IActionT<Throwable> onError,
        final Boolean clearFirst)
    {
        // Null and hidden layers return here without calling either callback.
        if (layerToSearch == null)
            return;

        if (!layerToSearch.isVisible())
            return;

        // A null clearFirst counts as true.
        if (clearFirst == null || clearFirst)
            layerToSearch.clearSelection();

        // SELECTION_METHOD.NEW makes the query result replace the layer's selection; the found set
        // is handed to onSuccess together with the layer, so multi-layer callers can key results
        // by it.
        layerToSearch.selectFeatures(
            query,
            ArcGISFeatureLayer.SELECTION_METHOD.NEW,
            new CallbackListener<FeatureSet>()
            {
                @Override
                public void onCallback(FeatureSet featureSet)
                {
                    if (onSuccess != null)
                        onSuccess.Do(layerToSearch, featureSet);
                }

                @Override
                public void onError(Throwable throwable)
                {
                    if (onError != null)
                        onError.Do(throwable);
                }
            });
    }

    /**
     * Same as the five-argument overload, but it always clears the selection first and passes only
     * the feature set to onSuccess.
     */
    public static void IdentifyFromLayer(
            final ArcGISFeatureLayer layerToSearch,
            Query query,
            final IActionT<FeatureSet> onSuccess,
            final IActionT<Throwable> onError)
    {
        if (layerToSearch == null)
            return;

        if (!layerToSearch.isVisible())
            return;

        layerToSearch.clearSelection();

        layerToSearch.selectFeatures(
                query,
                ArcGISFeatureLayer.SELECTION_METHOD.NEW,
                new CallbackListener<FeatureSet>() {
                    @Override
                    public void onCallback(FeatureSet featureSet) {
                        if (onSuccess != null)
                            onSuccess.Do(featureSet);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (onError != null)
                            onError.Do(throwable);
                    }
                });
    }

    /**
     * Builds the same point-centred envelope query as IdentifyFromLayers, for a single layer.
     */
    public static void IdentifyFromLayer(
            Point mapPoint,
            ArcGISFeatureLayer layerToSearch,
            SpatialReference spatialReference,
            int radius,
            final IActionT<FeatureSet> onSuccess,
            final IActionT<Throwable> onError)
    {
        Envelope envelope = new Envelope(mapPoint, radius, radius);

        Query query = new Query();
        query.setGeometry(envelope);
        query.setOutFields(new String[]{"*"});
        query.setInSpatialReference(spatialReference);
        query.setOutSpatialReference(spatialReference);
        query.setReturnGeometry(true);
        query.getObjectIdsInLong();

        IdentifyFromLayer(layerToSearch, query, onSuccess, onError);
    }

    /**
     * Scans every graphic id of the layer for the graphic whose object id attribute equals that of
     * foundGraphic, such as a feature from a query result. Returns null when foundGraphic has no
     * object id value or no graphic matches; ids that no longer resolve to a graphic are skipped.
     */
    public static Graphic getGraphicFromLayer(ArcGISFeatureLayer layer,
                                                        Graphic foundGraphic)
    {
        int[] graphicIDs = layer.getGraphicIDs();
        String objectIdField = layer.getObjectIdField();
        Object correctObjectIdValue = foundGraphic.getAttributeValue(objectIdField);

        if (correctObjectIdValue == null)
            return null;

        for (int i = 0; i < graphicIDs.length; i++)
        {
            Graphic g = layer.getGraphic(graphicIDs[i]);
            if (g == null)
                continue;

            Object gValue = g.getAttributeValue(objectIdField);
            if (HelperMethods.isEqual(correctObjectIdValue, gValue))
                return g;
        }

        return null;
    }

    public static boolean IsEnveloperInsideExtent(Envelope envelope, Envelope extent)
    {
        // Only the envelope's center is tested, so an envelope that sticks halfway out of the
        // extent still counts as inside while its center lies within it.
        Point center = envelope.getCenter();
        boolean isContained = extent.contains(center);
        if (isContained)
            return true;

        return false;
    }

    public static boolean isImageUrl(String url)
    {
        // Matches only when the last path segment is exactly ImageServer, case-sensitive.
        // String.split drops trailing empty strings, so a URL ending in ImageServer/ matches too,
        // while one with a query string after the name does not.
        String[] array = url.split("/");
        String lastNode = array[array.length - 1];
        return !TextUtils.isEmpty(lastNode) && lastNode.equals("ImageServer");
    }

    public static boolean IsFeatureLayer(String url)
    {
        // Same last-segment test as isImageUrl, here for FeatureServer.
        String[] array = url.split("/");
        String lastNode = array[array.length - 1];
        return !TextUtils.isEmpty(lastNode) && lastNode.equals("FeatureServer");
    }

    /**
     * Points come back unchanged, multipoints give their first point, and MultiPath geometries
     * (polylines, polygons) give their first vertex; any other geometry, such as an envelope,
     * yields a new point at the center of its bounding envelope.
     */
    public static Point GetPointFromGometry(Geometry geometry)
    {
        if (geometry instanceof Point)
        {
            return (Point)geometry;
        }

        if (geometry instanceof MultiPoint)
        {
            MultiPoint mp = (MultiPoint)geometry;
            return mp.getPoint(0);
        }

        if (geometry instanceof MultiPath)
        {
            MultiPath mp = (MultiPath)geometry;
            return mp.getPoint(0);
        }

        Envelope envelopeForPoint = new Envelope();
        geometry.queryEnvelope(envelopeForPoint);
        Point referencePoint = new Point();
        referencePoint.setX(envelopeForPoint.getCenterX());
        referencePoint.setY(envelopeForPoint.getCenterY());
        return referencePoint;
    }
}
