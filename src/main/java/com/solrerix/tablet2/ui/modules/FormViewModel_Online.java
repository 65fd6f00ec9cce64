/*
 * Drives a record form backed by live server calls: the module, its default view, the form and its
 * fields, the record, its child views, action links, parent links and the server version are each
 * fetched by a background REST task and stored into a bound property on success. The fetches chain
 * through those properties: a module ID leads to the module, the module to its default view, a
 * form path to the form and the form to its fields, while a stored record controller unlocks child
 * views, action links, category code tracking and toolkit loading. Derived flags such as CanSave,
 * CanAdd and ShowToolkits are computed from the stored properties, and each is paired with a
 * dependency list naming the inputs it reads. Saving refreshes and saves through the controller,
 * prompts for conflicts on a 409 response and restarts the save once every recorded conflict has a
 * choice, then updates offline data when the form has an offline key.
 */
package com.solrerix.tablet2.ui.modules;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.solrerix.android.core.ContextApplication;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.business.IBusinessObjectModifier;
import com.solrerix.core.business.IJSONSelfSerialize;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.ActionLinkProvider;
import com.solrerix.rest.core.ConflictChoice;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleBusinessObjectProvider;
import com.solrerix.rest.core.SaveResponse;
import com.solrerix.rest.forms.Form;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.forms.FormFieldDetailProvider;
import com.solrerix.rest.forms.FormProvider;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ModuleViewProvider;
import com.solrerix.tablet2.offline.OnlineObjectController;
import com.solrerix.tablet2.offline.PersistableOfflineObjectController;
import com.solrerix.tablet2.ui.Toolkits.SelectionToolkitProvider;
import com.solrerix.tablet2.ui.Toolkits.SelectionToolkitProviderSerializable;
import com.solrerix.tablet2.ui.Toolkits.ToolkitsFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Online variant of the form view model; it serializes itself by handing off to the record
 * controller.
 */
public class FormViewModel_Online extends FormViewModel implements IJSONSelfSerialize {

    /**
     * Handler passed to the latest BeginSave call, kept so that ConflictChoiceSelected can restart
     * the save with the same completion callback once every conflict has a chosen resolution.
     */
    private transient IActionT<Boolean> _onSaveCompleteHandler;

    /**
     * URL for creating a sibling record; CanAdd needs it, and EnsureParentCollectionActionLinks
     * waits for it before deriving the parent collection's links URL from it.
     */
    public static final PropertyDef<String> AddURLProperty = new PropertyDef<String>("AddURL");
    public String getAddURL() { return retrievePropertyValue(AddURLProperty);   }

    public void setAddURL(String aValue) { storePropertyValue(AddURLProperty, aValue);  }

    /**
     * Plain stored string property with no logic of its own in this class, like the value property
     * below it.
     */
    public static final PropertyDef<String> InvalidValueLookupManualEntryPropertyProperty = new PropertyDef<String>("InvalidValueLookupManualEntryProperty");
    public String getInvalidValueLookupManualEntryProperty() {
        return this.retrievePropertyValue(InvalidValueLookupManualEntryPropertyProperty);
    }
    public void setInvalidValueLookupManualEntryProperty(String value) {
        this.storePropertyValue(InvalidValueLookupManualEntryPropertyProperty, value);
    }

    public static final PropertyDef<String> InvalidValueLookupManualEntryValueProperty = new PropertyDef<String>("InvalidValueLookupManualEntryValue");
    public String getInvalidValueLookupManualEntryValue() {
        return this.retrievePropertyValue(InvalidValueLookupManualEntryValueProperty);
    }
    public void setInvalidValueLookupManualEntryValue(String value) {
        this.storePropertyValue(InvalidValueLookupManualEntryValueProperty, value);
    }

    /**
     * Names the inputs the getter below reads, child views and action links.
     */
    public DependencyList getHasNavigatableChildrenDependencies (){ return new DependencyList(ChildViewsProperty, ActionLinksProperty);    }
    @Override
    public Boolean getHasNavigatableChildren() {
        // Both lists must exist before filtering, because GetChildViewsWithActionLinks iterates
        // the child views directly; the result is true only when at least one child view has a
        // matching child action link.
        ArrayList<ModuleView> children = getChildViews();
        if(children == null) return false;
        ArrayList<ActionLink> links = getActionLinks();
        if(links == null) return false;
        return GetChildViewsWithActionLinks().size() > 0;
    }

    public DependencyList getCanViewInMapDependencies() {return new DependencyList(ControllerProperty,ViewProperty,IsBusyProperty);    }
    @Override
    public Boolean getCanViewInMap() {
        // False while busy, without a controller, for a record still being added, or without a
        // view; otherwise the view's own CanViewInMap flag decides.
        if(getIsBusy()) return false;
        OnlineObjectController aController = getController();
        if(aController == null || aController.getIsAdd()) return false;
        ModuleView view = getView();
        if(view == null) return false;
        return view.CanViewInMap;
    }

    public DependencyList getCanDeleteDependencies() {return new DependencyList(ControllerProperty,ViewProperty,IsBusyProperty);    }
    @Override
    public Boolean getCanDelete() {
        // Same gate as CanViewInMap, ending in the view's CanDelete flag instead.
        if(getIsBusy()) return false;
        OnlineObjectController aController = getController();
        if(aController == null || aController.getIsAdd()) return false;
        ModuleView view = getView();
        if(view == null) return false;
        return view.CanDelete;
    }

