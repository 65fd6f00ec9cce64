/*
 * Watches property sets on the form's controller and, when the changed field is flagged as
 * affecting other properties, posts the whole form to the save URL with a $nonpersistent command
 * so the server can report which other values it would change. The post runs as a
 * RelationalChangesTask on a thread pool, and a newer trigger cancels the pending one. While a
 * task is pending (_task non-null), every property set is recorded so that the user's own edits
 * can be reapplied over the server's values. Init must run first, and the handler is attached only
 * once both the controller and the save URL have values.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.binding.ValueChangedListener;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleBusinessObjectJSONTranslator;
import com.solrerix.rest.core.PropertyChangedArgs;
import com.solrerix.tablet2.offline.OnlineObjectController;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.input.BoundInputBase;

import java.io.IOException;
import java.util.ArrayList;

public class ModuleFormBehavior_AffectsOtherProperties {
	
	private ArrayList<BoundInputBase> _fields;
	@Inject LoggingService _logging;
	@Inject FeedbackService _feedback;
	@Inject Injector _injector;
	/**
	 * Property sets seen while _task is non-null, kept in arrival order. They are replayed after
	 * the server's changes and then cleared. Repeats for one property are all kept, so on replay
	 * the later entry overwrites the earlier one.
	 */
	ArrayList<PropertyChangedArgs> _changesWhileCallInProgress = new ArrayList<>();

	FormViewModel_Online ViewModel;

	public void Init(FormViewModel_Online viewModel, ArrayList<BoundInputBase> fields){
		_fields = fields;
		ViewModel = viewModel;
		// The handler is registered on the controller, so the controller must exist. The save URL
		// is awaited as well because every server check builds its path from it.
		viewModel.awaitValuesFor(FormViewModel_Online.ControllerProperty, FormViewModel_Online.SaveActionURLProperty).Then(() -> viewModel.getController().addPropertySetHandler(valueChanged));
	}

	private ValueChangedListener valueChanged = (property, newValue) -> {
		BoundInputBase inp = GetInputFromProperty(property, false);

		// The set is recorded even when no form field matches the property, so controller values
		// without an input are replayed too.
		if (CallInProgress()){
			PropertyChangedArgs change = new PropertyChangedArgs();
			change.Property = property;
			change.NewValue = newValue;
			_changesWhileCallInProgress.add(change);
		}

		if (inp == null)
			return;

		// Only fields marked AffectsOtherProperties start a server check; other edits just stay on
		// the controller.
		if (inp.FormFieldDetail.AffectsOtherProperties) {
			CallBackToServer(inp.getContext(), property);
		}
	};

	/**
	 * Returns the first field whose PropertyName matches case-insensitively. With matchTypeField,
	 * a match on TypePropertyForCode also counts. Null entries and entries without FormFieldDetail
	 * are skipped, and null is returned when nothing matches.
	 */
	private BoundInputBase GetInputFromProperty(String property, boolean matchTypeField){
		return Linq.FirstOrNull(_fields, i -> {
			if (i == null || i.FormFieldDetail == null)
				return false;

			if (i.FormFieldDetail.PropertyName != null && i.FormFieldDetail.PropertyName.equalsIgnoreCase(property))
				return true;
			else if (matchTypeField){
				if (i.FormFieldDetail.TypePropertyForCode != null && i.FormFieldDetail.TypePropertyForCode.equalsIgnoreCase(property))
					return true;
			}

			return false;
		});
	}

	RESTTask<ArrayList<PropertyChangedArgs>> _task;

	private void CallBackToServer(Context context, String property){
		// The recorded edits are cleared along with the cancelled request because the new request
		// is built from the form's values at the time it runs.
		if (_task != null){ //some input recently changed, so kill the previous one since we're going to go get a new one
			_task.cancel(true);
			_changesWhileCallInProgress.clear();
		}

		_task = new RelationalChangesTask(this, context, property);
		_task.executeInParallel(); //execute task on thread pool so it can run in parallel with other similar checks
	}

	
	
	/**
	 * Runs on the task's worker thread. It appends $nonpersistent to the save URL, plus a Property
	 * query parameter naming the trigger when one is given, and posts the form. It then diffs the
	 * returned object against the controller to get the list of changes. Status and error details
	 * are copied from the post's result, and Content stays unset when the post fails.
	 */
	final RESTCallResult<ArrayList<PropertyChangedArgs>> CheckForRelationalChangesSync(String property) throws NoNetworkException, IOException, ClassNotFoundException {
		OnlineObjectController controller = ViewModel.getController();

		RestPathBuilder pathBuilder = new RestPathBuilder(ViewModel.getSaveActionURL());
		pathBuilder.AddCommand("$nonpersistent");
		if (property != null && !TextUtils.isEmpty(property)){
			pathBuilder.AddQueryParam("Property", property);
		}

		RESTCallResult<ModuleBusinessObject> request =  PushToServerForNonPersist(_injector, pathBuilder.getPath());

		RESTCallResult<ArrayList<PropertyChangedArgs>> pairings = new RESTCallResult<>();
		pairings.CopyAllButContent(request);

		if (request.isSuccess()) {
			ModuleBusinessObject serverVersionOfObject = request.Content;
			pairings.Content = controller.getChanges(serverVersionOfObject);
		}

		return pairings;
	}

	/**
	 * Throws at once when URL is null. Add versus Update follows the controller's getIsAdd, and
	 * only updates set AllowNullOverwrites. The body is the view model's JSON, and the reply is
	 * parsed into a ModuleBusinessObject using converters from the injector.
	 */
	private RESTCallResult<ModuleBusinessObject> PushToServerForNonPersist(Injector injector, String URL) throws NoNetworkException {
		if (URL == null)
			throw new RuntimeException("Required Parameter not Provided: URL");

		RESTRequest formPostRequest = new RESTRequest();
		formPostRequest.URL = URL;

		
		if (ViewModel.getController().getIsAdd()) {
			formPostRequest.RequestType = RESTRequest.Type.Add;
		}
		else {
			formPostRequest.RequestType = RESTRequest.Type.Update;
			formPostRequest.AllowNullOverwrites = true;
		}

		formPostRequest.JSONBody = ViewModel.JSONSerialize();
		IJSONConverterProvider converters = injector.getInstance(IJSONConverterProvider.class);
		RequestExecutor executor = injector.getInstance(RequestExecutor.class);
		RESTCallResult<ModuleBusinessObject> module = executor.Execute(formPostRequest, new ModuleBusinessObjectJSONTranslator(converters));
		return module;
	}

	/**
	 * True from the moment a task is started until a successful result clears it.
	 */
	private boolean CallInProgress(){
		return _task != null;
	}


	/**
	 * Rebinds each input matching a changed property, including type-code matches. An input hit by
	 * several changes is handled once. For example, changes to A and to A's type code map to the
	 * same input, so the second is skipped by the updatedInputs check. flashChanged adds
	 * DenoteInjectedChanged.
	 */
	final void UpdateUIWithChanges(ArrayList<PropertyChangedArgs> returnedChanges, boolean flashChanged){
		ArrayList<BoundInputBase> updatedInputs = new ArrayList<>();
		for (PropertyChangedArgs updatedProp : returnedChanges){
			BoundInputBase input = GetInputFromProperty(updatedProp.Property, true);
			if (updatedInputs.contains(input))
				continue;

			if (input != null) {
				input.Rebind();
				if (flashChanged)
					input.DenoteInjectedChanged();
				updatedInputs.add(input);
			}
		}
	}

	/**
	 * Sets each field read-only exactly when its PropertyName is in the controller's dynamic
	 * read-only list, so fields that leave the list are released again.
	 */
	final void ApplyBusinessReadOnly(){

		//Readonly state that the business logic sets dynamically
		ArrayList<String> readonlyProps = ViewModel.getController().getPropertiesThatAreDynamicallyReadonly();
		for (BoundInputBase input : _fields){
			input.setReadOnlyFromBusiness(readonlyProps.contains(input.FormFieldDetail.PropertyName));
		}
	}

	/**
	 * Runs after the server's values are loaded so the user's edits take effect last. It rebinds
	 * without flashing and empties the list for the next call.
	 */
	final void ApplyManuallySetValuesWhileCallWasInProgress(){
		OnlineObjectController controller = ViewModel.getController();
		for (PropertyChangedArgs changes : _changesWhileCallInProgress){
			//Re-apply them after the new object from the server
			controller.loadPropertyValue(changes.Property, changes.NewValue);
		}
		UpdateUIWithChanges(_changesWhileCallInProgress, false);
		_changesWhileCallInProgress.clear();
	}
}
