/*
 * Builds a two-spinner dialog where choosing a service fills the feature spinner from the caller's
 * function, and OK hands the selected service and feature to onOKClick. The dialog exists only
 * when the service adapter has at least one entry. Otherwise the user is told detail layers are
 * missing, dialogCreated stays false and Show does nothing. Both callbacks are public fields read
 * at click time, so they can be assigned after construction as long as that happens before a
 * button is pressed.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionTG;
import com.solrerix.core.IFuncT;

public class FeatureSelectorPopup<ServiceType, FeatureType> extends StoreMapServiceState<ServiceType, FeatureType> {	
	public boolean dialogCreated = false;
	public IActionTG<ServiceType, FeatureType> onOKClick = null;
	public IAction onCancelClick = null;
	private AlertDialog _dialog;
	
	@Inject FeedbackService _feedback;
		
	public FeatureSelectorPopup(final Context context, final ArrayAdapter<ServiceType> listOfServices, final IFuncT<ServiceType, ArrayAdapter<FeatureType>> getListOfFeatureTypes) {
		super(context);
		
		// Injection must run before the empty-list check below, which calls _feedback.
		AndroidHelperMethods.RoboInject(this);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final View view = LayoutInflater.from(context).inflate(com.solrerix.tablet2.R.layout.map_feature_selector, null);
		setServiceSpinner((android.widget.Spinner)view.findViewById(com.solrerix.tablet2.R.id.service_selector_spinner));
		setFeatureSpinner((android.widget.Spinner)view.findViewById(com.solrerix.tablet2.R.id.feature_selector_spinner));

		serviceTypeSpinner.setAdapter(null);
		featureTypeSpinner.setAdapter(null);

		serviceTypeSpinner.setAdapter(listOfServices);

		// Each service selection swaps in a fresh feature adapter, produced by
		// getListOfFeatureTypes for that service.
		this.AddServiceChangeEvent(selectedService -> {
			featureTypeSpinner.setAdapter(getListOfFeatureTypes.Do(selectedService));
		});
				
		if (serviceTypeSpinner.getAdapter().getCount() == 0) {
			_feedback.InformUser("No detail layers were found. This feature requires detail layers to be configured.");
		} else{
			builder.setPositiveButton("OK", (dialog, whichButton) -> {
				if (onOKClick != null) {
					ServiceType service = getSelectedService();
					FeatureType feature = getSelectedFeature();
					onOKClick.Do(service, feature);
				}
			});
			builder.setNegativeButton("Cancel", (dialog, whichButton) -> {
				if (onCancelClick != null) {
					onCancelClick.Do();
				}
				// Cancel runs onCancelClick first and then closes the dialog; OK relies on the
				// dialog's default dismissal.
				dialog.cancel();
			});

			builder.setView(view);

			_dialog = builder.create();
			dialogCreated = true;
		}
	}
	
	public void Show() {
		if (_dialog != null) {
			_dialog.show();
		}
	}
}
