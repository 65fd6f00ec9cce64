/*
 * Runs a record form against the on-device offline store: it builds an OfflineObjectController
 * from the offline key and loads the module, form, fields, default view, child views and child
 * record counts from offline repositories. Most Ensure steps wait, through awaitValuesFor, for the
 * bound properties they read, then start a parallel FetchTask whose resultReceived stores the
 * loaded value in another bound property that later steps wait on. The chains are ModuleID to
 * Module to View, FormPath to Form to Fields, and OfflineKey to Controller to ActionLinks and
 * children, with counts needing child views and action links. The Can getters combine busy state,
 * controller, module and view flags, and each pairs with a Dependencies method naming the
 * properties it reads.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.Activity;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.core.IActionT;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.Module;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.forms.Form;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.OfflineFieldRepository;
import com.solrerix.tablet2.repositories.OfflineFormRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflineVersionInfoRepository;
import com.solrerix.tablet2.repositories.dataobjects.DataLife;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Swaps the base form's server loading for offline repositories; fetch errors are reported through
 * _feedback and logged through _logging, never thrown to the caller.
 */
public class FormViewModel_Offline extends FormViewModel
{
	/**
	 * The injected repositories are transient, so Java serialization of the view model skips them.
	 */
	@Inject
	transient OfflineFormRepository _formRepo;
	@Inject
	transient OfflineModuleViewRepository _moduleViewRepo;
	@Inject
	transient OfflineFieldRepository _fieldRepo;
	@Inject
	transient OfflineObjectKeyRepository _keyRepo;
    @Inject
    private transient DataOwnerRepository _ownerRepo;

    @Inject
    private transient OfflineVersionInfoRepository _versionRepo;
    @Inject
	private transient OfflineDataURLRepository _dataURLRepo;
    @Inject
    private transient DataLifeRepository _lifeRepo;
	
	/**
	 * Handles of started background fetches, held so cancelAsynchronousOperations can stop them;
	 * each stays null until its step starts a task.
	 */
	private transient FetchTask _fetchForm;
	private transient FetchTask _fetchFields;
	private transient FetchTask _fetchOfflineData;
	private transient FetchTask _fetchController;
	private transient FetchTask _fetchCounts;
	private transient FetchTask _fetchModule;
	private transient FetchTask _fetchChildren;
	
	public DependencyList getHasNavigatableChildrenDependencies()
	{
		// Child views are the only input, so a change to them re-raises the navigability check.
		return new DependencyList(ChildViewsProperty);
	}
	
	@Override
	public Boolean getHasNavigatableChildren()
	{
		ArrayList<ModuleView> children = getChildViews();
		// Child views stay unset until EnsureChildren succeeds, and for records being added they
		// are never fetched, so null counts as no children, as does an empty list.
		if(children == null)
			return false;
		return getChildViews().size() > 0;
	}
	
	public DependencyList getCanDeleteDependencies()
	{
		return new DependencyList(ControllerProperty, ViewProperty, IsBusyProperty, ModuleProperty);
	}
	
	@Override
	public Boolean getCanDelete()
		{
		// Deletion needs an idle model, a module allowing deletes, a controller with edits that is
		// not an add, and a view allowing deletes; any missing piece gives false.
		if(getIsBusy())
			return false;
			Module module = getModule();
			if(module == null || !module.CanDelete)
				return false;
			OfflineObjectController controller = getController();
			if(controller == null || !controller.getHasEdits() || controller.getIsAdd())
				return false;
			ModuleView view = getView();
			if(view == null)
				return false;
			return view.CanDelete;
		}

	public DependencyList getTitleDependencies()
		{
		return new DependencyList(ControllerProperty);
		}
		
