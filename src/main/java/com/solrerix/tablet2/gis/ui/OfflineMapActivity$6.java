/*
 * Query callback that ignores results. On error it hides the activity's progress indicator and
 * logs the throwable under "Querying Data", both on the UI thread.
 */
package com.solrerix.tablet2.gis.ui;

import android.view.View;

import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;

class OfflineMapActivity$6 implements CallbackListener<FeatureResult> {
	final OfflineMapActivity activity;

	OfflineMapActivity$6(OfflineMapActivity paramOfflineMapActivity) {
		activity = paramOfflineMapActivity;
	}

	public void onCallback(FeatureResult paramFeatureResult) {
	}

	public void onError(final Throwable paramThrowable) {
		activity._activity.runOnUiThread(() -> {
			activity._progress.setVisibility(View.GONE);
			activity._logging.Log("Offline Map", "Querying Data", paramThrowable);
		});
	}
}
