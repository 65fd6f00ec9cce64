/*
 * Opens FormActivity for online and offline editing by packing an Intent with extras under
 * solrerix.com.formActivity keys and launching it through Show. Online variants carry a data URL
 * and a module ID, a ModuleView or a form path. Offline variants carry an OfflineObjectKey built
 * from the data life and owner repositories. ShowOnlineFormFor first fetches the server URL from
 * the offline controller on a FetchTask behind a blocking progress dialog, then opens the form
 * pre-filled with the consolidated offline changes. RetrievePossibleViews fetches view links
 * through CreateWorkOrderProvider and reports failures through the feedback service.
 */
package com.solrerix.tablet2.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.providers.ILiveFormProvider;
import com.solrerix.android.core.providers.IOfflineFormProvider;
import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionT;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ViewOpenLink;
import com.solrerix.tablet2.offline.PersistableOfflineObjectController;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflinePropertySet;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.Toolkits.SelectionToolkitProviderSerializable;
import com.solrerix.tablet2.ui.modules.FormActivity;

import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Singleton;

@Singleton
public class FormProvider implements ILiveFormProvider, IOfflineFormProvider{
	@Inject
	LoggingService _logging;
	@Inject
	FeedbackService _feedback;
	@Inject
	DataLifeRepository _dataLifeRepo;
	@Inject
	DataOwnerRepository _ownerRepo;
	@Inject
	CreateWorkOrderProvider _createWorkOrderProvider;
	@Inject
	private OfflineModuleViewRepository _offlineModuleViewRepository;
	
	/**
	 * Every launch here uses request code 0, so an activity receiving results cannot tell these
	 * forms apart by code. A non-activity context gets a plain start instead.
	 */
	public void Show(Context context, Intent intent) {
		// start as if a result is expected if we're being showing in the context of an activity
		if (context instanceof Activity)
			((Activity)context).startActivityForResult(intent, 0);
		else
			context.startActivity(intent);
	}

	@Override
	public void ShowDefaultForm(Context context, String dataUrl, int moduleId, CookieTrail trail, String addURL){
		// The online variants set workOffline to false explicitly. Trail and addURL are added only
		// when non-null, so FormActivity finds them absent rather than null.
		Intent intent = new Intent(context, FormActivity.class);

		intent.putExtra("solrerix.com.formActivity.dataUrl", dataUrl);
		intent.putExtra("solrerix.com.formActivity.moduleID", moduleId);

		if(trail != null)
			intent.putExtra("solrerix.com.formActivity.cookieTrail", trail);

		if(addURL != null)
			intent.putExtra("solrerix.com.formActivity.addURL", addURL);
		intent.putExtra("solrerix.com.formActivity.workOffline", false);

		Show(context, intent);
	}

	@Override
	public void ShowSpecificForm(Context context, String dataUrl, ModuleView view, CookieTrail trail, String addURL){
		Intent intent = new Intent(context, FormActivity.class);

		intent.putExtra("solrerix.com.formActivity.dataUrl", dataUrl);
		// With a null view no moduleID extra is written, yet the view extra is still put, holding
		// null.
		if(view != null)
			intent.putExtra("solrerix.com.formActivity.moduleID", view.ModuleId);
		intent.putExtra("solrerix.com.formActivity.view", view);

		if(trail != null)
			intent.putExtra("solrerix.com.formActivity.cookieTrail", trail);

		if(addURL != null)
			intent.putExtra("solrerix.com.formActivity.addURL", addURL);
		intent.putExtra("solrerix.com.formActivity.workOffline", false);

		Show(context, intent);

	}

	@Override
	public void ShowSpecificForm(Context context, String dataUrl, int moduleId, String formPath){
		Intent intent = new Intent(context, FormActivity.class);

		intent.putExtra("solrerix.com.formActivity.dataUrl", dataUrl);
		intent.putExtra("solrerix.com.formActivity.moduleID", moduleId);
		// This variant takes no view or trail; FormActivity gets the form path to load instead.
		intent.putExtra("solrerix.com.formActivity.formPath", formPath);
		intent.putExtra("solrerix.com.formActivity.workOffline", false);
		Show(context, intent);

	}
	
