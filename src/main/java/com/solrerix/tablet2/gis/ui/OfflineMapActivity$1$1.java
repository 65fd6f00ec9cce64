/*
 * Handles the outcome of a geodatabase generation. Success is ignored here; an error increments
 * the activity's shared download counter, then reports and logs the throwable.
 */
package com.solrerix.tablet2.gis.ui;

import com.esri.core.map.CallbackListener;

class OfflineMapActivity$1$1 implements CallbackListener<String> {
	final OfflineMapActivity$1 outerTask;

	OfflineMapActivity$1$1(OfflineMapActivity$1 paramOuterTask) {
		outerTask = paramOuterTask;
	}

	public void onCallback(String paramString) {
	}

	public void onError(final Throwable paramThrowable) {
		outerTask.activity._downloadedCount++;
		// Feedback and logging are posted with runOnUiThread because user-facing feedback must run
		// on the Android UI thread.
		outerTask.activity._activity.runOnUiThread(new Runnable() {
			public void run() {
				outerTask.activity._feedback.InformUser(paramThrowable.toString());
				outerTask.activity._logging.Log("Offline map", "CreateGeodatabase", paramThrowable);
			}
		});
	}
}
