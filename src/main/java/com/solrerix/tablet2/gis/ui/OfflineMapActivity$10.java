/*
 * Refreshes one offline layer after an internet connectivity check. On failure the user is told a
 * connection is required. On success progress is shown and a new GeodatabaseSyncTask, built from
 * the layer's OfflineURL, regenerates the layer over the map info's original extent.
 */
package com.solrerix.tablet2.gis.ui;

import android.view.View;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.geodatabase.GeodatabaseSyncTask;
import com.solrerix.android.core.providers.InternetConnectivityCheckProvider;
import com.solrerix.tablet2.gis.OfflineLayer;

class OfflineMapActivity$10 implements InternetConnectivityCheckProvider.ConnectionCheckHandler {
	final OfflineMapActivity activity;
	final OfflineLayer layer;

	OfflineMapActivity$10(OfflineMapActivity paramOfflineMapActivity, OfflineLayer paramOfflineLayer) {
		activity = paramOfflineMapActivity;
		layer = paramOfflineLayer;
	}

	public void onFailure() {
		activity._feedback.InformUser("An internet connection is required to refresh offline data.");
	}

	public void onSuccess() {
		activity._progress.setVisibility(View.VISIBLE);
		// The spatial reference comes from the map info's WKID. The trailing true is the
		// refreshing flag handed to CreateGeodatabase.
		activity.CreateGeodatabase(new GeodatabaseSyncTask(layer.OfflineURL, null), activity._offlineMapInfo.GetOriginalExtent(), SpatialReference.create(activity._offlineMapInfo.WKID), layer, true);
	}
}