	public void ShowSpecificForm(Context context, String dataUrl, ModuleView view, CookieTrail trail, String addURL, SelectionToolkitProviderSerializable toolkits){
		Intent intent = new Intent(context, FormActivity.class);

		intent.putExtra("solrerix.com.formActivity.dataUrl", dataUrl);
		if(view != null)
			intent.putExtra("solrerix.com.formActivity.moduleID", view.ModuleId);
		intent.putExtra("solrerix.com.formActivity.view", view);
		
		if(trail != null)
			intent.putExtra("solrerix.com.formActivity.cookieTrail", trail);
		
		if(addURL != null)
			intent.putExtra("solrerix.com.formActivity.addURL", addURL);
		intent.putExtra("solrerix.com.formActivity.workOffline", false);
		// Carries the same extras as the five-argument overload plus the toolkit provider, which
		// is stored under a solrerix.com.rest key rather than the formActivity prefix.
		intent.putExtra("solrerix.com.rest.toolkits", toolkits);

		Show(context, intent);
	}

	public void ShowCreateNewForm(Context context, String dataUrl, int moduleId, String formPath, boolean workingOffline) {
		Intent intent = new Intent(context, FormActivity.class);

		intent.putExtra("solrerix.com.formActivity.dataUrl", dataUrl);
		intent.putExtra("solrerix.com.formActivity.moduleID", moduleId);
		// The same URL is passed as both dataUrl and addURL.
		intent.putExtra("solrerix.com.formActivity.addURL", dataUrl);		
		intent.putExtra("solrerix.com.formActivity.workOffline", workingOffline);
		intent.putExtra("solrerix.com.formActivity.formPath", formPath);

		// Offline creation needs a key that ties the new record to this module, to the offline
		// session's data life and to the current user-and-client owner. The key is flagged as
		// created this session and records formPath as the form last used.
		if(workingOffline){
			try {
				OfflineObjectKey key = new OfflineObjectKey();
				key.ModuleID = moduleId;
				key.DataLifeID = _dataLifeRepo.GetLifeForOfflineSession().ID;
				key.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
				key.WasRecordCreatedThisSession = true;
				key.FormURLUsedForLastEdit = formPath;
				intent.putExtra("solrerix.com.formActivity.offlineKey", key);
			}
			catch (Exception err){
				_logging.Log("Form Provider", "Showing offline Form", err);
				_feedback.InformUser("Problem loading the form");
				return;
			}
		}

		Show(context, intent);
	}


	public void ShowOnlineFormFor(final Context context, final PersistableOfflineObjectController controller){
		// Passing nulls means the lookup extras below are never added.
		ShowOnlineFormFor(context, controller, null, null);
	}

	public void ShowOnlineFormFor(final Context context, final PersistableOfflineObjectController controller
	, final String invalidValueLookupProperty, final String invalidValueLookupValue){
		// The user cannot dismiss the dialog. resultReceived dismisses it first on both success
		// and error, so it stays up only while the server URL is fetched.
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("Loading...");
		progressDialog.setMessage("Please wait.");
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.show();

		new FetchTask<String>(context){
			@Override
			protected String Get() throws Exception {
				return controller.GetServerVersionURL();
			}

			@Override
			protected void resultReceived(FetchTaskResult<String> result){
				progressDialog.dismiss();

				// On error nothing is launched; the error is logged and the user gets a message.
				if (result.Error != null){
					_logging.Log("Form Provider", "Showing Online Form", result.Error);
					_feedback.InformUser("There was a problem acquiring item from server. See log for details.");
				}
				else{
					HashMap<String, String> startingValues = new HashMap<String, String>();

					// Each consolidated offline change becomes a starting value keyed by property.
					// If two sets share a Property, the later one in the list wins: Status=Open
					// then Status=Closed leaves Closed.
					for (OfflinePropertySet ops : controller.getOfflineChangesConsolidated()){
						startingValues.put(ops.Property, ops.Value);
					}

					Intent intent = new Intent(context, FormActivity.class);
					intent.putExtra("solrerix.com.formActivity.formPath", controller.getOfflineKey().FormURLUsedForLastEdit);
					intent.putExtra("solrerix.com.formActivity.startingValues", startingValues);
					// The form opens online (workOffline false) against the URL the controller
					// returned, with immediateSave and the offline key, and reuses the form path
					// from the last offline edit.
					intent.putExtra("solrerix.com.formActivity.immediateSave", true);
					intent.putExtra("solrerix.com.formActivity.offlineKey", controller.getOfflineKey());
					intent.putExtra("solrerix.com.formActivity.dataUrl", result.Value);
					intent.putExtra("solrerix.com.formActivity.moduleID", controller.getModuleID());
					intent.putExtra("solrerix.com.formActivity.workOffline", false);

					// Both lookup values must be non-empty; if either is null or empty, neither
					// extra is sent.
					if (!TextUtils.isEmpty(invalidValueLookupProperty) && !TextUtils.isEmpty(invalidValueLookupValue)){
						intent.putExtra("solrerix.com.formActivity.invalidValueLookupProperty", invalidValueLookupProperty);
						intent.putExtra("solrerix.com.formActivity.invalidValueLookupValue", invalidValueLookupValue);
					}

					Show(context, intent);
				}
			}
		}.executeInParallel();
	}