    public DependencyList getCanAttachDocumentsDependencies() {return new DependencyList(ControllerProperty,ViewProperty,IsBusyProperty);    }
    @Override
    public Boolean getCanAttachDocuments() {
        // Same gate as CanViewInMap, ending in the view's CanAttachDocuments flag.
        if(getIsBusy()) return false;
        OnlineObjectController aController = getController();
        if(aController == null || aController.getIsAdd()) return false;
        ModuleView view = getView();
        if(view == null) return false;
        return view.CanAttachDocuments;
    }

    public DependencyList getBusinessModifierDependencies() {return new DependencyList(ControllerProperty); }
    @Override
    public IBusinessObjectModifier getBusinessModifier() {  return getController(); }

    public DependencyList getCanAddDependencies() {return new DependencyList(AddURLProperty, ViewProperty, ControllerProperty, ParentCollectionActionLinksProperty);}
    @Override
    public Boolean getCanAdd() {
        String addURL = getAddURL();
        if(addURL == null) return false;

        ModuleView view = getView();
        if(view == null) return false;

        OnlineObjectController aController = getController();
        if(aController == null || aController.getIsAdd()) return false;

        ArrayList<ActionLink> parentLinks = getParentCollectionActionLinks();
        if(parentLinks == null) return false;

        // Name matching ignores case, so a parent link named "add" or "ADD" also counts.
        ActionLink addLink = Linq.FirstOrNull(parentLinks, input -> input.Name.equalsIgnoreCase("Add"));
        if(addLink == null) return false;
        return view.CanAdd && view.FormUrl != null && !TextUtils.isEmpty(view.FormUrl);
    }

    /**
     * Server version info, set by EnsureVersionName; it decides whether the view's toolkit flag
     * applies and whether reports are supported at all.
     */
    public static final PropertyDef<VersionInfo> VersionProperty = new PropertyDef<>("Version");
    @Override
    public VersionInfo getVersion() { return (VersionInfo)retrievePropertyValue(VersionProperty);  }

    @Override
    public void setVersion(VersionInfo aValue) {  storePropertyValue(VersionProperty, aValue);    }

    public DependencyList getCanSaveDependencies() { return new DependencyList(ControllerProperty,IsBusyProperty);  }
    @Override
    public Boolean getCanSave() {
        // Needs an idle view model, a controller that allows edits, and no blocking actions
        // reported by getHasBlockingActions.
        if(getIsBusy()) return false;
        OnlineObjectController aController = getController();
        if(aController == null || !aController.getCanEdit())return false;
        if(this.getHasBlockingActions()) return false;
        return true;
    }

    public DependencyList getShowToolkitsDependencies() { return new DependencyList(ToolkitProviderProperty, IsBusyProperty, ViewProperty, VersionProperty, HasToolkitsProperty);  }
    @Override
    public Boolean getShowToolkits() {
        // The view's CanViewToolkit flag is only consulted when the server version supports it, so
        // on a version without that support a view with CanViewToolkit false can still show
        // toolkits. A null HasToolkits counts as false, keeping toolkits hidden until a toolkit
        // load returns a non-empty list.
        if(getIsBusy()) return false;
        if(getView() == null) return false;
        if(getVersion() == null) return false;
        if(getVersion().SupportsCanViewToolkit() &&  !getView().CanViewToolkit)return false;
        if(getToolkitProvider() == null) return false;
        if(getHasToolkits() == null || !getHasToolkits()) return false;
        return true;
    }

    /**
     * Built in AttemptToLoadToolkits from the view's tools when nothing has set one; its
     * SerializedInformation is passed along when Add opens a new form.
     */
    public static final PropertyDef<SelectionToolkitProvider> ToolkitProviderProperty = new PropertyDef<>("ToolkitProvider");
    public SelectionToolkitProvider getToolkitProvider() {
        return (SelectionToolkitProvider) retrievePropertyValue(ToolkitProviderProperty);
    }
    public void setToolkitProvider(SelectionToolkitProvider value) {
        storePropertyValue(ToolkitProviderProperty, value);
    }

    /**
     * Set true only by a non-empty toolkit load and false for unsaved records; null until one of
     * those happens.
     */
    public static final PropertyDef<Boolean> HasToolkitsProperty = new PropertyDef<>("HasToolkits");
    public Boolean getHasToolkits() {
        return (Boolean) retrievePropertyValue(HasToolkitsProperty);
    }
    public void setHasToolkits(Boolean value) {
        storePropertyValue(HasToolkitsProperty, value);
    }

    public DependencyList getCanEditDependencies() { return new DependencyList(ControllerProperty, IsBusyProperty);  }
    @Override
    public Boolean getCanEdit() {
        // Same as CanSave without the blocking-actions check.
        if(getIsBusy()) return false;
        OnlineObjectController aController = getController();
        if(aController == null || !aController.getCanEdit()) return false;
        return true;
    }

    /**
     * Shows conflict choices after a 409 save response; its OnChoiceSelected is pointed at
     * ConflictChoiceSelected just before prompting.
     */
    @Inject private transient ConflictChoicePrompter _choicePrompter;
    /**
     * Built in Init; it records each chosen resolution on the business object and restarts the
     * save when the last outstanding conflict is resolved.
     */
    private transient IActionT<ConflictChoicePrompter.SelectedChoice> ConflictChoiceSelected;
    /**
     * Conflicts from the latest 409 response that still await a choice; replaced as a whole on
     * each conflicting save and, unlike the neighbouring fields, not transient.
     */
    private ArrayList<ConflictChoice> outstandingConflicts = new ArrayList<ConflictChoice>();

