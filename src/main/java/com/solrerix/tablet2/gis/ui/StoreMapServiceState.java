/*
 * Keeps a service spinner and a feature spinner in step with per-class values held in the session
 * variables provider, and lets other code react to selection changes. Subclasses call
 * setServiceSpinner and setFeatureSpinner to attach item-selected listeners, then InitializeState.
 * InitializeState restores the stored service and installs storage actions that write new
 * selections back. On each selection event, every registered change action runs first and then the
 * value is stored. While the TaskLoader base reports loading, storing waits for a
 * loading-completed callback. Storing a service also restores the stored feature selection.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.core.IActionT;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

import java.util.ArrayList;

	public abstract class StoreMapServiceState<ServiceSpinnerType, FeatureSpinnerType> extends TaskLoader {
		
		public StoreMapServiceState(Context context) {
			super(context);
			// Injection runs in the constructor, so _sessionVariables is set before
			// InitializeState reads it.
			AndroidHelperMethods.RoboInject(this);
		}
		
		@Inject SessionVariablesProvider _sessionVariables;
		protected Spinner serviceTypeSpinner;
		protected Spinner featureTypeSpinner;
		/**
		 * Both stay null until InitializeState runs, so selections made earlier reach the change
		 * actions but are not stored.
		 */
		IActionT<ServiceSpinnerType> stateServiceStorage;
		IActionT<FeatureSpinnerType> stateFeatureStorage;
		
		final ArrayList<IActionT<ServiceSpinnerType>> onServiceSelected = new ArrayList<IActionT<ServiceSpinnerType>>();
		
		protected void setServiceSpinner(Spinner serviceTypeSpinner){
			this.serviceTypeSpinner = serviceTypeSpinner;
			this.serviceTypeSpinner.setOnItemSelectedListener(new ServiceSelectedListener(this));
		}
		
		@SuppressWarnings("unchecked")
		public ServiceSpinnerType getSelectedService(){ return (ServiceSpinnerType)serviceTypeSpinner.getSelectedItem(); }
		@SuppressWarnings("unchecked")
		public void setSelectedService(ServiceSpinnerType object){
			ArrayAdapter<ServiceSpinnerType> s = (ArrayAdapter<ServiceSpinnerType>)serviceTypeSpinner.getAdapter();
			int position = s.getPosition(object);
			// When the adapter reports no equal item, this falls back to the first item with the
			// same toString text; if none matches, -1 is passed to setSelection. An adapter such
			// as codeArrayAdapter returns 0 instead of -1, so this fallback never runs for it.
			if(position == -1 && object != null){ for(int i=0;i<s.getCount();i++) if(TextUtils.equals(((ServiceSpinnerType)s.getItem(i)).toString(), object.toString())){ position = i; break; }}
			serviceTypeSpinner.setSelection(position);
		}
		
		public void AddServiceChangeEvent(IActionT<ServiceSpinnerType> action){ this.onServiceSelected.add(action); }
		
		final ArrayList<IActionT<FeatureSpinnerType>> onFeatureSelected = new ArrayList<IActionT<FeatureSpinnerType>>();

		protected void setFeatureSpinner(final Spinner featureTypeSpinner){
			this.featureTypeSpinner = featureTypeSpinner;
			this.featureTypeSpinner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewDetachedFromWindow(View v) {}
				
				@Override
				public void onViewAttachedToWindow(View v) {}
			});
			this.featureTypeSpinner.setOnItemSelectedListener(new FeatureSelectedListener(this));
		}
		
		@SuppressWarnings("unchecked")
		public FeatureSpinnerType getSelectedFeature(){ return (FeatureSpinnerType)featureTypeSpinner.getSelectedItem(); }
		
		@SuppressWarnings("unchecked")
		public void setSelectedFeature(FeatureSpinnerType object){
			ArrayAdapter<FeatureSpinnerType> s = (ArrayAdapter<FeatureSpinnerType>)featureTypeSpinner.getAdapter();
			int position = s.getPosition(object);
			if(position == -1 && object != null){ for(int i=0;i<s.getCount();i++) if(TextUtils.equals(((FeatureSpinnerType)s.getItem(i)).toString(), object.toString())){ position = i; break; }}
			featureTypeSpinner.setSelection(position);
		}
		
		public void AddFeatureChangeEvent(IActionT<FeatureSpinnerType> action){ this.onFeatureSelected.add(action); }
		
		public void InitializeState(){
			// The subclass's fully qualified name is the session key, and both the service and
			// feature storage actions use this same key.
			final String name = this.getClass().getName();
			StoreMapServiceState<ServiceSpinnerType, FeatureSpinnerType> state = this;
			// Restoring needs an ArrayAdapter with at least one item, since item 0 is the default
			// that getClassTracking receives.
			if(serviceTypeSpinner.getAdapter() != null && serviceTypeSpinner.getAdapter() instanceof ArrayAdapter<?> && serviceTypeSpinner.getAdapter() != null){
				ArrayAdapter<ServiceSpinnerType> adapter = (ArrayAdapter<ServiceSpinnerType>)serviceTypeSpinner.getAdapter();
				if(adapter != null)
					setSelectedService(_sessionVariables.<ServiceSpinnerType>getClassTracking(name, adapter.getItem(0)));
			}
			
			// After the service is stored, the feature spinner is set from the session value, with
			// the feature adapter's first item as the default.
			stateServiceStorage = (ServiceSpinnerType o) ->{
				state._sessionVariables.setClassTracking(name, o);
				SpinnerAdapter a = state.featureTypeSpinner.getAdapter();
				if(a != null && a instanceof ArrayAdapter<?>){
					ArrayAdapter<FeatureSpinnerType> featureAdapter = (ArrayAdapter<FeatureSpinnerType>)state.featureTypeSpinner.getAdapter();
					if(featureAdapter != null)
						state.setSelectedFeature(state._sessionVariables.<FeatureSpinnerType>getClassTracking(name, featureAdapter.getItem(0)));
				}
			};
			// Feature storage only saves the value and does not touch the service spinner.
			stateFeatureStorage = (FeatureSpinnerType o) -> state._sessionVariables.setClassTracking(name, o);
		}
		
		class ServiceSelectedListener implements AdapterView.OnItemSelectedListener {

			StoreMapServiceState<ServiceSpinnerType, FeatureSpinnerType> owner;
			
			ServiceSelectedListener(StoreMapServiceState<ServiceSpinnerType, FeatureSpinnerType> owner){
				this.owner = owner;
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The item is read from the spinner rather than from position.
				ServiceSpinnerType item = owner.getSelectedService();
				if(owner.onServiceSelected.size() > 0)
					for(IActionT<ServiceSpinnerType> action : owner.onServiceSelected)
						 action.Do(item);
				
				if(owner.stateServiceStorage != null){
					// While loading, the deferred action rereads the selected service when loading
					// completes, so it stores whatever is selected then. The feature listener
					// instead stores the item captured at event time.
					if(owner.GetIsLoading())
						owner.AddLoadingCompleted(() -> owner.stateServiceStorage.Do(owner.getSelectedService()));
					else
						owner.stateServiceStorage.Do(item); 
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}	
		};
		
		class FeatureSelectedListener implements AdapterView.OnItemSelectedListener {

			StoreMapServiceState<ServiceSpinnerType, FeatureSpinnerType> owner;
			
			FeatureSelectedListener(StoreMapServiceState<ServiceSpinnerType, FeatureSpinnerType> owner){
				this.owner = owner;
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				FeatureSpinnerType item = owner.getSelectedFeature();
				if(owner.onFeatureSelected.size() > 0)
					for(IActionT<FeatureSpinnerType> action : owner.onFeatureSelected)
						 action.Do(item);

				if(owner.stateFeatureStorage != null){
					if(owner.GetIsLoading())
						owner.AddLoadingCompleted(() -> owner.stateFeatureStorage.Do(item));
					else
						owner.stateFeatureStorage.Do(item); 
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}	
		};
	}