	@Override
	public String getTitle()
		{
			// Before EnsureController stores the controller the title is a loading placeholder.
			OfflineObjectController controller = getController();
			if(controller != null)
				{
					// A non-empty UserFriendlyUniqueValue wins; when it is null or empty the title
					// falls back to "Add" for a record being added and "New" otherwise.
					String userFriendlyUniqueValue = controller.getPropertyValue("UserFriendlyUniqueValue");
					if(userFriendlyUniqueValue != null && !userFriendlyUniqueValue.isEmpty())
						return userFriendlyUniqueValue;
					return controller.getIsAdd() ? "Add" : "New";
				}
			else
				return "Loading...";
		}
		
		public DependencyList getAutoNumberDependencies()
		{
			return new DependencyList(OfflineKeyProperty);
		}

	  @Override
	  public Integer getAutoNumber()
		{
			// With no offline key there is no number to show, so null is returned rather than
			// zero.
			OfflineObjectKey offlineKey = getOfflineKey();
			if(offlineKey == null)
				return null;
			return offlineKey.ExistingAutoNumber;
		}
		
		public DependencyList getBusinessModifierDependencies()
		{
			return new DependencyList(ControllerProperty);
		}
		
		@Override
		public IBusinessObjectModifier getBusinessModifier()
		{
			// The controller also acts as the business modifier, so this is null until the
			// controller fetch succeeds.
			return getController();
		}


		/**
		 * Set only by EnsureController after EnsureReadySync succeeds; Init, EnsureChildren and
		 * EnsureActionLinks all wait on this property.
		 */
		public static final PropertyDef<OfflineObjectController> ControllerProperty = new PropertyDef<OfflineObjectController>("Controller");
		public OfflineObjectController getController() { return retrievePropertyValue(ControllerProperty); }
		public void setController(OfflineObjectController value) { storePropertyValue(ControllerProperty, value); }
		
		public DependencyList getCanAddDependencies()
		{
			return new DependencyList(ModuleIDProperty, OfflineKeyProperty, HasSelfInCookieTrailProperty, ViewProperty, ModuleProperty);
		}
		
		@Override
		public Boolean getCanAdd()
			{
				// Adding a sibling requires, in order: a module allowing adds, a module ID, an
				// existing key that is not itself an add, this form being in the cookie trail, and
				// a view that allows adds and has a non-empty FormUrl. Any failed check returns
				// false.
				Module module = getModule();
				if(module == null || !module.CanAdd)
					return false;
				if(getModuleID() == null)
					return false;
					OfflineObjectKey key = getOfflineKey();
					if(key == null || key.isAdd())
						return false;
						if(!getHasSelfInCookieTrail())
							return false;
						ModuleView view = getView();
						if(view == null)
							return false;
				return view.CanAdd && view.FormUrl != null && !TextUtils.isEmpty(view.FormUrl);
			}
		
		public DependencyList getCanSaveDependencies()
			{
				return new DependencyList(CanEditProperty, IsBusyProperty, ControllerProperty);
			}
		@Override
		public Boolean getCanSave()
			{
				if(getIsBusy())
					return false;
				// After its own guards this defers to getCanEdit, so saving requires everything
				// editing does.
				OfflineObjectController controller = getController();
				if(controller == null)
					return false;
					// Only an existing object is checked for edit rights; a new record has no
					// business object flag to consult.
					if(controller.getHasExistingObject() && !controller.getBusinessObject().getCanEdit())
						return false;
				return getCanEdit();
			}
		
		public DependencyList getCanEditDependencies()
			{
				return new DependencyList(ControllerProperty, IsBusyProperty, ModuleProperty);
			}
		@Override
		public Boolean getCanEdit()
		{
			// Editing needs an idle model, a controller, edit rights on any existing object, and a
			// module that allows edits.
			if(getIsBusy())
				return false;
			OfflineObjectController controller = getController();
			if(controller == null)
				return false;
				if(controller.getHasExistingObject() && !controller.getBusinessObject().getCanEdit())
						return false;
			Module module = getModule();
			if(module == null || !module.CanEdit)
				return false;
				return true;
		}
		
		public DependencyList getCanAttachDocumentsDependencies()
			{
				return new DependencyList(ControllerProperty, ViewProperty, IsBusyProperty);
			}
		
