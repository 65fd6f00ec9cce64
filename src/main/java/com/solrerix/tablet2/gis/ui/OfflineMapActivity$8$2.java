/*
 * Creates requests for the default category at an x/y point in the background. On success the
 * first returned key opens in the default form. On error the user is informed, the error is
 * logged, and the create-from-XY tap listener is put back.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;
import android.view.View;

import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;

import java.util.ArrayList;

class OfflineMapActivity$8$2 extends FetchTask<ArrayList<OfflineObjectKey>> {
	final OfflineMapActivity$8 outer;
	final String categoryCode;
	final double x;
	final double y;

	OfflineMapActivity$8$2(OfflineMapActivity$8 paramOuter, Context paramContext, String paramString, double paramDouble1, double paramDouble2) {
		super(paramContext);
		outer = paramOuter;
		categoryCode = paramString;
		x = paramDouble1;
		y = paramDouble2;
	}

	protected ArrayList<OfflineObjectKey> Get() throws Exception {
		return outer.activity._createFromMapOfflineService.CreateRequestFrom(categoryCode, x, y);
	}

	protected void resultReceived(FetchTaskResult<ArrayList<OfflineObjectKey>> result) {
		// Progress is hidden first, whichever branch follows.
		outer.activity._progress.setVisibility(View.GONE);
		if (result.Error != null) {
			outer.activity._feedback.InformUser("There was a problem creating the request. See log for details.");
			outer.activity._logging.Log("Offline Map", "Create Request", result.Error);
			outer.activity.map.setOnSingleTapListener(outer.activity.CreateWOXY_Tapped);
		} else {
			// Only the first key of the returned list is shown.
			outer.activity._formProvider.ShowDefaultForm(outer.activity, result.Value.get(0));
		}
	}
}
