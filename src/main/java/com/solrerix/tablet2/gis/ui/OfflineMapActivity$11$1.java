package com.solrerix.tablet2.gis.ui;

import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;

/**
 * Results are read through the returned Future, so both callbacks stay empty.
 */
class OfflineMapActivity$11$1 implements CallbackListener<FeatureResult> {
	OfflineMapActivity$11$1(OfflineMapActivity$11 paramOuter) {
	}

	public void onCallback(FeatureResult paramFeatureResult) {
		// nothing to do here
	}

	public void onError(Throwable paramThrowable) {
		// nothing to do here
	}
}