		@Override
		public Boolean getCanAttachDocuments()
			{
				if(getIsBusy())
					return false;
				OfflineObjectController controller = getController();
				// Attaching documents needs a record that already exists, so a controller in add
				// mode gives false.
				if(controller == null || controller.getIsAdd())
					return false;
					ModuleView view = getView();
					if(view == null)
						return false;
				return view.CanAttachDocuments;
			}
	
		public DependencyList getCanViewInMapDependencies()
			{
				return new DependencyList(ControllerProperty, ViewProperty, IsBusyProperty);
			}
		
		@Override
		public Boolean getCanViewInMap()
			{
				if(getIsBusy())
					return false;
				OfflineObjectController controller = getController();
				// As with attachments, map viewing is refused while busy or for a record being
				// added.
				if(controller == null || controller.getIsAdd())
					return false;
					ModuleView view = getView();
					if(view == null)
						return false;
				return view.CanViewInMap;	
			}
		
		public DependencyList getCanHaveSignatureDependencies()
				{
					return new DependencyList(ViewProperty, OfflineKeyProperty, IsBusyProperty);
				}
				
		@Override
		public Boolean getCanHaveSignature()
				{
					// Busy gives false, but a missing view or a key whose ID is below 1 gives
					// null, so callers must handle a null Boolean; for example a key with ID 0
					// yields null.
					if(getIsBusy())
						return false;
					ModuleView view = getView();
					if(view == null)
						return null;
							OfflineObjectKey key = getOfflineKey();
							if(key == null || key.ID < 1)
								return null;
							return view.CanHaveSignature;
				}
		public DependencyList getCanViewReportsDependencies()
		{
			return new DependencyList(ViewProperty, IsBusyProperty, OfflineKeyProperty);
		}
		
		@Override
		public Boolean getCanViewReports()
		{
			if(getIsBusy())
				return false;
			ModuleView view = getView();
			if(view == null)
				return false;
			// A missing key or an ID below 1 yields null rather than false, unlike the busy and
			// missing-view cases.
			OfflineObjectKey key = getOfflineKey();
			if(key == null || key.ID < 1)
				return null;
			// Reports also need a stored version that supports them; with no version recorded the
			// answer is false.
			VersionInfo info = this.getVersion();
			if(info == null || !info.SupportsReports())
				return false;
			return view.CanViewReports;
		}
	
		@Override
		protected void EnsureVersionName()
			{
				// The version comes from the offline version repository, not from a server call.
				setVersion(_versionRepo.GetCurrentVersion());
			}
		
		@Override
		public void EnsureDataLoaded()
   	 {
   		 // The controller is only built when none is stored yet, and this runs before the base
   		 // loading so the controller fetch is queued first.
   		 if(getController() == null)
   			 EnsureController();
   		 
   		 super.EnsureDataLoaded();
   	 }

		 private void EnsureController()
		    {
		    	// Captures the outer instance for use inside the anonymous FetchTask classes.
		    	final FormViewModel_Offline that = this; 
		    	awaitValuesFor(OfflineKeyProperty).Then(
		    		() -> 
		    		{
		    			Activity activity = getActivity();
		    			// The controller is constructed when the key arrives, but its
		    			// EnsureReadySync work runs in the task's Get; on failure it is never
		    			// stored, so Controller stays unset.
		    			final OfflineObjectController controller = new OfflineObjectController(that.getOfflineKey(), activity);
		    			that._fetchController = new FetchTask<OfflineObjectController>(activity) {
		    				 @Override
		    				  protected OfflineObjectController Get() throws Exception
		 		    		  {
		 		    		    controller.EnsureReadySync();
		 		    		    return controller;
		 		    		  }
				    		  
				    		  @Override
				    		  protected void resultReceived(FetchTaskResult<OfflineObjectController> result)
				    		  {
				    			  if(result.Error != null) {
				    				  that._feedback.InformUser("A problem occurred while attempting to fetch offline controller. See log for details.");
				    				  that._logging.Log("Module Form", "Fetching Offline Controller", result.Error);
				    				  return;
				    			  }
				    			  that.setController(controller);
				    		  }
						};
						that._fetchController.executeInParallel();
		    		}
		    	);
		    }