    public static final PropertyDef<String> SaveActionURLProperty = new PropertyDef<String>("SaveActionURL");
    public DependencyList getSaveActionURLDependencies() {return new DependencyList(ControllerProperty, ActionLinksProperty);    }
    /**
     * Picks the action link named "Add" for a record being added and "Edit" otherwise, ignoring
     * case, and returns its URL; null when the controller, the link list or the matching link is
     * missing.
     */
    public String getSaveActionURL() throws NoNetworkException {
        OnlineObjectController controller = getController();
        if(controller == null) return null;
        ArrayList<ActionLink> links = getActionLinks();
        if(links == null) return null;
        String saveActionLinkName = controller.getIsAdd() ? "Add" : "Edit";
        ActionLink addOrEditLink = Linq.FirstOrNull(links, input -> input.Name.equalsIgnoreCase(saveActionLinkName));
        if(addOrEditLink == null) return null;
        return addOrEditLink.Url;
    }

    public DependencyList getTitleDependencies() {    return new DependencyList(ModuleProperty, ControllerProperty);    }
    @Override
    public String getTitle() {
        OnlineObjectController controller = getController();
        if(controller == null) return "Loading...";
        ModuleBusinessObject busObj = controller.getBusinessObject();
        String title = busObj.getUserFriendlyUniqueValue();
        if(title != null && !title.isEmpty())return title;

        com.solrerix.rest.core.Module module = getModule();
        if(busObj.getIsNew() && module != null)return "Add - " + module.Name;
        return "Current Record";
    }

    public DependencyList getAutoNumberDependencies() {
        return new DependencyList(ControllerProperty);
    }
    @Override
    public Integer getAutoNumber() {
        // Null until the record controller exists; afterwards the business object's auto number.
        OnlineObjectController controller = getController();
        if(controller != null)
            return controller.getBusinessObject().getAutoNumber();
        return null;
    }

    /**
     * Wraps the fetched record; set by EnsureController and awaited by Init, EnsureChildren and
     * EnsureActionLinks, so the work that depends on the record waits until it is stored.
     */
    public static final PropertyDef<OnlineObjectController> ControllerProperty = new PropertyDef<OnlineObjectController>("Controller");
    public OnlineObjectController getController() { return (OnlineObjectController)retrievePropertyValue(ControllerProperty); }
    public void setController(OnlineObjectController controller) { storePropertyValue(ControllerProperty, controller); }

    public DependencyList getCanHaveSignatureDependencies() {return new DependencyList(ViewProperty,ControllerProperty, IsBusyProperty);}
    @Override
    public Boolean getCanHaveSignature() {
        // Busy state and new records give false, while a missing view or controller gives null
        // rather than false.
        if (getIsBusy()) return false;
        ModuleView view = getView();
        if (view == null) return null;
        OnlineObjectController controller = getController();
        if(controller == null) return null;
        if(controller.getBusinessObject().getIsNew()) return false;
        return view.CanHaveSignature;
    }


    public DependencyList getCanViewReportsDependencies() {return new DependencyList(ViewProperty,IsBusyProperty,ControllerProperty);}
    @Override
    public Boolean getCanViewReports() {
        // Requires an idle state, a view, a saved (not new) record and a server version that
        // supports reports before the view's flag is used; no controller gives null.
        if (getIsBusy()) return false;

        ModuleView view = getView();
        if (view == null) return false;

        OnlineObjectController controller = getController();
        if(controller == null) return null;
        if(controller.getBusinessObject().getIsNew()) return false;

        VersionInfo version = getVersion();
        if(version == null || !version.SupportsReports()) return false;

        return view.CanViewReports;
    }

    @Override
    protected boolean disableTokenChecking() {
        return false;
    }

    /**
     * REST providers injected into transient fields; _businessObjectProvider loads the record by
     * URL, while _dataProvider, of the same type, is used for child record counts.
     */
    @Inject transient FormFieldDetailProvider _fieldProvider;
    @Inject transient FormProvider _formProvider;
    @Inject transient ModuleBusinessObjectProvider _businessObjectProvider;
    @Inject transient ModuleViewProvider _moduleViewProvider;
    @Inject transient ModuleBusinessObjectProvider _dataProvider;
    @Inject transient ActionLinkProvider _actionLinkProvider;
    @Inject private transient RESTVersionProvider _restVersionProvider;
    @Inject private transient Injector _injector;

    /**
     * Each Ensure method keeps its running task in one of these fields so a repeat call cancels
     * the earlier fetch before starting another.
     */
    private transient RESTTask<VersionInfo> _fetchVersion;
    private transient RESTTask<Form> _fetchForm;
    private transient RESTTask<ArrayList<FormFieldDetail>> _fetchFields;
    private transient RESTTask<ModuleBusinessObject> _fetchBusinessObject;
    private transient RESTTask<ModuleView> _fetchDefaultView;
    private transient RESTTask<com.solrerix.rest.core.Module> _fetchModule;
    private transient RESTTask<ArrayList<ModuleView>> _fetchChildViews;
    /**
     * Count tasks keyed by child ModuleId, one per child view in the latest EnsureChildCounts
     * round.
     */
    private transient HashMap<Integer, RESTTask<Integer>> _fetchCountList;
    private transient RESTTask<ArrayList<ActionLink>> _fetchActionLinks;
    private transient RESTTask<ArrayList<ActionLink>> _fetchParentLinks;

