/*
 * An abstract bindable view model for one record's form screen. It keeps the module, form, view,
 * fields, child views, action links, child counts and version in named property slots. Subclasses
 * fill those slots through the abstract Ensure methods, and EnsureDataLoaded calls each one only
 * while its slot is still null. It then adds a crumb for this record to the shared cookie trail.
 * Saving, refreshing, blocking actions and the unsaved-changes prompt work through the same slots,
 * so bound views are told of each change.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.binding.AndroidViewModel;
import com.solrerix.android.core.ui.CookieCrumb;
import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.binding.BindableCommand;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.IAsync;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.core.business.IPreventContinue;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.forms.Form;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.Toolkits.ToolkitsFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Most state lives in property slots keyed by the static PropertyDef fields, so each getter and
 * setter pair only reads or writes one slot. Getters with no stored value are computed from other
 * slots or are supplied by subclasses.
 */
public abstract class FormViewModel extends AndroidViewModel implements IAsync, IPreventContinue, IHoldDocumentUri {
	//region UI VM Properties
	public static final PropertyDef<Boolean> AddButtonWasHitProperty = new  PropertyDef<>("AddButtonWasHit", false);
	public Boolean getAddButtonWasHit() {
		return retrievePropertyValue(AddButtonWasHitProperty);
	}
	public void setAddButtonWasHit(Boolean value) {
		storePropertyValue(AddButtonWasHitProperty, value);
	}

    //endregion

    public static final PropertyDef<com.solrerix.rest.core.Module> ModuleProperty = new PropertyDef<>("Module");
    public com.solrerix.rest.core.Module getModule() {
        return retrievePropertyValue(ModuleProperty);
    }
    public void setModule(com.solrerix.rest.core.Module value) {
        storePropertyValue(ModuleProperty, value);
    }
    public abstract void OpenViewFor(int id);

	/**
	 * Backs the IHoldDocumentUri contract with an ordinary property slot.
	 */
	public static final PropertyDef<String> DocumentUriProperty = new PropertyDef<>("DocumentUri");
	@Override public String getDocumentUri() {
		return retrievePropertyValue(DocumentUriProperty);
	}
	@Override public void setDocumentUri(String value) {
		storePropertyValue(DocumentUriProperty, value);
	}


    public static final PropertyDef<Integer> ModuleIDProperty = new PropertyDef<>("ModuleID");
    public Integer getModuleID() { return retrievePropertyValue(ModuleIDProperty); }
    public void setModuleID(Integer value) { storePropertyValue(ModuleIDProperty, value); }
    /**
     * Supplied by subclasses; used as the auto number of this record's cookie-trail crumb.
     */
    public abstract Integer getAutoNumber();

    public static final PropertyDef<CookieTrail> CookieTrailProperty = new PropertyDef<>("CookieTrail");
    public CookieTrail getCookieTrail() { return retrievePropertyValue(CookieTrailProperty); }
    public void setCookieTrail(CookieTrail value) { storePropertyValue(CookieTrailProperty, value); }

    /**
     * Defaults to false; BeginSave uses it as a guard so that only one save runs at a time.
     */
    public static final PropertyDef<Boolean> IsBusyProperty = new PropertyDef<>("IsBusy", false);
    public Boolean getIsBusy() { return retrievePropertyValue(IsBusyProperty); }
    public void setIsBusy(Boolean value) { storePropertyValue(IsBusyProperty, value); }

    /**
     * Defaults to false; Refresh clears it after a successful save, and EnsureNoDataLoss reads it
     * to decide whether to ask before leaving.
     */
    public static final PropertyDef<Boolean> HasChangesProperty = new PropertyDef<>("HasChanges", false);
    public Boolean getHasChanges() { return retrievePropertyValue(HasChangesProperty); }
    public void setHasChanges(Boolean value) { storePropertyValue(HasChangesProperty, value); }

    /**
     * Defaults to false and is set to true by Refresh after each successful save.
     */
    public static final PropertyDef<Boolean> ParentObjectsNeedRefreshProperty = new PropertyDef<>("ParentObjectsNeedRefresh", false);
    public Boolean getParentObjectsNeedRefresh() { return retrievePropertyValue(ParentObjectsNeedRefreshProperty); }
    public void setParentObjectsNeedRefresh(Boolean value) { storePropertyValue(ParentObjectsNeedRefreshProperty, value); }

