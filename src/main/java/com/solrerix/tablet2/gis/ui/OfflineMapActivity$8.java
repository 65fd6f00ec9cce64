/*
 * Handles a tap in create-from-XY mode. Online dashboards are refused. Otherwise the tap becomes a
 * map point, projected into the operational WKID when the map uses another, and a dialog offers
 * work order or request creation. Each choice rechecks offline state, the default category and the
 * default form for its module: 48 for work orders, 50 for requests. It then opens the
 * add-to-work-order popup when work order controllers exist, or starts a background create task.
 * Failure paths restore CreateWOXY_Tapped.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.R;

class OfflineMapActivity$8 implements OnSingleTapListener {
	 final OfflineMapActivity activity;

	OfflineMapActivity$8(OfflineMapActivity paramOfflineMapActivity) {
		activity = paramOfflineMapActivity;
	}

	public void onSingleTap(float paramFloat1, float paramFloat2) {
		if (!activity._offlineStateProvider.getIsOffline()) {
			activity._feedback.InformUser("The dashboard is currently online. You must take the dashboard offline to add data.");
			return;
		}
		// The listener is cleared while the dialog is built and reinstalled after the dialog is
		// shown.
		activity.map.setOnSingleTapListener(null);

		Point localPoint = activity.map.toMapPoint(new Point(paramFloat1, paramFloat2));
		// Displayed and submitted coordinates are in the operational WKID. When the map's WKID
		// differs, the point is projected first.
		if (activity.map.getSpatialReference().getID() != activity._offlineMapInfo.OperationalWKID) {
			localPoint = (Point)GeometryEngine.project(localPoint, activity.map.getSpatialReference(), SpatialReference.create(activity._offlineMapInfo.OperationalWKID));
		}

		AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
		View localView = LayoutInflater.from(activity).inflate(R.layout.create_workorder_request, null);

		((TextView) localView.findViewById(R.id.create_header)).setText("Create From XY");
		((TextView) localView.findViewById(R.id.create_messagetext)).setText("What would you like to do with this location?");
		((TextView) localView.findViewById(R.id.create_valuetext)).setText("X: " + localPoint.getX() + "\nY: " + localPoint.getY());

		final double pointX = localPoint.getX();
		final double pointY = localPoint.getY();
		final Point tappedPoint = localPoint;
		// The one-element array lets the click lambdas reach the dialog, which is only assigned
		// when it is shown at the end.
		final AlertDialog[] shownDialog = new AlertDialog[1];

		((ImageView) localView.findViewById(R.id.create_workorder)).setOnClickListener((v) -> {
			shownDialog[0].dismiss();
			// Offline state is checked again because it may have changed while the dialog was
			// open.
			if (!activity._offlineStateProvider.getIsOffline()) {
				activity._feedback.InformUser("The dashboard is currently online. You must take the dashboard offline to add data.");
				activity.map.setOnSingleTapListener(activity.CreateWOXY_Tapped);
				return;
			}
			if (activity._userSettings.DefaultCategory == null) {
				activity._feedback.InformUser("A category cannot be found. Unable to create Work Order.");
				activity.map.setOnSingleTapListener(activity.CreateWOXY_Tapped);
				return;
			}

			String str = activity._userSettings.DefaultCategory;
			boolean hasDefaultForm = false;
			// A ModuleNotInListException leaves hasDefaultForm false, so it is treated as having
			// no default form.
			try {
				hasDefaultForm = activity._defaultFormAndViewValidator.HasDefaultForm(48, true);
			}
			catch (ModuleProvider.ModuleNotInListException e) {
				// Do nothing
			}

			if (!hasDefaultForm) {
				activity._feedback.InformUser("No default form found for work orders.");
				activity._logging.Log("Informative", "Map", "Create Work Order", "No Default Form For Work Orders.");
				activity.map.setOnSingleTapListener(activity.CreateWOXY_Tapped);
				return;
			}

			// When work order controllers exist, the popup handles creation using the
			// unprojected-object tappedPoint, and no background task starts.
			if ((activity._workOrderControllers.size() > 0)) {
				new OfflineAddToWorkOrderPopup(activity, activity._workOrderControllers, str, 48, tappedPoint, false, "").Show();
				return;
			}

			// The create task receives the projected x and y.
			new OfflineMapActivity$8$1(this, activity, str, pointX, pointY).executeInParallel();
		});

		((ImageView) localView.findViewById(R.id.create_request)).setOnClickListener((v) -> {
			shownDialog[0].dismiss();
			if (!activity._offlineStateProvider.getIsOffline()) {
				activity._feedback.InformUser("The dashboard is currently online. You must take the dashboard offline to add data.");
				activity.map.setOnSingleTapListener(activity.CreateWOXY_Tapped);
			} else if (activity._userSettings.DefaultCategory == null) {
				activity._feedback.InformUser("A category cannot be found. Unable to create Request.");
				activity.map.setOnSingleTapListener(activity.CreateWOXY_Tapped);
			} else {
				boolean hasDefaultForm = false;
				try {
					hasDefaultForm = activity._defaultFormAndViewValidator.HasDefaultForm(50, true);
				}
				catch (ModuleProvider.ModuleNotInListException e) {
					// Do nothing
				}

				if (!hasDefaultForm) {
					activity._feedback.InformUser("No default form found for requests.");
					activity._logging.Log("Informative", "Map", "Create Request", "No Default Form For Requests.");
					activity.map.setOnSingleTapListener(activity.CreateWOXY_Tapped);
				} else {
					String str = activity._userSettings.DefaultCategory;
					new OfflineMapActivity$8$2(this, activity, str, pointX, pointY).executeInParallel();
				}
			}
		});

		// Cancel only closes the dialog. The tap listener has already been restored at the end of
		// onSingleTap.
		localBuilder.setNegativeButton("Cancel", (dialog, i) -> dialog.cancel());
		localBuilder.setView(localView);
		shownDialog[0] = localBuilder.show();
		activity.map.setOnSingleTapListener(activity.CreateWOXY_Tapped);
	}
}