	@Override
	public void ShowSpecificForm(Context context, ModuleView view, CookieTrail trail, OfflineObjectKey key){
		Intent intent = new Intent(context, FormActivity.class);

		// With no view the user is told and nothing is launched; the Intent built above is
		// dropped.
		if(view == null){
			_feedback.InformUser("The offline form wasn't found.");
		}
		else{
			intent.putExtra("solrerix.com.formActivity.moduleID", view.ModuleId);
			intent.putExtra("solrerix.com.formActivity.view", view);

			if(trail != null)
				intent.putExtra("solrerix.com.formActivity.cookieTrail", trail);

			if(key != null)
				intent.putExtra("solrerix.com.formActivity.offlineKey", key);


			// Offline forms carry no dataUrl: FormActivity gets only the view, the optional trail
			// and the optional key, with workOffline true.
			intent.putExtra("solrerix.com.formActivity.workOffline", true);

			Show(context, intent);
		}
	}

	public void ShowDefaultForm(Context context, final OfflineObjectKey key){
		// Uses the module's default offline view; if the repository returns null, the overload
		// above shows the not-found message. The key must be non-null, since its ModuleID is read
		// here.
		ShowSpecificForm(context, _offlineModuleViewRepository.getDefaultViewFor(key.ModuleID), null , key);
	}

	public void RetrievePossibleViews(final Context context, final int moduleID, final IActionT<ArrayList<ViewOpenLink>> onSuccess) {
		FetchTask<RESTCallResult<ArrayList<ViewOpenLink>>> fetchTask = new FetchTask<RESTCallResult<ArrayList<ViewOpenLink>>>(context) {
			@Override
			protected RESTCallResult<ArrayList<ViewOpenLink>> Get() throws Exception {
				//Bring me back my views!! MOAR VIEWS!
				return _createWorkOrderProvider.RetrievePossibleViews(moduleID);
			}

			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ViewOpenLink>>> result) {
				// There are three outcomes: an exception from the fetch, a completed call that
				// reports failure, or success.
				if (result.Error != null) {
					_feedback.InformUser("A problem occurred while attempting to retrieve work order view selection. See log for details.");
					_logging.Log("Module View", "Create Work Order View Retrieval", result.Error);
				}
				else {
					if (!result.Value.isSuccess()) {
						// The server's own description is shown when it is present and non-empty;
						// otherwise a generic message is shown.
						if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
							_feedback.InformUser(result.Value.CustomError.Description);
						}
						else {
							_feedback.InformUser("A problem occurred while attempting to retrieve work order view selection. See log for details.");
						}
					}
					else {
						// An empty list still reaches onSuccess after the message, so the callback
						// must cope with zero views.
						if (result.Value.Content.isEmpty()) {
							_feedback.InformUser("There are no available views to open the new Work Order in.");
						}
						onSuccess.Do(result.Value.Content);
					}
				}
			}
		};
		fetchTask.execute();
	}
}