    /**
     * Guards EnsureAddedSelfToCookieTrail so the record adds at most one crumb to the trail.
     */
    public static final PropertyDef<Boolean> HasSelfInCookieTrailProperty = new PropertyDef<>("HasSelfInCookieTrail", false);
    public Boolean getHasSelfInCookieTrail() { return retrievePropertyValue(HasSelfInCookieTrailProperty); }
    public void setHasSelfInCookieTrail(Boolean value) { storePropertyValue(HasSelfInCookieTrailProperty, value); }

    /**
     * Only the definition is stored here; the value comes from the subclass getter and is never
     * kept in a slot.
     */
    public static final PropertyDef<Boolean> HasNavigatableChildrenProperty = new PropertyDef<>("HasNavigatableChildren");
    public abstract Boolean getHasNavigatableChildren();

    public static final PropertyDef<IBusinessObjectModifier> BusinessModifierProperty = new PropertyDef<>("BusinessModifier");
    public abstract IBusinessObjectModifier getBusinessModifier();
    public abstract void StoreCategoryCode();

    public static final PropertyDef<Boolean> HasChildCountsProperty = new PropertyDef<>("HasChildCounts");
    /**
     * The derived value depends only on the counts map, so replacing or clearing that map changes
     * HasChildCounts as well.
     */
    public DependencyList getHasChildCountsDependencies() { return new DependencyList(CountsForChildModuleProperty); }
    /**
     * False while the counts map is null, for example just after RefreshChildCounts clears it and
     * before EnsureChildCounts stores a new map.
     */
    public Boolean getHasChildCounts() { return getCountsForChildModule() != null; }

    public static final PropertyDef<String> BusinessObjectURLProperty = new PropertyDef<>("BusinessObjectURL");
    public String getBusinessObjectURL() { return retrievePropertyValue(BusinessObjectURLProperty); }
    public void setBusinessObjectURL(String value) { storePropertyValue(BusinessObjectURLProperty, value); }

    public static final PropertyDef<ArrayList<FormFieldDetail>> FieldsProperty = new PropertyDef<>("Fields");
    public ArrayList<FormFieldDetail> getFields() { return retrievePropertyValue(FieldsProperty); }
    public void setFields(ArrayList<FormFieldDetail> value) { storePropertyValue(FieldsProperty, value); }
    /**
     * Like the other Ensure methods, this is called by EnsureDataLoaded only when its slot is
     * null. The subclass is expected to store the loaded value.
     */
    protected abstract void EnsureFields();

    public static final PropertyDef<ArrayList<ModuleView>> ChildViewsProperty = new PropertyDef<>("ChildViews");
    public ArrayList<ModuleView> getChildViews() { return retrievePropertyValue(ChildViewsProperty); }
    public void setChildViews(ArrayList<ModuleView> value) { storePropertyValue(ChildViewsProperty, value); }
    protected abstract void EnsureChildren();

    public static final PropertyDef<ArrayList<ActionLink>> ActionLinksProperty = new PropertyDef<>("ActionLinks");
    public ArrayList<ActionLink> getActionLinks() { return retrievePropertyValue(ActionLinksProperty); }
    public void setActionLinks(ArrayList<ActionLink> value) { storePropertyValue(ActionLinksProperty, value); }
    protected abstract void EnsureActionLinks();

    public static final PropertyDef<ArrayList<ActionLink>> ParentCollectionActionLinksProperty = new PropertyDef<>("ParentCollectionActionLinks");
    public ArrayList<ActionLink> getParentCollectionActionLinks() { return retrievePropertyValue(ParentCollectionActionLinksProperty); }
    public void setParentCollectionActionLinks(ArrayList<ActionLink> value) { storePropertyValue(ParentCollectionActionLinksProperty, value); }
    protected abstract void EnsureParentCollectionActionLinks();

    public static final PropertyDef<Form> FormProperty = new PropertyDef<>("Form");
    public Form getForm() { return retrievePropertyValue(FormProperty); }
    public void setForm(Form value) { storePropertyValue(FormProperty, value); }
    protected abstract void EnsureForm();

    public static final PropertyDef<String> FormPathProperty = new PropertyDef<>("FormPath");
    /**
     * Both inputs are listed because either one can change the resulting path.
     */
    public DependencyList getFormPathDependencies() { return new DependencyList(ViewProperty, ExplicitFormPathProperty); }
    /**
     * An explicit path takes precedence over the view. If ExplicitFormPath is "a", the result is
     * "a" whether or not a view is loaded. With neither set, the result is null.
     */
    public String getFormPath() {
		String explicitFormPath = getExplicitFormPath();
		if (explicitFormPath != null)
			return explicitFormPath;
        ModuleView view = getView();
        if (view == null)
            return null;
        return view.FormUrl;
    }

