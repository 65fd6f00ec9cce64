/*
 * Builds and runs identify and query requests against map and feature services. Each method
 * chooses credentials the same way: explicit UserCredentials come first; otherwise a token account
 * is built from the selected service's user name, password and token URL when all three are
 * non-empty; otherwise the request is anonymous. The identify methods block and return raw results
 * around a geometry, using a screen-scaled tolerance. ExecuteQueryOnList turns a list of assets
 * into one IN clause on their ids, while ExecuteQuery runs a where clause supplied by the caller.
 * GetNearestAssetType queries asynchronously within a 10 m buffer and hands the closest feature to
 * a callback. All methods are static.
 */
package com.solrerix.tablet2.gis.services;

import android.util.DisplayMetrics;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.FeatureSet;
import com.esri.core.tasks.SpatialRelationship;
import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.identify.IdentifyTask;
import com.esri.core.tasks.query.QueryParameters;
import com.esri.core.tasks.query.QueryTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionT;
import com.solrerix.core.ILoggingService;
import com.solrerix.rest.core.ShowInMapAssetData;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.MapSetupService;
import com.solrerix.tablet2.gis.ui.FeatureMapCallout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Future;

public class QueryService
{
	/**
	 * Overload with no service and no credentials, so the task always runs anonymously.
	 */
	public static IdentifyResult[] ExecuteIdentify(Point point, MapView map, DisplayMetrics displayMetrics, final String Url, final boolean useVisibleExtentIfPossible) throws Exception
	{
		return ExecuteIdentify(point, map, displayMetrics, Url, null, null, useVisibleExtentIfPossible);
	}

	public static IdentifyResult[] ExecuteIdentify(Point point, MapView map, DisplayMetrics displayMetrics, final String Url, MapSetupService selectedService, UserCredentials userCredentials, final boolean useVisibleExtentIfPossible) throws Exception
	{
		IdentifyParameters params = new IdentifyParameters();
		// The tolerance is 15 density-independent pixels scaled to physical pixels. For example, a
		// density of 2.0 gives 30. The cast truncates, so a density of 1.33 gives 15 × 1.33 =
		// 19.95, which becomes 19.
		params.setTolerance((int) (15 * displayMetrics.density));
		params.setDPI(displayMetrics.densityDpi);
		params.setLayerMode(1);
		params.setGeometry(point);
		params.setSpatialReference(map.getSpatialReference());
		// The map's pixel size, together with the extent below, lets the service turn the pixel
		// tolerance into map units.
		params.setMapHeight(map.getHeight());
		params.setMapWidth(map.getWidth());

		// The visible extent is reduced to its bounding envelope; without this flag, the map's
		// maximum extent is sent instead.
		if (useVisibleExtentIfPossible)
		{
			Envelope mapEnvelope = new Envelope();
			map.getExtent().queryEnvelope(mapEnvelope);
			params.setMapExtent(mapEnvelope);
		}
		else
			params.setMapExtent(map.getMaxExtent());

		IdentifyTask task;
		// Explicit credentials win. The request is anonymous when the service, user name, password
		// or token URL is null or empty. Otherwise a token account is built from the service.
		if (userCredentials != null)
			task = new IdentifyTask(Url, userCredentials);
		else if ((selectedService == null || selectedService.UserName == null || selectedService.UserName.isEmpty()) 
				|| (selectedService.Password == null || selectedService.Password.isEmpty()) 
				|| selectedService.TokenServiceUrl == null || selectedService.TokenServiceUrl.isEmpty())
			task = new IdentifyTask(Url);
		else
		{
			UserCredentials credentials = new UserCredentials();
			credentials.setUserAccount(selectedService.UserName, selectedService.Password);
			credentials.setTokenServiceUrl(selectedService.TokenServiceUrl);
			task = new IdentifyTask(Url, credentials);
		}

		// Blocks until the service answers, and errors reach the caller.
		IdentifyResult[] results = task.execute(params);
		return results;
	}

	/**
	 * Works like ExecuteIdentify but limits the request to one layer index and always targets
	 * selectedService.Url, so selectedService must be non-null even when credentials are given.
	 */
	public static IdentifyResult[] ExecuteIdentifyForSingleType(Geometry point, MapView map, DisplayMetrics displayMetrics, final int layerIndex, MapSetupService selectedService, final boolean useVisibleExtentIfPossible, UserCredentials credentials) throws Exception
	{
		IdentifyParameters params = new IdentifyParameters();
		params.setTolerance((int) (15 * displayMetrics.density));
		params.setDPI(displayMetrics.densityDpi);
		params.setLayerMode(1);
		params.setGeometry(point);
		params.setSpatialReference(map.getSpatialReference());
		params.setMapHeight(map.getHeight());
		params.setMapWidth(map.getWidth());

		params.setLayers(new int[] {layerIndex});

		if (useVisibleExtentIfPossible)
		{
			Envelope mapEnvelope = new Envelope();
			map.getExtent().queryEnvelope(mapEnvelope);
			params.setMapExtent(mapEnvelope);
		}
		else
			params.setMapExtent(map.getMaxExtent());

		IdentifyTask task;
		if (credentials != null)
			task = new IdentifyTask(selectedService.Url, credentials);
		else if ((selectedService.UserName == null || selectedService.UserName.isEmpty()) || (selectedService.Password == null || selectedService.Password.isEmpty()) || (selectedService.TokenServiceUrl == null || selectedService.TokenServiceUrl.isEmpty()))
			task = new IdentifyTask(selectedService.Url);
		else
		{
			// Reuses the credentials parameter to hold the built account; the caller's own
			// reference is unaffected.
			credentials = new UserCredentials();
			credentials.setUserAccount(selectedService.UserName, selectedService.Password);
			credentials.setTokenServiceUrl(selectedService.TokenServiceUrl);
			task = new IdentifyTask(selectedService.Url, credentials);
		}

		IdentifyResult[] results = task.execute(params);
		return results;
	}