		    @Override
			protected void EnsureModule()
		    {
		    	final FormViewModel_Offline that = this;
		        awaitValuesFor(ModuleIDProperty).Then(
		        	() -> {
		        		that._fetchModule = new FetchTask<Module>(getActivity()) {
			    			  @Override
			    			  protected Module Get() throws Exception
			    			  {
			    				  // Looks up the module by the awaited ModuleID through the module
			    				  // provider and returns its Content.
			    				  return that._moduleProvider.GetModuleBy(that.getModuleID()).Content;
			    			  }
							 @Override
				    		  protected void resultReceived(FetchTaskResult<Module> result)
				    		  {
				    			  if(result.Error != null) 
				    				  {
				    				  	that._logging.Log("Module View", "Fetching Offline Module", result.Error);
										// A module missing from the provider's list closes the
										// activity; any other error only informs the user and
										// leaves Module unset, so the view fetch that waits on it
										// never starts.
										if(result.Error instanceof ModuleProvider.ModuleNotInListException)
					    				  {
					    					  that._feedback.InformUser("A problem occurred while attempting to fetch offline module. This could be because this module is not yet available on mobile. Additional details logged.");
					    					  that.getActivity().finish();
					    					  return;
					    				  }
					    				  else
					    					  {
					    				          that._feedback.InformUser("A problem occurred while attempting to fetch offline module. See log for details.");
					    				  		return;
					    					  }
				    				  }
				    			  that.setModule(result.Value);
				    		  }
				    		  };
						that._fetchModule.executeInParallel();
		        	});
		    }


		    @Override
			protected void EnsureForm()
		    {
		    	final FormViewModel_Offline that = this;
		        awaitValuesFor(FormPathProperty).Then(() -> {
	        		that._fetchForm = new FetchTask<Form>(getActivity()){
					      @Override
					      protected Form Get() throws Exception
					      {
					    	  // Loads the form definition stored under the awaited form path.
					    	  return that._formRepo.getFormBy(that.getFormPath());
					      }
					      
					      @Override
					      protected void resultReceived(FetchTaskResult<Form> result)
					      {
					    	  if(result.Error != null) {
					    		  that._feedback.InformUser("A problem occurred while attempting to fetch offline form. See log for details.");
					    		  that._logging.Log("Module Form", "Fetching Offline Form", result.Error);
					    		  return;
					    	  }
					    	  that.setForm(result.Value);
					      }
					  };
					  that._fetchForm.executeInParallel();});
		    }


		    @Override
			protected void EnsureFields()
		    {
		        final FormViewModel_Offline that = this;
		        awaitValuesFor(FormProperty).Then(() -> {
		        	that._fetchFields = new FetchTask<ArrayList<FormFieldDetail>>(getActivity()){
				    	  @Override
				    	  protected ArrayList<FormFieldDetail> Get() throws Exception
				    	  {
				    		  // Fields are keyed by the form's ItemsUrl and copied into a fresh
				    		  // ArrayList, the type setFields stores.
				    		  ArrayList<FormFieldDetail> a = new ArrayList<FormFieldDetail>();
				    		  a.addAll(that._fieldRepo.getFieldsBy(that.getForm().ItemsUrl));
				    		  return a;
				    	  }
				    	  
				    	  @Override
				    	  protected void resultReceived(FetchTaskResult<ArrayList<FormFieldDetail>> result)
				    	  {
				    		  if(result.Error != null) {
				    			  that._feedback.InformUser("A problem occurred while attempting to fetch offline fields. See log for details.");
				    			  that._logging.Log("Module Form", "Fetching Offline Fields", result.Error);
				    			  return;
				    		  }
				    		  that.setFields(result.Value);
				    	  }
				      };
				      that._fetchFields.executeInParallel();
		        });
		    }