    public static final PropertyDef<String> ExplicitFormPathProperty = new PropertyDef<>("ExplicitFormPath");
    public String getExplicitFormPath() { return retrievePropertyValue(ExplicitFormPathProperty); }
    public void setExplicitFormPath(String value) { storePropertyValue(ExplicitFormPathProperty, value); }

    public static final PropertyDef<String> ChildStructurePathProperty = new PropertyDef<>("ChildStructurePath");
    public DependencyList getChildStructurePathDependencies() { return new DependencyList(ViewProperty); }
    /**
     * Null until a view is stored. EnsureDataLoaded skips EnsureView when an explicit form path is
     * set, so in that case this stays null unless a view is set some other way.
     */
    public String getChildStructurePath() {
        ModuleView view = getView();
        if (view == null)
            return null;
        return view.ItemsUrl;
    }

    public static final PropertyDef<ModuleView> ViewProperty = new PropertyDef<>("View");
    public ModuleView getView() { return retrievePropertyValue(ViewProperty); }
    public void setView(ModuleView value) { storePropertyValue(ViewProperty, value); }
    protected abstract void EnsureView();

    public static final PropertyDef<OfflineObjectKey> OfflineKeyProperty = new PropertyDef<>("OfflineKey");
    public OfflineObjectKey getOfflineKey() { return retrievePropertyValue(OfflineKeyProperty); }
    public void setOfflineKey(OfflineObjectKey value) { storePropertyValue(OfflineKeyProperty, value); }

    public static final PropertyDef<VersionInfo> VersionProperty = new PropertyDef<>("Version");
    public VersionInfo getVersion() { return retrievePropertyValue(VersionProperty); }
    public void setVersion(VersionInfo value) { storePropertyValue(VersionProperty, value); }
    protected abstract void EnsureVersionName();

    public static final PropertyDef<HashMap<Integer, Integer>> CountsForChildModuleProperty = new PropertyDef<>("CountsForChildModule");
    public HashMap<Integer, Integer> getCountsForChildModule() { return retrievePropertyValue(CountsForChildModuleProperty); }
    public void setCountsForChildModule(HashMap<Integer, Integer> value) { storePropertyValue(CountsForChildModuleProperty, value); }
    protected abstract void EnsureChildCounts();

    public static final PropertyDef<Boolean> UseOfflineDataProperty = new PropertyDef<>("UseOfflineData");
    /**
     * Decided by the runtime subclass rather than a stored value. An instance of neither subclass
     * reports false for both flags.
     */
    public Boolean getUseOfflineData() { return this instanceof FormViewModel_Offline; }

    public static final PropertyDef<Boolean> UseOnlineDataProperty = new PropertyDef<>("UseOnlineData");
    public Boolean getUseOnlineData() { return this instanceof FormViewModel_Online; }

    public static final PropertyDef<String> TitleProperty = new PropertyDef<>("Title");
    public abstract String getTitle();

    public static final PropertyDef<Boolean> CanViewInMapProperty = new PropertyDef<>("CanViewInMap");
    /**
     * Each capability flag below defaults to false here, and subclasses override the getters they
     * support. AddCommand is tied to CanAddProperty.
     */
    public Boolean getCanViewInMap() { return false; }

    public static final PropertyDef<Boolean> CanDeleteProperty = new PropertyDef<>("CanDelete");
    public Boolean getCanDelete() { return false; }

    public static final PropertyDef<Boolean> CanAttachDocumentsProperty = new PropertyDef<>("CanAttachDocuments");
    public Boolean getCanAttachDocuments() { return false; }

    public static final PropertyDef<Boolean> CanSaveProperty = new PropertyDef<>("CanSave");
    public Boolean getCanSave() { return false; }

    public static final PropertyDef<Boolean> ShowToolkitsProperty = new PropertyDef<>("ShowToolkits");
    public Boolean getShowToolkits() { return false; }

    public static final PropertyDef<Boolean> CanEditProperty = new PropertyDef<>("CanEdit");
    public Boolean getCanEdit() { return false; }

    public static final PropertyDef<Boolean> CanAddProperty = new PropertyDef<>("CanAdd");
    public Boolean getCanAdd() { return false; }