	/**
	 * assetList must not be empty, because get(0) throws. The URL and field label of the first
	 * entry apply to every asset. Returns null if the query fails, and logs the error when a log
	 * service is given.
	 */
	public static FeatureResult ExecuteQueryOnList(ArrayList<ShowInMapAssetData> assetList, SpatialReference SpatialRef, MapSetupService selectedService, UserCredentials credentials, ILoggingService logService, FeedbackService feedbackService) throws EsriSecurityException
	{
		// Collects a comma-separated id list. Common ids are quoted; ids taken from where clauses
		// are copied unquoted. For example, common ids A and B plus a clause "Id = 7" give
		// "'A','B',7,".
		String sWhereClause = "";
		QueryTask queryTask;

		ShowInMapAssetData firstEntryInList = assetList.get(0);
		String queryURL = firstEntryInList.Url;
		String fieldLabel = firstEntryInList.FieldLabel;

		for(ShowInMapAssetData asset : assetList)
		{
			// use the common id when present, otherwise take the value from the asset's where clause
			if(asset.WorkAssetCommonId != null)	{
				sWhereClause += "'" + asset.WorkAssetCommonId.toString() + "',";
			}
			else
			{
				// Expects a clause of the form field = value. Text after a second "=" is dropped,
				// and a clause without "=" throws ArrayIndexOutOfBoundsException, which is not
				// caught here.
				String[] whereComponents = asset.WhereClause.split("=");
				String instanceId = whereComponents[1].trim();
				sWhereClause += instanceId + ",";
			}


		}

		if (credentials != null)
			queryTask = new QueryTask(queryURL, credentials);
		else if ((selectedService == null || selectedService.UserName == null || selectedService.UserName.isEmpty()) || (selectedService.Password == null || selectedService.Password.isEmpty()) || (selectedService.TokenServiceUrl == null || selectedService.TokenServiceUrl.isEmpty()))
			queryTask = new QueryTask(queryURL);
		else
		{
			UserCredentials userCredentials = new UserCredentials();
			userCredentials.setUserAccount(selectedService.UserName, selectedService.Password);
			userCredentials.setTokenServiceUrl(selectedService.TokenServiceUrl);
			queryTask = new QueryTask(queryURL, userCredentials);
		}

		//do some magic to turn it into a where clause on instance ids
		if(sWhereClause.length() > 0)
			sWhereClause = fieldLabel + " in ("+sWhereClause.substring(0, sWhereClause.length() - 1) + ")";

		// make search and add it to the where clause
		QueryParameters qParameters = new QueryParameters();
		// Geometry and all fields are requested, and results are projected into SpatialRef.
		qParameters.setWhere(sWhereClause);
		qParameters.setReturnGeometry(true);

		// sets out fields to all
		qParameters.setOutFields(new String[] {"*"});

		// set the output sp ref
		qParameters.setOutSpatialReference(SpatialRef);

		FeatureResult fResult;
		try
		{
			fResult = queryTask.execute(qParameters);
		}
		catch(Exception ex)
		{
			if (logService != null)
				logService.Log("Map", "Querying Asset...", ex);
			return null;
		}

		return fResult;
	}

	/**
	 * Uses the ags query task, which returns a FeatureSet instead of a FeatureResult, and passes
	 * the where clause unchanged. logService must be non-null, because the failure path calls it
	 * without a check.
	 */
	public static FeatureSet ExecuteQuery(String queryURL, String where, SpatialReference SpatialRef, MapSetupService selectedService, UserCredentials credentials, final ILoggingService logService, FeedbackService feedbackService) throws EsriSecurityException
	{
		com.esri.core.tasks.ags.query.QueryTask queryTask;
		if (credentials != null)
			queryTask = new com.esri.core.tasks.ags.query.QueryTask(queryURL, credentials);
		else if ((selectedService == null || selectedService.UserName == null || selectedService.UserName.isEmpty()) || (selectedService.Password == null || selectedService.Password.isEmpty()) || (selectedService.TokenServiceUrl == null || selectedService.TokenServiceUrl.isEmpty()))
			queryTask = new com.esri.core.tasks.ags.query.QueryTask(queryURL);
		else
		{
			UserCredentials userCredentials = new UserCredentials();
			userCredentials.setUserAccount(selectedService.UserName, selectedService.Password);
			userCredentials.setTokenServiceUrl(selectedService.TokenServiceUrl);
			queryTask = new com.esri.core.tasks.ags.query.QueryTask(queryURL, userCredentials);
		}

		// make search and add it to the where clause
		com.esri.core.tasks.ags.query.Query qParameters = new com.esri.core.tasks.ags.query.Query();
		qParameters.setWhere(where);
		qParameters.setReturnGeometry(true);

		// sets out fields to all
		qParameters.setOutFields(new String[] {"*"});

		// set the output sp ref
		qParameters.setOutSpatialReference(SpatialRef);

		FeatureSet fResult = null;
		try
		{
			fResult = queryTask.execute(qParameters);
		}
		catch(Exception ex)
		{
			// Any exception from execute is logged and turned into a null result.
			logService.Log("Map", "Querying Asset...", ex);
			return null;
		}

		return fResult;
	}