    @Override
    protected void Init(){
        super.Init();
        final FormViewModel_Online vm = this;

        // vm lets the anonymous handlers here reach this instance's members.
        ConflictChoiceSelected = new IActionT<ConflictChoicePrompter.SelectedChoice>(){
            @Override
            public void Do(ConflictChoicePrompter.SelectedChoice theChoice) {
                // Stores the chosen option under the conflict's ID on the business object, so it
                // is on the record when the save restarts, then drops that conflict from the
                // outstanding list.
                vm.getController().getBusinessObject().putConflictResolution(theChoice.ConflictID, theChoice.ChoiceID);
                Linq.RemoveFirst(vm.outstandingConflicts, cc -> cc.ConflictId.equals(theChoice.ConflictID));

                // Only the last resolution restarts the save, using the handler kept from the
                // original BeginSave call; with three outstanding conflicts, the first two choices
                // just shrink the list to 2 and then 1.
                if(vm.outstandingConflicts.size() == 0) {
                    vm.BeginSave(vm._onSaveCompleteHandler);
                }
            }
        };

        // After a controller is stored, any property set on the record marks the form as changed,
        // and a set of CategoryCode, matched ignoring case, refreshes the session category code.
        awaitValuesFor(ControllerProperty).Then(new IAction() {
            @Override
            public void Do() {
                vm.getController().addPropertySetHandler((propertyName, value) -> {
                    vm.setHasChanges(true);

                    if(propertyName.equalsIgnoreCase("CategoryCode"))
                        vm.StoreCategoryCode();
                });

                // Stores the category code once for the freshly loaded record, since the handler
                // above only reacts to later sets.
                vm.StoreCategoryCode();
            }
        });

        // Toolkits are loaded only once both the record controller and a toolkit provider have
        // values.
        awaitValuesFor(ControllerProperty, ToolkitProviderProperty).Then(new IAction() {
            @Override
            public void Do() {
                vm.AttemptToLoadToolkits();
            }
        });
    }

    /**
     * Expects a controller to be set, since it reads the business object without a null check.
     */
    public void AttemptToLoadToolkits(){
        // Without a provider, one is built from the view: only tools flagged RequiresSelection are
        // kept, along with the view's URL for conditionally unavailable tools. If the view is not
        // loaded yet no provider is stored, and the rest of the method does nothing.
        if(getToolkitProvider() == null){
            SelectionToolkitProvider provider = new SelectionToolkitProvider(new SelectionToolkitProviderSerializable());

            ArrayList<ToolkitView> selectionTools = new ArrayList<>();

            if(getView() != null) {
                for (ToolkitView tool : getView().Tools) {
                    if (tool.RequiresSelection) {
                        selectionTools.add(tool);
                    }
                }

                provider.SerializedInformation.ToolkitsThatRequireSelection = selectionTools;
                provider.SerializedInformation.UrlForListOfConditionallyUnavailableTools = getView().UrlForListOfConditionallyUnavailableTools;
                setToolkitProvider(provider);
            }
        }

        if(getToolkitProvider() != null) {

            CookieTrail trail = getCookieTrail();
            Integer parentAutoNumber = null;
            // Reads the auto number three entries from the end of the cookie trail, only when the
            // trail has more than three entries. Example: a trail of 5 entries reads index 2; a
            // trail of exactly 3 leaves parentAutoNumber null.
            if(trail.size() > 3){
                parentAutoNumber = trail.get(trail.size() - 3).getAutoNumber();
            }

            ModuleBusinessObject businessObject = getController().getBusinessObject();
            // The toolkit selection is just this one record, and the same list is handed to the
            // fragment when it is populated.
            final ArrayList<ModuleBusinessObject> selection = new ArrayList<>();
            selection.add(getController().getBusinessObject());

            // Unsaved records get no toolkit load: HasToolkits is set false instead.
            if (!businessObject.getIsNew()) {

                if(getToolkitProvider().SerializedInformation == null) return;

                final FormViewModel_Online formViewModel = this;

                getToolkitProvider().LoadToolkits(ContextApplication.getAppContext(), parentAutoNumber, selection, new IActionT<ArrayList<ToolkitView>>() {
                    @Override
                    public void Do(ArrayList<ToolkitView> toolkitViews) {

                        // A null result changes nothing, and an empty list also leaves HasToolkits
                        // as it was; only a non-empty list sets it true and fills the toolkit
                        // fragment, if one is attached.
                        if(toolkitViews == null) return;

                        if (toolkitViews.size() > 0) {
                            formViewModel.setHasToolkits(true);

                            ToolkitsFragment fragment = formViewModel.getToolkitFragment();
                            if(fragment != null)
                                fragment.Populate(toolkitViews, selection);
                        }
                    }
                });

            } else {
                this.setHasToolkits(false);
            }
        }
    }

    @Override
    public void EnsureDataLoaded(){
        super.EnsureDataLoaded();
        if(this.getController() == null){
            this.EnsureController();
        }
    }

    @Override
    public void StoreCategoryCode(){
        // Does nothing until a controller with a business object exists.
        OnlineObjectController controller = this.getController();
        if(controller == null) return;

        ModuleBusinessObject businessObject = controller.getBusinessObject();
        if(businessObject == null)return;

        //We must confirm that the property actually exists on the object.
        if(businessObject.getPropertyValue("CategoryCode") != null){
            // The value is read through the controller rather than from the business object, then
            // copied into the shared session variables.
            String categoryCode = (String)controller.getPropertyValue("CategoryCode");
            _sessionVariables.setCategoryCode(categoryCode);
        }
    }

    @Override
    public void BeginSave(IActionT<Boolean> onSaveCompleteHandler){
        // The handler is stored before the base save starts, so that ConflictChoiceSelected can
        // restart the save with it after conflicts are resolved.
        _onSaveCompleteHandler = onSaveCompleteHandler;
        super.BeginSave(onSaveCompleteHandler);
    }

