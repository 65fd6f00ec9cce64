/*
 * Downloads one offline layer as a geodatabase. Get fetches the feature service info, projects the
 * requested envelope into the service's spatial reference, deletes any existing file at the target
 * path, and waits on generateGeodatabase for the path it produces. A status callback increments
 * the activity's shared _downloadedCount on "Completed". Once that count equals _totalToDownload,
 * the callback hides progress and announces completion on the UI thread. resultReceived then
 * stores the path on the layer, persists it and opens the geodatabase, or reports the error.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;
import android.view.View;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.GeodatabaseStatusCallback;
import com.esri.core.tasks.geodatabase.GeodatabaseSyncTask;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.core.HelperMethods;
import com.solrerix.tablet2.gis.OfflineLayer;

import java.io.File;

class OfflineMapActivity$1 extends FetchTask<String> {
	final OfflineMapActivity activity;
	final OfflineLayer offlineLayer;
	final GeodatabaseSyncTask gdbTask;
	final Envelope envelope;
	final SpatialReference spatialReference;
	/**
	 * Passed unchanged to OpenGeodatabase once the path arrives.
	 */
	final boolean isRefreshing;

	OfflineMapActivity$1(OfflineMapActivity paramOfflineMapActivity, Context paramContext, OfflineLayer paramOfflineLayer, GeodatabaseSyncTask paramGeodatabaseSyncTask, Envelope paramEnvelope, SpatialReference paramSpatialReference, boolean paramBoolean) {
		super(paramContext);
		activity = paramOfflineMapActivity;
		offlineLayer = paramOfflineLayer;
		gdbTask = paramGeodatabaseSyncTask;
		envelope = paramEnvelope;
		spatialReference = paramSpatialReference;
		isRefreshing = paramBoolean;
	}

	/**
	 * Returns the path from generateGeodatabase, or null when no service info comes back;
	 * resultReceived then reports that the data could not be loaded.
	 */
	protected String Get() throws Exception {
		if (activity._userSettings.EnableFullLogging)
			activity._logging.Log("Offline Map", "Downloading Geodatabase", "Starting Geodatabase download.", "Downloading " + offlineLayer.Name + " from " + offlineLayer.OfflineURL);
		// When no service info comes back, nothing is generated and Get falls through to return
		// null.
		FeatureServiceInfo localFeatureServiceInfo = this.gdbTask.fetchFeatureServiceInfo();
		if (localFeatureServiceInfo != null){
			// Project the Envelope and specify the geometry, along with
			// the spatial reference in the service info.
			Geometry localGeometry = GeometryEngine.project(envelope, spatialReference, localFeatureServiceInfo.getSpatialReference());
			GenerateGeodatabaseParameters localGenerateGeodatabaseParameters = new GenerateGeodatabaseParameters(localFeatureServiceInfo, localGeometry, localFeatureServiceInfo.getSpatialReference());
			// The extent and query use the service's reference, but output is written in the
			// caller's spatial reference.
			localGenerateGeodatabaseParameters.setOutSpatialRef(spatialReference);
			OfflineMapActivity$1$1 callbackListener = new OfflineMapActivity$1$1(this);
			// Several downloads share _downloadedCount and _totalToDownload, and the error
			// listener also increments the counter. With a total of 3, only the third "Completed"
			// status makes 3 == 3 and shows the message.
			GeodatabaseStatusCallback geodatabaseStatusCallback = (GeodatabaseStatusCallback) geodatabaseStatusInfo -> {
				if (geodatabaseStatusInfo.getStatus().getValue().equals("Completed")) {
					if (activity._userSettings.EnableFullLogging)
						activity._logging.Log("Offline Map", "Downloading Geodatabase", "Geodatabase Download Complete.", "Finished downloading " + offlineLayer.Name);

					activity._downloadedCount++;
					if (activity._totalToDownload == activity._downloadedCount) {
						activity._activity.runOnUiThread(() -> {
							activity._progress.setVisibility(View.GONE);

							if (activity._progressDialog.isShowing())
								activity._progressDialog.dismiss();

							activity._feedback.InformUser("Offline map download complete.");
						});
					}
				}
			};

			// The name goes straight after GDBFILENAME. For a layer named "Parcels" the path is
			// GDBFILENAME + "Parcels.geodatabase".
			String str = OfflineMapActivity.GDBFILENAME + offlineLayer.Name + ".geodatabase";
			File file = new File(str);

			// Any earlier file at the path is removed before regenerating. The parent directories
			// are created if absent, so generation has somewhere to write.
			HelperMethods.deleteDirectoryOrFile(file);
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();

			// get() blocks until generation ends. The string it yields becomes result.Value in
			// resultReceived.
			return gdbTask.generateGeodatabase(localGenerateGeodatabaseParameters, str, false, geodatabaseStatusCallback, callbackListener).get();
		}
		return null;
	}

	/**
	 * There are three outcomes for a non-null result: an error hides progress and reports, a path
	 * is saved and opened, and a null value reports "Data could not be loaded".
	 */
	protected void resultReceived(FetchTaskResult<String> result) {
		if (result != null)
			if ((result.Error != null)) {
				activity._progress.setVisibility(View.GONE);
				if (activity._progressDialog.isShowing())
					activity._progressDialog.dismiss();
				activity._feedback.InformUser("A problem occurred while attempting to get offline data. See log for details.");
				activity._logging.Log("Offline Map", offlineLayer.OfflineURL, result.Error);
			} else if ((result.Value != null)) {
				if (activity._userSettings.EnableFullLogging)
					activity._logging.Log("Offline Map", "Geodatabase generated", "Geodatabase was generated.", "the Layer: " + offlineLayer.Name + ", is having its Offline path set to: " + result.Value);

				// Order matters: the path is set on the layer before the repository update
				// persists it and before OpenGeodatabase uses it.
				offlineLayer.OfflinePath = result.Value;
				activity._offlineLayerSQLRepository.Update(offlineLayer);
				activity.OpenGeodatabase(offlineLayer, isRefreshing);
			} else
				activity._feedback.InformUser("Data could not be loaded.");
		else if (activity._userSettings.EnableFullLogging)
			activity._logging.Log("Offline Map", "Geodatabase generated", "Geodatabase was generated.", "It looks like a geodatabase was created, But the creation didnt give use a valid response, so we can't use it.");
	}
}