	/**
	 * Returns the pending Future at once. Results arrive on onSuccess as a callout for the nearest
	 * feature, or as null when nothing intersects the buffer; request failures go to onError.
	 */
	public static Future<FeatureResult> GetNearestAssetType(Point loc, final SpatialReference latFonSpatialRef, MapSetupService selectedService, MapServiceDetailLayer selectedDetailLayer, UserCredentials credentials, IActionT<FeatureMapCallout> onSuccess, IActionT<Throwable> onError) throws EsriSecurityException, Exception
	{
		final int searchRadiusInMeters = 10;

		// convert geometry (x,y) into websMercator spatial reference which works with meters
		final SpatialReference websMercatorSpatialReference = SpatialReference.create(3857);
		// Projecting into Web Mercator makes the coordinate units metres, so the buffer radius and
		// the distance comparison below are both measured in that projection's metres.
		final Geometry originGeoWebMer = GeometryEngine.project(loc, latFonSpatialRef, websMercatorSpatialReference);

		// create a polygon buffer around inital point.
		final Polygon locationBufferPolygon = GeometryEngine.buffer(originGeoWebMer,websMercatorSpatialReference, ((Integer)searchRadiusInMeters).doubleValue(), null);

		// create a query against the given point within a buffered polygon in a QueryTask
		final String queryURL = selectedDetailLayer.Url;
		QueryTask queryTask;
		if (credentials != null)
			queryTask = new QueryTask(queryURL, credentials);
		else if ((selectedService == null || selectedService.UserName == null || selectedService.UserName.isEmpty()) || (selectedService.Password == null || selectedService.Password.isEmpty()) || (selectedService.TokenServiceUrl == null || selectedService.TokenServiceUrl.isEmpty()))
			queryTask = new QueryTask(queryURL);
		else
		{
			UserCredentials userCredentials = new UserCredentials();
			userCredentials.setUserAccount(selectedService.UserName, selectedService.Password);
			userCredentials.setTokenServiceUrl(selectedService.TokenServiceUrl);
			queryTask = new QueryTask(queryURL, userCredentials);
		}

		// init parameters
		QueryParameters params = new QueryParameters();
		params.setGeometry(locationBufferPolygon);
		params.setInSpatialReference(websMercatorSpatialReference);
		// Results come back in the caller's spatial reference, so each feature is projected again
		// before its distance is measured.
		params.setOutSpatialReference(latFonSpatialRef);
		params.setSpatialRelationship(SpatialRelationship.INTERSECTS);
		params.setOutFields(new String[] {"*"});
		params.setReturnGeometry(true);

		Future<FeatureResult> returnResult = queryTask.execute(params, new CallbackListener<FeatureResult>()
				{
					@Override
					public void onError(Throwable error)
					{
						onError.Do(error);
					}

					@Override
					public void onCallback(FeatureResult queryResults)
					{
						// No features is reported as success with null, which is kept separate
						// from onError.
						if( queryResults.featureCount() <= 0)
						{
							onSuccess.Do(null);
							return;
						}

						// if there was results then loop through to calc the closest
						Feature closest = null;
						Double smallestDistance = null;

						Iterator<Object> features = queryResults.iterator();
						while(features.hasNext())
						{
							Feature f = (Feature) features.next();

							Geometry featureGeoWebMer = GeometryEngine.project(f.getGeometry(), latFonSpatialRef, websMercatorSpatialReference);
							// The shortest distance between the two geometries, so a line or
							// polygon is measured by its nearest part.
							Double y = GeometryEngine.distance(featureGeoWebMer, originGeoWebMer, websMercatorSpatialReference);
							// Only a strictly smaller distance replaces the current best, so on a
							// tie the earlier feature wins. The boxed Double being null marks that
							// no feature has been seen yet.
							if (smallestDistance == null || y < smallestDistance)
							{
								smallestDistance = y;
								closest = f;
							}
						}

						// The callout is built from the closest feature, the service and the
						// layer, and it also gets the query result's display field name.
						FeatureMapCallout featurePopup = new FeatureMapCallout(closest, selectedService, selectedDetailLayer);
						featurePopup.DisplayFieldName = queryResults.getDisplayFieldName();
						onSuccess.Do(featurePopup);

						return;
					}
				}
				);

		return returnResult;
	}
}