		    @Override
		   	protected void EnsureChildren()
		    {
		        final FormViewModel_Offline that = this;
		        awaitValuesFor(ControllerProperty, ChildStructurePathProperty).Then(() -> {
		        	// Records being added have no stored children, so no fetch runs and ChildViews
		        	// stays unset, which in turn keeps EnsureChildCounts from running for them.
		        	if(that.getController().getOfflineKey().isAdd())
		                return;
		            that._fetchChildren = new FetchTask<ArrayList<ModuleView>>(getActivity()){
				    	  @Override
				    	  protected ArrayList<ModuleView> Get() throws Exception
				    	  {
				    		  // Child views are found by the child structure path; the offline
				    		  // view objects are copied into a list of their ModuleView supertype.
				    		  ArrayList<OfflineModuleView> fromRepo = that._moduleViewRepo.getChildViewsBy(that.getChildStructurePath());
				    		  ArrayList<ModuleView> a = new ArrayList<ModuleView>();
				    		  a.addAll(fromRepo);
				    		  return a;
				    	  }

				    	  @Override
				    	  protected void resultReceived(FetchTaskResult<ArrayList<ModuleView>> result)
				    	  {
				    		  if(result.Error != null) {
				    			  that._feedback.InformUser("A problem occurred while attempting to fetch offline child views. See log for details.");
				    			  that._logging.Log("Module Form", "Fetching Offline Child Views", result.Error);
				    			  return;
				    		  }
				    		  that.setChildViews(result.Value);
				    	  }
				      };
				      that._fetchChildren.executeInParallel();});
		    }

		    @Override
		    protected void EnsureView()
    		{
        		final FormViewModel_Offline that = this;
        		awaitValuesFor(ModuleProperty).Then(
        			() -> new FetchTask<ModuleView>(getActivity()) {
			    		@Override
			    		protected ModuleView Get() throws Exception
			    		{
			    			// Waits on Module so it runs only after the module loaded, but looks
			    			// the default view up by module ID.
			    			return  that._moduleViewRepo.getDefaultViewFor(that.getModuleID());
			    		}

				    	@Override
				    	protected void resultReceived(FetchTaskResult<ModuleView> result)
				    	{
				    		if(result.Error != null) 
				    			{
				    				that._feedback.InformUser("A problem occurred while attempting to fetch offline default view. See log for details.");
				    				that._logging.Log("Module Form", "Fetching Offline Default View", result.Error);
				    				return;
				    			}
				    		that.setView(result.Value);
				    	}}.executeInParallel());
    		}

		    @Override
			protected void EnsureChildCounts()
		    {
		    	final FormViewModel_Offline that = this;
		    	awaitValuesFor(OfflineKeyProperty, ChildViewsProperty, ActionLinksProperty).Then(
		    		() -> {
		    			that._fetchCounts = new FetchTask<HashMap<Integer, Integer>>(getActivity()){
		    		    	  @Override
		    		    	  protected HashMap<Integer, Integer> Get() throws Exception
		    		    	  {
		    		    		  // Each child view gets one count keyed by its ModuleId: first
		    		    		  // the number of child keys under this record's ID for that
		    		    		  // module. When that is zero, a child "Get" action link for the
		    		    		  // module, if present, supplies a data set count instead. For
		    		    		  // example, view module 7 with no child keys and a matching link
		    		    		  // stores GetCountOfDataSet for that link's URL; without a link
		    		    		  // it stores 0.
		    		    		  HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
		    		    		  Integer id = that.getOfflineKey().ID;
		    		    		  for(final ModuleView view : that.getChildViews())
		    		    		  {
		    		    			  int recCount = that._keyRepo.GetCountOfChildren(id, view.ModuleId);
		    		    			  if(recCount == 0)
		    		    			  {
		    		    				  recCount = 0;
		    					    	  ActionLink link = Linq.FirstOrNull(that.getActionLinks(), l -> { return l.IsChild && l.Operation.equalsIgnoreCase("Get") && l.ModuleID == view.ModuleId; });

		    					    	  if(link != null)
		    					    		  recCount = that._keyRepo.GetCountOfDataSet(link.Url, null, id);
		    					    	     counts.put(view.ModuleId, recCount);
		    		    			  }
		    		    			  else
		    		    				  counts.put(view.ModuleId, recCount);
		    		    		  }
		    		    		  return counts;
		    		    	  }
		    		    	  
		    		    	  @Override
		    		    	  protected void resultReceived(FetchTaskResult<HashMap<Integer, Integer>> result)
		    		    	  {
		    		    		  if(result.Error != null) {
		    		    			  that._feedback.InformUser("A problem occurred while attempting to fetch offline data counts. See log for details.");
		    		    			  that._logging.Log("Module Form", "Fetching Offline Data Counts", result.Error);
		    		    			  return;
		    		    		  }
		    		    		  // The whole map is stored in one call, only after every child
		    		    		  // view was counted.
		    		    		  that.setCountsForChildModule(result.Value);
		    		    	  }
		    		      };
		    		      that._fetchCounts.executeInParallel();
		    		});
		    }

