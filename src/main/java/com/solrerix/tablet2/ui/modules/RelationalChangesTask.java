/*
 * Runs one relational-change check for its owning form behavior in the background and then applies
 * the result. Get delegates to CheckForRelationalChangesSync with the triggering property. On
 * failure, resultReceived tells the user. On success it loads the server's values into the
 * controller, skipping properties the user set meanwhile. It then flashes the affected inputs,
 * replays the user's edits and reapplies business read-only state.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;

import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.PropertyChangedArgs;

import java.util.ArrayList;

class RelationalChangesTask extends RESTTask<ArrayList<PropertyChangedArgs>> {

	RelationalChangesTask(ModuleFormBehavior_AffectsOtherProperties owner, Context context, String property){
		super(context);

		this.owner = owner;
		triggeringProperty = property;
	}

	final ModuleFormBehavior_AffectsOtherProperties owner;
	final String triggeringProperty;

	@Override
	protected RESTCallResult<ArrayList<PropertyChangedArgs>> Get() throws Exception {
		return this.owner.CheckForRelationalChangesSync(this.triggeringProperty);
	}

	@Override
	protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<PropertyChangedArgs>>> result){
		// A thrown exception is shown to the user and logged; a failed call result is only shown
		// to the user.
		if (result.Error != null){
			this.owner._feedback.InformUser("There was an error checking associated fields. See log for details.");
			this.owner._logging.Log("Module Form", "Check Associated", result.Error);
			return;
		}

		if (!result.Value.isSuccess()){
			this.owner._feedback.InformUser("There was an error checking associated fields. See log for details.");
			return;
		}

		//The call has completed
		this.owner._task = null;

		//ignore returned changes for properties the user set while the call was in progress
		ArrayList<PropertyChangedArgs> returnedChange = Linq.Where(result.Value.Content, n -> !Linq.Contains(RelationalChangesTask.this.owner._changesWhileCallInProgress, y -> n.Property.equals(y.Property)));

		// Example: the server returns A and B, and the user set B during the call. Only A is
		// loaded here, and B gets the user's value in the replay below. Property names are
		// compared case-sensitively here.
		for (PropertyChangedArgs updatedProp : returnedChange){
			this.owner.ViewModel.getController().loadPropertyValue(updatedProp.Property, updatedProp.NewValue);
		}
		this.owner.UpdateUIWithChanges(returnedChange, true);

		//Re-apply values set while the call was in progress
		this.owner.ApplyManuallySetValuesWhileCallWasInProgress();
		this.owner.ApplyBusinessReadOnly();
	}
}