    @Override
    protected void EnsureModule(){
        final FormViewModel_Online vm = this;
        awaitValuesFor(ModuleIDProperty).Then(new IAction() {
            @Override
            public void Do() {
                if (vm._fetchModule != null) {
                    vm._fetchModule.cancel(true);
                }
                vm._fetchModule = new RESTTask<com.solrerix.rest.core.Module>(vm.getActivity()) {
                    @Override
                    protected RESTCallResult<com.solrerix.rest.core.Module> Get() throws Exception {
                        return vm._moduleProvider.GetModuleBy(vm.getModuleID());
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<com.solrerix.rest.core.Module>> result) {
                        // A thrown error is logged and shown, while an unsuccessful response is
                        // only shown; either way Module stays unset, so nothing waiting on it runs
                        // from this fetch. The other fetches below follow the same pattern.
                        if (result.Error != null) {
                            vm._feedback.InformUser("There was an error fetching view's module. See log for details.");
                            vm._logging.Log("Form for View Arguments", "Fetching Module", result.Error);
                            return;
                        }

                        if (!result.Value.isSuccess()) {
                            vm._feedback.InformUser("There was an error fetching view's module. See log for details.");
                            return;
                        }

                        vm.setModule(result.Value.Content);
                    }
                };
                vm._fetchModule.executeInParallel();
            }
        });
    }

    @Override
    protected void EnsureForm(){
        final FormViewModel_Online vm = this;
        awaitValuesFor(FormPathProperty).Then(new IAction() {
            @Override
            public void Do() {
                if (vm._fetchForm != null) {
                    vm._fetchForm.cancel(true);
                }
                vm._fetchForm = new RESTTask<Form>(vm.getActivity()) {
                    @Override
                    protected RESTCallResult<Form> Get() throws Exception {
                        return vm._formProvider.GetFor(vm.getFormPath());
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<Form>> result) {
                        if (result.Error != null) {
                            vm._feedback.InformUser("There was an error fetching form. See log for details.");
                            vm._logging.Log("Module Form", "Fetching Form", result.Error);
                            return;
                        }

                        if (!result.Value.isSuccess()) {
                            vm._feedback.InformUser("There was an error fetching form. See log for details.");
                            return;
                        }
                        vm.setForm(result.Value.Content);
                    }
                };
                vm._fetchForm.executeInParallel();
            }
        });
    }

    @Override
    protected void EnsureFields() {
        final FormViewModel_Online vm = this;
        awaitValuesFor(FormProperty).Then(new IAction() {
            @Override
            public void Do() {
                if (vm._fetchFields != null) {
                    vm._fetchFields.cancel(true);
                }
                vm._fetchFields = new RESTTask<ArrayList<FormFieldDetail>>(vm.getActivity()) {
                    @Override
                    protected RESTCallResult<ArrayList<FormFieldDetail>> Get() throws Exception {
                        // Fields are loaded from the form's ItemsUrl, which is why this waits for
                        // the form itself rather than its path.
                        return vm._fieldProvider.GetFor(vm.getForm().ItemsUrl);
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<FormFieldDetail>>> result) {
                        if (result.Error != null) {
                            vm._feedback.InformUser("There was an error fetching form fields. See log for details.");
                            vm._logging.Log("Module Form", "Fetching Form Fields", result.Error);
                            return;
                        }

                        if (!result.Value.isSuccess()) {
                            vm._feedback.InformUser("There was an error fetching form fields. See log for details.");
                            return;
                        }
                        vm.setFields(result.Value.Content);
                    }
                };
                vm._fetchFields.executeInParallel();
            }
        });
    }

    @Override
    protected void EnsureChildren() {
        final FormViewModel_Online vm = this;
        awaitValuesFor(ControllerProperty, ChildStructurePathProperty).Then(new IAction() {
            @Override
            public void Do() {
                OnlineObjectController controller = vm.getController();
                // A record being added has no child records, so no child tabs are fetched and
                // ChildViews stays unset, which keeps HasNavigatableChildren false.
                if(controller.getIsAdd()) return;

                if (vm._fetchChildViews != null) {
                    vm._fetchChildViews.cancel(true);
                }
                vm._fetchChildViews = new RESTTask<ArrayList<ModuleView>>(vm.getActivity()) {
                    @Override
                    protected RESTCallResult<ArrayList<ModuleView>> Get() throws Exception {
                        return vm._moduleViewProvider.GetChildrenFor(vm.getChildStructurePath());
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleView>>> result) {
                        if (result.Error != null) {
                            vm._feedback.InformUser("There was an error fetching child tabs. See log for details.");
                            vm._logging.Log("Module Form", "Fetching Grid", result.Error);
                            return;
                        }

                        if (!result.Value.isSuccess()) {
                            vm._feedback.InformUser("There was an error fetching child tabs. See log for details.");
                            return;
                        }
                        vm.setChildViews(result.Value.Content);
                    }
                };
                vm._fetchChildViews.executeInParallel();
            }
        });
    }

    /**
     * Called from EnsureDataLoaded when no controller exists; waits for the record URL, fetches
     * the record and wraps it in an OnlineObjectController, the value the controller-dependent
     * handlers wait for.
     */
    protected void EnsureController(){
        final FormViewModel_Online vm = this;
            awaitValuesFor(BusinessObjectURLProperty).Then(new IAction() {
                @Override
                public void Do() {
                    if (vm._fetchBusinessObject != null) {
                        vm._fetchBusinessObject.cancel(true);
                    }
                    vm._fetchBusinessObject = new RESTTask<ModuleBusinessObject>(vm.getActivity()) {
                        @Override
                        protected RESTCallResult<ModuleBusinessObject> Get() throws Exception {
                            return vm._businessObjectProvider.GetByURL(vm.getBusinessObjectURL());
                        }

                        @Override
                        protected void resultReceived(FetchTaskResult<RESTCallResult<ModuleBusinessObject>> result) {
                            if (result.Error != null) {
                                vm._feedback.InformUser("There was an error fetching record. See log for details.");
                                vm._logging.Log("Module Form Provider", "Fetching Module Business Object", result.Error);
                                return;
                            }

                            // Unlike a thrown error, an unsuccessful response here also logs a
                            // configuration entry and closes the activity, since the form has no
                            // record to show.
                            if (!result.Value.isSuccess()) {
                                vm._feedback.InformUser("There was an error fetching record. See log for details.");
                                vm._logging.Log("Configuration", "Module Form", "Fetching Form From Arguments", "Unable to fetch business object. See prior log entries.");
                                vm.CloseActivityDueToError();
                                return;
                            }
                            vm.setController(new OnlineObjectController(result.Value.Content));
                        }
                    };
                    vm._fetchBusinessObject.executeInParallel();
                }
            });
    }