		    @Override
			protected void EnsureActionLinks()
		    {
		        final FormViewModel_Offline that = this;
		         awaitValuesFor(ControllerProperty).Then(() -> {
		        	 // Either branch stores a list, so steps waiting on ActionLinks are released
		        	 // even when the key has no offline object.
		        	 OfflineObjectKey key = that.getController().getOfflineKey();
		        	 if (key.hasOfflineObject())
		                that.setActionLinks(key.getActionLinks());
		            else
		                that.setActionLinks(new ArrayList<ActionLink>());});
		    }
		    
		    /**
		     * Left empty, so the offline form loads no parent collection links.
		     */
		    @Override
		    protected void EnsureParentCollectionActionLinks()
		        {
		            
		        }

		    @Override
			public void cancelAsynchronousOperations()
		    {
		    	// Only handles that were assigned are cancelled; the offline data task uses
		    	// cancel(false) while the others pass true.
		    	if(_fetchOfflineData != null)
		    		_fetchOfflineData.cancel(false);
		    	if(_fetchController != null)
			    	_fetchController.cancel(true);
		    	if(_fetchCounts != null)
		    		_fetchCounts.cancel(true);
		    	if(_fetchModule != null)
		    		_fetchModule.cancel(true);
		    	if(_fetchForm != null)
		        	_fetchForm.cancel(true);
		        if(_fetchFields != null)
		            _fetchFields.cancel(true);
		        if(_fetchChildren != null)
		            _fetchChildren.cancel(true);
		    }
		    
		   		    @Override
					protected void Save(IActionT<Boolean> onComplete)
		   		    {
		   		    	final FormViewModel_Offline that = this;
		   		    	// Saving goes through the controller into the offline store; on success
		   		    	// OfflineKey is re-raised so getters that list it as a dependency, such as
		   		    	// getAutoNumber and getCanAdd, re-read the key. onComplete may be null.
		   		    	this.getController().SaveToOfflineDataStore(this.getFormPath(), (wasSaved) ->
		   		    	{
		   		    		if (wasSaved)
		   		    			that.raisePropertyChanged(OfflineKeyProperty);
		   		    		if(onComplete != null)
		   		    		{
		   		    			onComplete.Do(wasSaved);
		   		    		}
		   		    	});
		   		    }
		   		    
		   		    @Override
		   			protected void Init() {
		   		    	 // Base initialisation runs first; the controller hooks are added only
		   		    	 // once the controller exists.
		   		    	 super.Init();
		   		    	 final FormViewModel_Offline that = this;
		   		    	 awaitValuesFor(ControllerProperty).Then(() -> {
		   		    		 // Every property set on the controller marks the form as changed, and
		   		    		 // a CategoryCode set also refreshes the stored session category code.
		   		    		 that.getController().addPropertySetHandler((name, value) -> {
		   		    			that.setHasChanges(true);
		   		                 if (name.equalsIgnoreCase("CategoryCode"))
		                             that.StoreCategoryCode();
                         });
		   		    		// Stores the category code once up front, since the handler only fires
		   		    		// on later sets.
		   		    		that.StoreCategoryCode();
		   		    	 });
		   		    }
		   		    
