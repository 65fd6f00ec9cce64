/*
 * Opens a SignaturesPopup with the injected activity and hands it the caller's close action.
 * Online, the popup gets the module view's SignatureURL and the current business object. Offline,
 * it gets the module view and an offline object controller. Each call replaces the held popup.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.Activity;

import com.google.inject.Inject;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.SignatureProvider;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.services.LoggingService;

public class SignatureComponent {

	@Inject Activity activity;
	@Inject SignatureProvider _signatureProvider;
	@Inject LoggingService _logging;
	@Inject FeedbackService _feedback;

	SignaturesPopup _signaturePopup;

	public SignatureComponent() {
	}

	public void Show(final ModuleView moduleView,ModuleBusinessObject currentBusinessObject,final IAction OnClose) {
		_signaturePopup = new SignaturesPopup(activity, moduleView.SignatureURL, currentBusinessObject);
		_signaturePopup.OnClose = OnClose;
	}

	public void Show(final ModuleView moduleView, OfflineObjectController offlineObjectController, final IAction OnClose)
	{
		// moduleView must really be an OfflineModuleView, or this cast throws ClassCastException.
		_signaturePopup = new SignaturesPopup(activity, (OfflineModuleView) moduleView, offlineObjectController);
		_signaturePopup.OnClose = OnClose;
	}
}