    /**
     * The list is changed in place by BeginBlockingAction and EndBlockingAction. Those methods
     * raise the change themselves, because an in-place edit does not go through the setter.
     */
    public static final PropertyDef<ArrayList<String>> BlockingActionsProperty = new PropertyDef<>("BlockingActions", new ArrayList<String>());
    public ArrayList<String> getBlockingActions() { return retrievePropertyValue(BlockingActionsProperty); }
    public void setBlockingActions(ArrayList<String> value) { storePropertyValue(BlockingActionsProperty, value); }

    public static final PropertyDef<Boolean> HasBlockingActionsProperty = new PropertyDef<>("HasBlockingActions");
    public DependencyList getHasBlockingActionsDependencies() { return new DependencyList(BlockingActionsProperty); }
    /**
     * True while any identifier is in the list. Identifiers are counted per call: two
     * BeginBlockingAction("sync") calls need two EndBlockingAction("sync") calls before this
     * becomes false, since each removal drops one occurrence.
     */
    @Override public Boolean getHasBlockingActions() { return getBlockingActions().size() > 0; }

    public static final PropertyDef<Boolean> CanUseShowAllProperty = new PropertyDef<>("CanUseShowAll");
    public DependencyList getCanUseShowAllDependencies() { return new DependencyList(FormProperty); }
    /**
     * Returns null, not false, until a form has been loaded.
     */
    public Boolean getCanUseShowAll() {
		Form form = getForm();
		if (form == null)
			return null;
    	return form.CanUseShowAll;
	}

    public static final PropertyDef<Boolean> CanHaveSignatureProperty = new PropertyDef<>("CanHaveSignature");
    public abstract Boolean getCanHaveSignature();

    public static final PropertyDef<Boolean> CanViewReportsProperty = new PropertyDef<>("CanViewReports");
    public abstract Boolean getCanViewReports();

    public transient BindableCommand AddCommand;

    /**
     * The injected services and callbacks are transient, so Java serialization of the model skips
     * them.
     */
    @Inject protected transient FeedbackService _feedback;
    @Inject protected transient ModuleProvider _moduleProvider;
    @Inject protected transient ViewProvider _viewProvider;
    @Inject protected transient FormProvider _formActivityProvider;
    @Inject protected transient LoggingService _logging;
    @Inject protected transient SessionVariablesProvider _sessionVariables;
    /**
     * Callbacks supplied by the host through the setters below; each is optional and is skipped
     * while null.
     */
    private transient IAction _onBeforeEnsureNoDataLoss;
    private transient IAction _onCriticalError;

    private transient ToolkitsFragment _toolkitFragment;
    protected ToolkitsFragment getToolkitFragment() { return _toolkitFragment; }
    protected void setToolkitFragment(ToolkitsFragment value) { _toolkitFragment = value; }

    protected abstract void EnsureModule();

    @Override
    protected void Init() {
        final FormViewModel model = this;
        // The command runs the abstract Add and is linked to CanAddProperty, so the add action
        // follows the subclass's CanAdd value.
        AddCommand = new BindableCommand(() -> model.Add(), this, CanAddProperty);
        super.Init();
    }

    public abstract void Add();

    /**
     * Safe to call repeatedly, because each loader runs only for a slot that is still null.
     * Already loaded pieces are kept, and only the missing ones are requested again.
     */
    public void EnsureDataLoaded() {
        if(getModule() == null) EnsureModule();
        if(getForm() == null) EnsureForm();
        if(getChildViews() == null) EnsureChildren();
        if(getFields() == null) EnsureFields();
		// The view is requested only when no explicit form path is set, since getFormPath would
		// ignore the view in that case.
		if(getView() == null && getExplicitFormPath() == null) EnsureView();
        if(getActionLinks() == null) EnsureActionLinks();
        if(getParentCollectionActionLinks() == null) EnsureParentCollectionActionLinks();
        if(getCountsForChildModule() == null) EnsureChildCounts();
        if(getVersion() == null) EnsureVersionName();

        // Called on every load; the flag inside prevents a second crumb.
        EnsureAddedSelfToCookieTrail();
    }

    protected abstract void Save(IActionT<Boolean> onCompleted);
    /**
     * Returns at once while a save is running. A second call during a save therefore starts
     * nothing, and its onCompleted is never called.
     */
    public void BeginSave(IActionT<Boolean> onCompleted) {
        if(getIsBusy())
            return;
        setIsBusy(true);
        final FormViewModel model = this;
        // The wrapper clears the busy flag before anything else. For example, if Save reports
        // false, IsBusy is cleared, no refresh happens, and onCompleted receives false.
        IActionT<Boolean> onDoCompleted = new IActionT<Boolean>() {
            @Override
            public void Do(Boolean success) {
                model.setIsBusy(false);
                if (success)
                    model.Refresh();
                if (onCompleted != null)
                    onCompleted.Do(success);
            }
        };

        Save(onDoCompleted);
    }

