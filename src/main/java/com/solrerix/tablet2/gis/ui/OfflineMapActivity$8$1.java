/*
 * Creates a work order for the default category at an x/y point in the background. The returned
 * key opens the default form. On error the user is informed, the error is logged, and the
 * create-from-XY tap listener is reinstalled.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;
import android.view.View;

import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;

class OfflineMapActivity$8$1 extends FetchTask<OfflineObjectKey> {
	final OfflineMapActivity$8 outer;
	final String categoryCode;
	final double x;
	final double y;

	OfflineMapActivity$8$1(OfflineMapActivity$8 paramOuter, Context paramContext, String paramString, double paramDouble1, double paramDouble2) {
		super(paramContext);
		outer = paramOuter;
		categoryCode = paramString;
		x = paramDouble1;
		y = paramDouble2;
	}

	protected OfflineObjectKey Get() throws Exception {
		return outer.activity._createFromMapOfflineService.CreateWorkOrderFrom(categoryCode, x, y);
	}

	protected void resultReceived(FetchTaskResult<OfflineObjectKey> result) {
		// Progress is hidden before branching, so it clears on success and on failure.
		outer.activity._progress.setVisibility(View.GONE);
		if (result.Error != null) {
			outer.activity._feedback.InformUser("There was a problem creating the work order. See log for details.");
			outer.activity._logging.Log("Offline Map", "Create Work Order", result.Error);
			// Reinstalling CreateWOXY_Tapped lets the user tap again after a failed create.
			outer.activity.map.setOnSingleTapListener(outer.activity.CreateWOXY_Tapped);
		} else {
			outer.activity._formProvider.ShowDefaultForm(outer.activity, result.Value);
		}
	}
}
