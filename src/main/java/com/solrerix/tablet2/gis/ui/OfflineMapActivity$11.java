/*
 * Produces, for a given feature table, a tap listener that adds features near the tap to the
 * multi-select fragment. The tap is converted to a map point and buffered by 30 in
 * Unit.create(9002). The buffer becomes the geometry of an all-fields query that returns geometry
 * in the map's spatial reference. The listener waits on the query's Future, keeps only Feature
 * items, and hides the fragment's progress indicator on every path, including a null table.
 */
package com.solrerix.tablet2.gis.ui;

import android.util.DisplayMetrics;
import android.view.View;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Unit;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;
import com.solrerix.core.IFuncT;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

class OfflineMapActivity$11 implements IFuncT<GeodatabaseFeatureTable, OnSingleTapListener> {
	final OfflineMapActivity activity;

	OfflineMapActivity$11(OfflineMapActivity paramOfflineMapActivity) {
		activity = paramOfflineMapActivity;
	}

	@SuppressWarnings({ "unchecked" })
	public OnSingleTapListener Do(GeodatabaseFeatureTable paramGeodatabaseFeatureTable) {
		// Progress is shown first, so each branch below must hide it again.
		return (OnSingleTapListener) (paramFloat1, paramFloat2) -> {
			activity._multiSelectFragment._progress.setVisibility(View.VISIBLE);

			DisplayMetrics localDisplayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);

			Point localPoint = activity.map.toMapPoint(new Point(paramFloat1, paramFloat2));
			if (paramGeodatabaseFeatureTable != null) {
				QueryParameters localQueryParameters = new QueryParameters();
				localQueryParameters.setReturnGeometry(true);
				localQueryParameters.setOutFields(new String[] { "*" });
				localQueryParameters.setOutSpatialReference(activity.map.getSpatialReference());
				localQueryParameters.setGeometry(GeometryEngine.buffer(localPoint, activity.map.getSpatialReference(), 30.0D, Unit.create(9002)));

				// The listener passed here does nothing. The features are read from the returned
				// Future instead.
				Future<?> localFuture = paramGeodatabaseFeatureTable.queryFeatures(localQueryParameters, new OfflineMapActivity$11$1(this));
				try {
					// get() blocks inside the tap handler until the query finishes.
					Object queryResult = localFuture.get();
					ArrayList<Feature> localArrayList = new ArrayList<>();
					// Only items that are Feature instances are collected. An empty list is never
					// passed to AddToMultiSelectList.
					for (Object item : (FeatureResult)queryResult)
						if ((item instanceof Feature))
							localArrayList.add((Feature) item);

					if (localArrayList.size() > 0)
						activity._multiSelectFragment.AddToMultiSelectList(localArrayList);

					activity._multiSelectFragment._progress.setVisibility(View.GONE);
				} catch (InterruptedException localInterruptedException) {
					localInterruptedException.printStackTrace();
					activity._multiSelectFragment._progress.setVisibility(View.GONE);
				} catch (ExecutionException localExecutionException) {
					localExecutionException.printStackTrace();
					activity._multiSelectFragment._progress.setVisibility(View.GONE);
				}
			} else {
				activity._multiSelectFragment._progress.setVisibility(View.GONE);
			}
		};
	}
}