    /**
     * Children and action links are reloaded unconditionally, not through the null checks in
     * EnsureDataLoaded. Title, CanViewInMap and CanDelete are raised by hand because they are
     * computed getters, and no slot write would announce their new values.
     */
    public void Refresh() {
        setParentObjectsNeedRefresh(true);
        EnsureChildren();
        EnsureActionLinks();
        setHasChanges(false);
        raisePropertyChanged(TitleProperty);
        raisePropertyChanged(CanViewInMapProperty);
        raisePropertyChanged(CanDeleteProperty);
    }

    /**
     * The outer check avoids queuing a wait at all once the crumb exists. The crumb is only built
     * after both the cookie trail and the module ID have values.
     */
    public void EnsureAddedSelfToCookieTrail() {
        if(!getHasSelfInCookieTrail()) {
            final FormViewModel model = this;

            awaitValuesFor(CookieTrailProperty, ModuleIDProperty)
                    .Then(new IAction() {
                @Override
                public void Do() {
                    // if we have set the flag to true in the meantime,
                    // proceeding would result in a duplicate entry
                    if (model.getHasSelfInCookieTrail())
                        return;

                    final CookieCrumb torchCrumb = new CookieCrumb();
                    torchCrumb.setAutoNumber(model.getAutoNumber());
                    torchCrumb.setDisplayText(model.getTitle());
                    torchCrumb.setModuleID(model.getModuleID());

                    model.getCookieTrail().add(torchCrumb);
                    model.setHasSelfInCookieTrail(true);

                    // These handlers keep the crumb's text and number in step with later Title and
                    // AutoNumber changes, so a crumb added before the title is known still ends up
                    // correct.
                    model.addPropertyChangedHandler(TitleProperty, (propertyDef, newTitle) -> torchCrumb.setDisplayText(newTitle));
                    model.addPropertyChangedHandler(AutoNumberProperty, (propertyDef, integer) -> torchCrumb.setAutoNumber(integer));
                }
            });
        }
    }

    public static final PropertyDef<Integer> AutoNumberProperty = new PropertyDef<>("AutoNumber");
    /**
     * Clearing the map first makes HasChildCounts report false and makes EnsureChildCounts load
     * fresh counts instead of keeping the old map.
     */
    public void RefreshChildCounts() {
        setCountsForChildModule(null);
        EnsureChildCounts();
    }

    /**
     * Does nothing when no critical-error handler has been set.
     */
    protected void CloseActivityDueToError() {
        if (_onCriticalError != null)
            _onCriticalError.Do();
    }

    @Override
    public void BeginBlockingAction(String identifier) {

        getBlockingActions().add(identifier);
        raisePropertyChanged(BlockingActionsProperty);
    }

    @Override
    public void EndBlockingAction(String identifier) {

        getBlockingActions().remove(identifier);
        raisePropertyChanged(BlockingActionsProperty);
    }

    public void setOnBeforeEnsureNoDataLoss(IAction onBeforeEnsureNoDataLoss) {

        _onBeforeEnsureNoDataLoss = onBeforeEnsureNoDataLoss;
    }

    public void setOnCriticalError(IAction onCriticalError) {

        _onCriticalError = onCriticalError;
    }

    /**
     * The pre-check hook runs before HasChanges is read. Without changes, the continuation runs
     * immediately. With changes, a dialog asks first: Yes continues and Cancel closes the dialog
     * without continuing. A null continuation is allowed in both paths.
     */
    public void EnsureNoDataLoss(final IAction onAllowedToContinue) {

        if (_onBeforeEnsureNoDataLoss != null) {

            _onBeforeEnsureNoDataLoss.Do();
        }

        if(getHasChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // setCancelable(false) means back or an outside tap cannot dismiss the dialog; the
            // user has to pick Yes or Cancel.
            builder.setMessage("There are unsaved changes. Are you sure you want to leave this record and abandon your changes?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (onAllowedToContinue != null)
                                onAllowedToContinue.Do();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            if (onAllowedToContinue != null)
                onAllowedToContinue.Do();
        }
    }
}