    @Override
    protected void EnsureView(){
        final FormViewModel_Online vm = this;
        awaitValuesFor(ModuleProperty).Then(new IAction() {
            @Override
            public void Do() {
                if (vm._fetchDefaultView != null) {
                    vm._fetchDefaultView.cancel(true);
                }
                vm._fetchDefaultView = new RESTTask<ModuleView>(vm.getActivity()) {
                    @Override
                    protected RESTCallResult<ModuleView> Get() throws Exception {
                        return vm._moduleViewProvider.GetViewFor(vm.getModule());
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<ModuleView>> result) {
                        if (result.Error != null) {
                            vm._feedback.InformUser("There was an error fetching default view. See log for details.");
                            vm._logging.Log("Module Form Provider", "Fetching Default Form", result.Error);
                            return;
                        }

                        if (!result.Value.isSuccess()) {
                            vm._feedback.InformUser("There was an error fetching default view. See log for details.");
                            return;
                        }

                        // A view without a FormUrl is treated as a configuration error: the user
                        // is told, the problem is logged and the activity is closed without
                        // storing the view.
                        if (result.Value.Content.FormUrl == null || result.Value.Content.FormUrl.isEmpty()) {
                            vm._feedback.InformUser("No default form defined for View: " + result.Value.Content.Label);
                            vm._logging.Log("Configuration", "Module Form", "Fetching Form From Arguments", "No default form defined for View: " + result.Value.Content.Label);
                            vm.CloseActivityDueToError();
                            return;
                        }
                        vm.setView(result.Value.Content);
                    }
                };
                vm._fetchDefaultView.executeInParallel();
            }
        });
    }

    @Override
    protected void EnsureChildCounts() {
        final FormViewModel_Online vm = this;

        awaitSpecificValueThen(HasNavigatableChildrenProperty, true, new IAction() {
            @Override
            public void Do() {
                final ArrayList<ModuleView> childViews = vm.GetChildViewsWithActionLinks();

                if (vm._fetchCountList == null) {
                    vm._fetchCountList = new HashMap<Integer, RESTTask<Integer>>();
                } else {
                    for (RESTTask<Integer> task : vm._fetchCountList.values()) {
                        task.cancel(true);
                    }
                    vm._fetchCountList.clear();
                }

                // counts is shared by this round's tasks, and CountsForChildModule is stored only
                // when it holds as many entries as there are child views. Example: with three
                // child views, the first two results only fill the map and the third stores it; a
                // failed fetch leaves the map short for that round.
                final HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();

                for (final ModuleView view : childViews) {
                    // The map was just cleared, so this only applies when two child views share a
                    // ModuleId; the later view's task then cancels and replaces the earlier one.
                    if (vm._fetchCountList.containsKey(view.ModuleId)) {
                        vm._fetchCountList.get(view.ModuleId).cancel(true);
                    }

                    vm._fetchCountList.put(view.ModuleId, new RESTTask<Integer>(vm.getActivity()) {
                        @Override
                        protected RESTCallResult<Integer> Get() throws Exception {
                            // Action links are read when the task runs, to find the child link for
                            // this view's module; its URL and this form's module ID go to the
                            // count call.
                            ArrayList<ActionLink> actionLinks = vm.getActionLinks();
                            ActionLink link = Linq.FirstOrNull(actionLinks, input -> input.ModuleID == view.ModuleId && input.IsChild);

                            return vm._dataProvider.GetCount(vm.getModuleID(), link.Url);
                        }

                        @Override
                        protected void resultReceived(FetchTaskResult<RESTCallResult<Integer>> result) {
                            if (result.Error != null) {
                                vm._feedback.InformUser("There was an error fetching your view data. See log for details.");
                                vm._logging.Log("Module View", "Fetching Data", result.Error);
                                return;
                            }

                            if (!result.Value.isSuccess()) {
                                vm._feedback.InformUser("There was an error fetching your view data. See log for details.");
                                return;
                            }
                            counts.put(view.ModuleId, result.Value.Content);
                            if (counts.size() == childViews.size()) {
                                vm.setCountsForChildModule(counts);
                            }
                        }
                    });
                    vm._fetchCountList.get(view.ModuleId).executeInParallel();
                }
            }
        });
    }

    @Override
    protected void EnsureActionLinks() {
        final FormViewModel_Online vm = this;

        awaitValueThen(ControllerProperty, new IAction() {
            @Override
            public void Do() {
                // dataURL is read here, before the task starts, so Get uses this value even if the
                // controller changes later.
                final String dataURL = vm.getController().getBusinessObject().getDataURL();
                if (dataURL == null || dataURL.isEmpty()) {
                    return;
                }

                if (vm._fetchActionLinks != null) {
                    vm._fetchActionLinks.cancel(true);
                }
                vm._fetchActionLinks = new RESTTask<ArrayList<ActionLink>>(vm.getActivity()) {
                    @Override
                    protected RESTCallResult<ArrayList<ActionLink>> Get() throws Exception {
                        return vm._actionLinkProvider.GetFor(dataURL);
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ActionLink>>> result) {
                        if (result.Error != null) {
                            vm._feedback.InformUser("There was an error fetching action links. See log for details.");
                            vm._logging.Log("Module Form", "Fetching Action Links", result.Error);
                            return;
                        }

                        if (!result.Value.isSuccess()) {
                            vm._feedback.InformUser("There was an error fetching action links. See log for details.");
                            return;
                        }
                        vm.setActionLinks(result.Value.Content);
                    }
                };
                vm._fetchActionLinks.executeInParallel();
            }
        });
    }