		   		 @Override
		   		protected boolean disableTokenChecking() 
		 		    {
		 		    	//Since this module is offline, we don't need to validate the connection token
		 		    	return true;
		 		    }
		   		 
		 		@Override
		 		public void StoreCategoryCode ()
		 		    {
		 		        OfflineObjectController controller = this.getController();
		 		        if (controller == null)
		 		            return;
		 		        // Only for module IDs 48 and 50 is the controller's CategoryCode copied
		 		        // into the session variables; other modules leave it untouched.
		 		        int moduleId = controller.getModuleID();
		 		        if (moduleId == 48 || moduleId == 50)
		 		        	_sessionVariables.setCategoryCode(controller.getPropertyValue("CategoryCode"));
		 		    }
		 		
		 		@Override
				public void OpenViewFor(final int moduleID)
		        	{
		        		final FormViewModel_Offline that = this;
		        		awaitValuesFor(CookieTrailProperty, OfflineKeyProperty).Then(()-> {
		        			// Finds the child view for the requested module, then the child action
		        			// link for that module; the URL is null when there are no links or no
		        			// match. The record's offline key ID is passed as the parent.
		        			ModuleView view = Linq.FirstOrNull(that.getChildViews(), v -> v.ModuleId == moduleID);
		        			ArrayList<ActionLink> links = that.getActionLinks();
		        			String url = null;
		        			ActionLink link = null;
		        			if(links != null)
		        				{
		        					link = Linq.FirstOrNull(links, l -> l.ModuleID == view.ModuleId && l.IsChild);
		        					url = link != null ? link.Url : null;
		        				}
		        				that._viewProvider.ShowChildView(getActivity(), url, view, true, that.getCookieTrail(), that.getOfflineKey().ID);
		        		});
		        	}

		    @Override
			public void Add() 
		    	{
		    		final FormViewModel_Offline that = this;
		    			// The new record is only started after EnsureNoDataLoss runs its callback,
		    			// so unsaved edits on this form are dealt with first.
		    			that.EnsureNoDataLoss(() -> {
		    				that.setAddButtonWasHit(true);
		    				OfflineModuleView view = (OfflineModuleView)getView();
		    				// The new key shares this record's parent and module and is flagged as
		    				// created in this session.
		    				OfflineObjectKey key = new OfflineObjectKey();
			    			key.ModuleID = that.getModuleID();
			    			key.ParentObjectKeyID = getOfflineKey().ParentObjectKeyID;
			    			key.WasRecordCreatedThisSession = true;
	                        // Data life is chosen in order: session-lived modules take the offline
	                        // session's life; otherwise a non-zero parent ID copies the parent
	                        // key's life; otherwise the view's DataLifeID is used. For example,
	                        // parent ID 12 on a non-session module gives the new key the life
	                        // stored on key 12.
	                        if (DataLife.ShouldModuleLiveForLifeOfSession(that.getModuleID()))
	                            key.DataLifeID = that._lifeRepo.GetLifeForOfflineSession().ID;
	                            else if (key.ParentObjectKeyID != 0) //New children should have same life as its parent
	                                key.DataLifeID = ((OfflineObjectKey) that._keyRepo.GetByPrimaryKey(key.ParentObjectKeyID)).DataLifeID;
	                            else
	                                key.DataLifeID = view.DataLifeID;
	                            key.DataOwnerID = that._ownerRepo.GetCurrentUserAndClientAsOwner().ID;
	                            // The trail is copied from the parent trail before the new form
	                            // opens, so that form gets its own trail.
	                            CookieTrail trail = CookieTrail.CopyParentTrail(that.getCookieTrail());
	                            that._formActivityProvider.ShowSpecificForm(that.getActivity(), that.getView(), trail, key);
	                            return;
	                        });
	                }
}