    @Override
    protected void EnsureParentCollectionActionLinks(){
        final FormViewModel_Online vm = this;
        awaitValueThen(AddURLProperty, new IAction() {
            @Override
            public void Do() {
                if (vm._fetchParentLinks != null) {
                    vm._fetchParentLinks.cancel(true);
                }
                vm._fetchParentLinks = new RESTTask<ArrayList<ActionLink>>(vm.getActivity()) {
                    @Override
                    protected RESTCallResult<ArrayList<ActionLink>> Get() throws Exception {
                        // The links URL is derived by replacing "$new" in AddURL with
                        // "$actionlinks/". Example: a URL ending "items/$new" becomes one ending
                        // "items/$actionlinks/".
                        String aURL = vm.getAddURL().replace("$new", "$actionlinks/");
                        return vm._actionLinkProvider.GetFor(aURL);
                    }

                    @Override
                    protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ActionLink>>> result) {
                        if (result.Error != null) {
                            vm._feedback.InformUser("There was an error fetching parent links. See log for details.");
                            vm._logging.Log("Module Form", "Fetching Parent Links", result.Error);
                            return;
                        }

                        if (!result.Value.isSuccess()) {
                            vm._feedback.InformUser("There was an error fetching parent links. See log for details.");
                            return;
                        }
                        vm.setParentCollectionActionLinks(result.Value.Content);
                    }
                };
                vm._fetchParentLinks.executeInParallel();
            }
        });
    }

    @Override
    protected void Save(final IActionT<Boolean> onSaveCompleteHandler){
        final FormViewModel_Online vm = this;
        new RESTTask<SaveResponse>(this.getActivity()) {
            @Override
            protected RESTCallResult<SaveResponse> Get() throws Exception {
                OnlineObjectController controller = vm.getController();
                if(!controller.getIsAdd())
                    controller.Refresh();
                return controller.SaveSync();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<SaveResponse>> result) {
                if (result.Error != null) {
                    vm._feedback.InformUser("There was an error saving. See log for details.");
                    vm._logging.Log("Module Form", "Saving Record", result.Error);
                    if(onSaveCompleteHandler != null) onSaveCompleteHandler.Do(false);
                    return;
                }
                if (!result.Value.isSuccess()) {
                    // A server-supplied error description takes priority and is shown as is, even
                    // when the status is 409.
                    if(result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()){
                        vm._feedback.InformUser(result.Value.CustomError.Description);
                        if(onSaveCompleteHandler != null) onSaveCompleteHandler.Do(false);
                        return;
                    }

                    // A 409 with a non-empty Conflicts list starts conflict resolution: only
                    // conflicts whose ChoiceType is exactly "Choice" are prompted, every returned
                    // conflict is recorded as outstanding, and the save reports false;
                    // ConflictChoiceSelected restarts it once the outstanding list empties.
                    if(result.Value.statusCode == 409 && result.Value.Content != null && result.Value.Content.Conflicts != null && result.Value.Content.Conflicts.size() > 0){
                        //There are conflicts we can prompt for!
                        vm._choicePrompter.OnChoiceSelected = vm.ConflictChoiceSelected;
                        ArrayList<ConflictChoice> conflictChoices = result.Value.Content.Conflicts;
                        for(ConflictChoice choice : conflictChoices){
                            if(choice.ChoiceType.equals("Choice"))
                                vm._choicePrompter.PromptForConflicts(vm.getActivity(), choice);
                        }

                        vm.outstandingConflicts.clear();
                        vm.outstandingConflicts.addAll(conflictChoices);

                        if(onSaveCompleteHandler != null) onSaveCompleteHandler.Do(false);
                        return;
                    }

                    vm._feedback.InformUser("There was an error saving. See log for details.");
                    if(onSaveCompleteHandler != null) onSaveCompleteHandler.Do(false);
                    return;
                }
                // Signals a change on ControllerProperty, which the dependency lists of CanSave,
                // CanEdit, Title and others name, after a successful save.
                vm.raisePropertyChanged(ControllerProperty);

                // Without an offline key the controller's pending changes are cleared and the save
                // reports true; with one, the report waits for the offline copy to be updated.
                if (vm.getOfflineKey() == null) {
                    OnlineObjectController controller = vm.getController();
                    controller.getCurrentChanges().clear();
                    if (onSaveCompleteHandler != null) {
                        onSaveCompleteHandler.Do(true);
                    }
                } else { //Update offline data to reflect save
                    vm.UpdateOfflineData(onSaveCompleteHandler);
                    return;
                }
            }
        }.executeInParallel();

    }

    /**
     * On a background task, opens the offline store for this form's offline key, waits until it is
     * ready and writes the saved business object into it; the handler gets true on success, or
     * false with a logged error on failure.
     */
    private void UpdateOfflineData(final IActionT<Boolean> onSaveCompleteHandler) {
        final FormViewModel_Online vm = this;
        new FetchTask<Void>(this.getActivity()) {
            @Override
            protected Void Get() throws Exception {
                PersistableOfflineObjectController controller = new PersistableOfflineObjectController(vm.getOfflineKey(), vm.getActivity());
                controller.EnsureReadySync();
                controller.UpdateOfflineDataToReflectSave(vm.getController().getBusinessObject());
                return null;
            }

            @Override
            protected void resultReceived(FetchTaskResult<Void> result) {
                if (result.Error != null) {
                    vm._feedback.InformUser("There was an error updating offline data. See log for details.");
                    vm._logging.Log("Module Form", "Updating Offline Data", result.Error);
                    if (onSaveCompleteHandler != null) {
                        onSaveCompleteHandler.Do(false);
                    }
                    return;
                }
                if (onSaveCompleteHandler != null) {
                    onSaveCompleteHandler.Do(true);
                }
            }
        }.executeInParallel();
    }

    @Override
    public void cancelAsynchronousOperations() {

        if (_fetchForm != null) {
            _fetchForm.cancel(true);
        }

        if (_fetchFields != null) {
            _fetchFields.cancel(true);
        }

        if (_fetchBusinessObject != null) {
            _fetchBusinessObject.cancel(true);
        }

        if (_fetchDefaultView != null) {
            _fetchDefaultView.cancel(true);
        }

        if (_fetchModule != null) {
            _fetchModule.cancel(true);
        }

        if (_fetchChildViews != null) {
            _fetchChildViews.cancel(true);
        }

        if (_fetchActionLinks != null) {
            _fetchActionLinks.cancel(true);
        }

        if(_fetchParentLinks != null) {
            _fetchParentLinks.cancel(true);
        }

        if(_fetchCountList != null) {
            for (Integer key : _fetchCountList.keySet()) {
                _fetchCountList.get(key).cancel(true);
            }
        }
    }

    @Override
    public String JSONSerialize(){
        return this.getController().JSONSerialize();
    }

    @Override
    public void OpenViewFor(final int moduleId) {
        final FormViewModel_Online vm = this;
        awaitValuesFor(ActionLinksProperty, UseOfflineDataProperty, CookieTrailProperty).Then(new IAction() {
            @Override
            public void Do() {
                ModuleView tabToChange = Linq.FirstOrNull(vm.getChildViews(), input -> input.ModuleId == moduleId);
                ActionLink tabLink = Linq.FirstOrNull(vm.getActionLinks(), input -> input.ModuleID == tabToChange.ModuleId && input.IsChild);

                vm._viewProvider.ShowChildView(vm.getActivity(), tabLink.Url, tabToChange, vm.getUseOfflineData(), vm.getCookieTrail(), null);
            }
        });
    }

    /**
     * Keeps, in their original order, the child views that have an action link marked IsChild for
     * the same module. Example: child views for modules 4 and 7 with a child link only for 7
     * return just the view for 7. Child views must be non-null, which getHasNavigatableChildren
     * checks before calling.
     */
    public ArrayList<ModuleView> GetChildViewsWithActionLinks(){
        final ArrayList<ActionLink> actionLinks = getActionLinks();
        ArrayList<ModuleView> childViews = getChildViews();
        ArrayList<ModuleView> retVal = new ArrayList<ModuleView>();

        for(final ModuleView child : childViews){
            ActionLink childLink = Linq.FirstOrNull(actionLinks, input -> child.ModuleId == input.ModuleID && input.IsChild);
            if(childLink != null)
                retVal.add(child);
        }

        return retVal;
    }

    @Override
    public void Add(){
        final FormViewModel_Online vm = this;

        EnsureNoDataLoss(new IAction() {
            @Override
            public void Do() {
                vm.setAddButtonWasHit(true);
                CookieTrail newTrail = CookieTrail.CopyParentTrail(vm.getCookieTrail());
                if (vm.getToolkitProvider() != null) {
                    vm._formActivityProvider.ShowSpecificForm(vm.getActivity(), vm.getAddURL(), vm.getView(), newTrail, vm.getAddURL(), vm.getToolkitProvider().SerializedInformation);
                } else {
                    vm._formActivityProvider.ShowSpecificForm(vm.getActivity(), vm.getAddURL(), vm.getView(), newTrail, vm.getAddURL(), null);
                }
            }
        });
    }

    /**
     * Ignored while busy or for a record being added, and needs a controller. IsBusy is set for
     * the duration, which turns off the busy-gated flags such as CanSave and CanEdit; on
     * completion it is cleared, an error is logged and shown, and onComplete runs only after a
     * successful refresh.
     */
    public void Refresh(final IAction onComplete) {
        if(getIsBusy()) return;

        final OnlineObjectController controller = getController();
        if(controller.getIsAdd()) return;

        setIsBusy(true);
        new SimpleTask(this.getActivity()){
            @Override
            public void Run() throws Exception {
                controller.Refresh();
            }

            @Override
            public void onComplete(Throwable error) {
                setIsBusy(false);
                if(error != null){
                    _logging.Log("Form View Model", "Refreshing", error);
                    _feedback.InformUser("Unexpected error while refreshing data values");
                }else if(onComplete != null){
                    onComplete.Do();

                }
            }
        }.executeInParallel();
    }

    @Override
    protected void EnsureVersionName() {
        final FormViewModel_Online vm = this;
        if (_fetchVersion != null) {
            _fetchVersion.cancel(true);
        }
        _fetchVersion = new RESTTask<VersionInfo>(vm.getActivity()) {
            @Override
            protected RESTCallResult<VersionInfo> Get() throws Exception {
                return vm._restVersionProvider.Get();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
                if (result.Error != null) {
                    vm._feedback.InformUser("There was an error fetching version information. See log for details.");
                    vm._logging.Log("Module Form", "Fetching Version", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                    vm._feedback.InformUser("There was an error fetching version information. See log for details.");
                    return;
                }
                vm.setVersion(result.Value.Content);
            }
        };
        _fetchVersion.executeInParallel();
    }
}
