/*
 * Drives a module's list screen from REST data: it loads the module, its view definition, columns,
 * a page of records, counts, action links, toolkits and the server version. Each load runs as a
 * RESTTask or FetchTask in parallel and stores its result through a property setter. Most loads
 * first wait, via awaitValuesFor, for an earlier property such as ModuleID, ModuleView or DataURL,
 * so results arrive in dependency order. Derived values such as HasData, CanAdd and the count text
 * are recomputed through their get...Dependencies lists. The task fields are shared state that
 * getHasOutstandingCalls inspects and that later launches cancel.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.core.IActionT;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.ActionLinkProvider;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleBusinessObjectProvider;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ModuleViewProvider;
import com.solrerix.rest.views.NoDefaultViewException;
import com.solrerix.rest.views.ViewColumnDetail;
import com.solrerix.rest.views.ViewColumnDetailProvider;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.ui.Toolkits.SelectionToolkitProviderSerializable;
import com.solrerix.tablet2.ui.Toolkits.ToolkitsFragment;

import java.util.ArrayList;

/**
 * Online variant of the list view model: every value comes from REST calls, none from local
 * storage.
 */
public class ViewViewModel_Online extends ViewViewModel
{
    //final properties
    public static final PropertyDef<ArrayList<ModuleBusinessObject>> DataProperty = new PropertyDef<ArrayList<ModuleBusinessObject>>("Data");
    /**
     * Derived flag with no setter here; getHasData computes it from DataProperty, as listed in
     * getHasDataDependencies.
     */
    public static final PropertyDef<Boolean> HasDataProperty = new PropertyDef<Boolean>("HasData");

    //data synchronization
    @Inject
    transient ModuleBusinessObjectProvider _dataProvider;
    /**
     * Each task field keeps the last task of its kind so that a relaunch can cancel it and
     * getHasOutstandingCalls can test it; all are transient, so serialization leaves them out.
     */
    private transient RESTTask<ArrayList<ModuleBusinessObject>> _fetchData;
    private transient RESTTask<Integer> _fetchCount;
    private transient RESTTask<Integer> _fetchTotalCount;
    /**
     * Loads the action links for the view's data URL; those links decide whether Add is offered.
     */
    private transient FetchTask _fetchActionLinks;
    /**
     * Loads the action links of one selected object, used to find its "Open In A New View" link.
     */
    private transient FetchTask _fetchBOActionLinks;
    private transient RESTTask<ModuleView> _fetchGrid;
    private transient RESTTask<com.solrerix.rest.core.Module> _fetchModule;
    private transient RESTTask<ArrayList<ViewColumnDetail>> _fetchColumns;
    private transient RESTTask<VersionInfo> _fetchVersion;

    /**
     * Filters the toolkits that need no selection, as stored by LoadToolkits.
     */
    private transient RESTTask<ArrayList<String>> _validConditionalTools;
    /**
     * Filters selection toolkits on request, for a given set of selected objects.
     */
    private transient RESTTask<ArrayList<String>> _validSelectableTools;
    /**
     * Filters non-selection toolkits on request; the result goes to a callback and is not stored.
     */
    private transient RESTTask<ArrayList<String>> _validNonSelectableTools;
    /**
     * Supplies the view definition and the lists of conditionally unavailable tools.
     */
    @Inject
    transient ModuleViewProvider _viewProvider;
    @Inject
    transient ViewColumnDetailProvider _columnProvider;
    @Inject
    transient ActionLinkProvider _actionLinkProvider;
    @Inject
    private transient FormProvider _formProvider;

    @Inject private transient RESTVersionProvider _restVersionProvider;

    /**
     * Tells the binding layer to recompute the count text whenever either count changes.
     */
    @Override
    public DependencyList getCountTextDependencies() {
        return new DependencyList(DataCountProperty, TotalCountProperty);
    }

    /**
     * Returns null until both counts have arrived, so a half-loaded count is never shown; with 25
     * loaded of 140 it gives "Count: 25 of 140".
     */
    @Override
    public String getCountText()
    {
        Integer dataCount = getDataCount();
        Integer totalCount = getTotalCount();
        if (dataCount == null || totalCount == null)
            return null;

        return "Count: " + getDataCount() + " of " + getTotalCount();
    }

    public ArrayList<ModuleBusinessObject> getData()
    {
        return retrievePropertyValue(DataProperty);
    }

    public void setData(ArrayList<ModuleBusinessObject> value)
    {
        storePropertyValue(DataProperty, value);
    }

    /**
     * CanAdd is recomputed whenever the data URL, view, cookie-trail flag or action links change,
     * because each of them can turn it on or off.
     */
    public DependencyList getCanAddDependencies()
    {
        return new DependencyList(DataURLProperty, ModuleViewProperty, HasSelfInCookieTrailProperty, ActionLinksProperty);
    }

    /**
     * Every condition must hold at once, so this returns false while any input is still loading;
     * an "Add" action link must exist, matched without regard to case.
     */
    @Override
    public Boolean getCanAdd()
    {
        String dataURL = getDataURL();
        if ( dataURL == null)
            return false;

        if(! getHasSelfInCookieTrail())
            return false;

        ModuleView theModuleView = getModuleView();
        if(theModuleView == null)
            return false;

        ArrayList<ActionLink> actionLinks = getActionLinks();
        if (actionLinks == null)
            return false;
        ActionLink addActionLink = Linq.FirstOrNull(actionLinks, link -> link.Name.equalsIgnoreCase("Add"));
        if(addActionLink == null)
            return false;

        // TextUtils.isEmpty also treats null as empty, so the view must allow adds and carry a
        // non-empty form URL.
        return theModuleView.CanAdd && theModuleView.FormUrl != null && ! TextUtils.isEmpty(theModuleView.FormUrl);
    }

    public DependencyList getHasDataDependencies()
    {
        return new DependencyList(DataProperty);
    }

    /**
     * A null list, meaning not loaded yet, and an empty list both count as no data.
     */
    public Boolean getHasData()
    {
        ArrayList<ModuleBusinessObject> data = getData();
        if ( data == null) return false;
        return data.size() > 0;
    }

    public DependencyList getEnablePagingDependencies(){
        return new DependencyList(HasDataProperty, UseOnlineDataProperty);
    }

    /**
     * Paging is offered only when there are records and the view uses online data.
     */
    @Override
    public Boolean getEnablePaging(){
        return getHasData() && getUseOnlineData();
    }

    /**
     * Builds a "$new" command path from the data URL and opens the view's form on it; it relies on
     * DataURL and ModuleView being loaded, which getCanAdd checks first.
     */
    @Override
    public void Add()
    {
        RestPathBuilder restPath = new RestPathBuilder(getDataURL());
        restPath.AddCommand("$new");
        String cookieTrail = restPath.getPath();

        ModuleView theModuleView = getModuleView();

        // The form receives the selection toolkits and the URL of conditionally unavailable tools,
        // so it can offer and filter the same tools as this list.
        SelectionToolkitProviderSerializable toolkitActions = new SelectionToolkitProviderSerializable();
        toolkitActions.ToolkitsThatRequireSelection = getToolkitsThatRequireSelection();
        toolkitActions.UrlForListOfConditionallyUnavailableTools = getModuleView().UrlForListOfConditionallyUnavailableTools;

        _formProvider.ShowSpecificForm(getActivity(), cookieTrail, theModuleView, getCookieTrail(), cookieTrail, toolkitActions);
    }

    /**
     * Hides the fragment if it is showing or if there are no toolkits; otherwise it fills it and
     * shows it. A showing fragment is therefore hidden even when new toolkits are passed.
     */
    @Override
    public void ToggleToolkitFragment(ArrayList<ToolkitView> toolkits, ArrayList<ModuleBusinessObject> selectedItems){
        ToolkitsFragment fragment = getToolkitFragment();
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        FragmentTransaction fragmentTransaction =  fragmentManager.beginTransaction();

        if (fragment.isVisible() || toolkits == null || toolkits.isEmpty()){
            fragmentTransaction.hide(fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        }
        else {
            // Populate runs before show so the fragment appears with the given toolkits and
            // selection already in place.
            fragment.Populate(toolkits, selectedItems);
            fragmentTransaction.show(fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        }

        fragmentTransaction.commit();
    }

    /**
     * Loads the module record for the current module ID into the Module property, which
     * RefreshTotalCount waits on.
     */
    @Override
    protected void GetModuleFromModuleID() {
        _fetchModule = new RESTTask<com.solrerix.rest.core.Module>(_contextProvider.get()) {
            @Override
            protected RESTCallResult<com.solrerix.rest.core.Module> Get() throws Exception { return _moduleProvider.GetModuleBy(getModuleID()); }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<com.solrerix.rest.core.Module>> result) {
                UpdateLoading();
                if (result.Error != null) {
                    // A module missing from the list makes this screen unusable, so the activity
                    // is closed; other errors are logged and the screen stays open.
                    if (result.Error instanceof ModuleProvider.ModuleNotInListException){
                        _feedback.InformUser("A problem occurred while attempting to fetch offline module. This could be because this module is not yet available on mobile. Additional details logged.");
                        getActivity().finish();
                    }
                    else{
                        _feedback.InformUser("There was an error fetching your view module. See log for details.");
                        _logging.Log("Module View", "Fetching Module", result.Error);
                    }
                    return;
                } else if (!result.Value.isSuccess()) {
                    _feedback.InformUser("There was an error fetching your view module. See log for details.");
                    return;
                }

                setModule(result.Value.Content);
            }
        };
        // UpdateLoading runs after the task starts, so getHasOutstandingCalls already sees it in
        // progress and the loading state turns on; each result handler calls UpdateLoading again.
        _fetchModule.executeInParallel();
        UpdateLoading();
    }

    /**
     * Once the module ID is known, loads the view definition, replacing any view load still
     * running.
     */
    @Override
    protected void EnsureView() {
        awaitValuesFor(ModuleIDProperty).Then(() -> {
            if (_fetchGrid != null)
                _fetchGrid.cancel(true);

            _fetchGrid = new RESTTask<ModuleView>(_contextProvider.get()) {
                @Override
                protected RESTCallResult<ModuleView> Get() throws Exception {
                    String viewURL = getExplicitlyProvidedViewURL();
                    // An explicitly supplied view URL wins; otherwise the module provider's
                    // default view URL for this module is used.
                    if (viewURL == null) viewURL = _moduleProvider.getDefaultViewURLFor(getModuleID());
                    return _viewProvider.GetViewFor(viewURL);
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<ModuleView>> result) {
                    UpdateLoading();
                    if (result.Error != null) {
                        _logging.Log("Module View", "Fetching Default View", result.Error);

                        // The handler tells apart a missing module and a module without a default
                        // view, and closes the activity in both cases; any other error only shows
                        // a message.
                        if (result.Error instanceof ModuleProvider.ModuleNotInListException) {
                            _feedback.InformUser("A problem occurred while attempting to fetch cached module. This could be because this module is not yet available on mobile. Additional details logged.");
                            getActivity().finish();
                        }
                        else if (result.Error instanceof NoDefaultViewException) {
                            _feedback.InformUser("There isn't a default view assigned for this module. You must have a view assigned before you can view this data.");
                            getActivity().finish();
                        }
                        else
                            _feedback.InformUser("There was an error fetching view. See log for details.");

                        return;
                    } else if (!result.Value.isSuccess()) {
                        _feedback.InformUser("There was an error fetching view. See log for details.");
                        return;
                    }

                    // Setting the view releases the work in this class that waits on
                    // ModuleViewProperty: columns, data, data count and toolkits.
                    setModuleView(result.Value.Content);
                }
            };
            _fetchGrid.executeInParallel();
            UpdateLoading();
        });
    }

    /**
     * After the view arrives, loads its column details from the view's ColumnsUrl; a running
     * column load is not cancelled first.
     */
    @Override
    protected void EnsureColumns() {
        awaitValuesFor(ModuleViewProperty).Then(() -> {
            _fetchColumns = new RESTTask<ArrayList<ViewColumnDetail>>(_contextProvider.get()) {
                @Override
                protected RESTCallResult<ArrayList<ViewColumnDetail>> Get() throws Exception {
                    return _columnProvider.GetFor(getModuleView().ColumnsUrl);
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ViewColumnDetail>>> result) {
                    UpdateLoading();
                    if (result.Error != null) {
                        _feedback.InformUser("A problem occurred while attempting to fetch columns. See log for details.");
                        _logging.Log("Module View", "Fetching Columns", result.Error);
                        return;
                    } else if (!result.Value.isSuccess()) {
                        _feedback.InformUser("A problem occurred while attempting to fetch columns. See log for details.");
                        return;
                    }

                    setColumns(result.Value.Content);
                }
            };
            _fetchColumns.executeInParallel();
            UpdateLoading();
        });
    }

    @Override
    protected void EnsureActionLinks() {
       // Waits for the data URL, then asks for its "$actionlinks" sub-path; the stored links feed
       // getCanAdd.
       awaitValuesFor(DataURLProperty).Then(() -> {
            // This task takes the activity as its context, where most other loads use
            // _contextProvider.
            _fetchActionLinks = new RESTTask<ArrayList<ActionLink>>(getActivity()) {
                @Override
                protected RESTCallResult<ArrayList<ActionLink>> Get() throws Exception {
                    RestPathBuilder restPath = new RestPathBuilder(getDataURL());
                    restPath.AddSubPath("$actionlinks");
                    return _actionLinkProvider.GetFor(restPath.getPath());
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ActionLink>>> result) {
                    UpdateLoading();
                    if (result.Error != null) {
                        _feedback.InformUser("A problem occurred while attempting to fetch action links. See log for details.");
                        _logging.Log("Module View", "Fetching Actionlinks", result.Error);
                        return;
                    } else if (!result.Value.isSuccess()) {
                        _feedback.InformUser("A problem occurred while attempting to fetch action links. See log for details.");
                        return;
                    }

                    setActionLinks(result.Value.Content);
                }
            };
            _fetchActionLinks.executeInParallel();
        });
    }


    /**
     * Loads the action links of the given object from its own data URL and stores the one named
     * exactly "Open In A New View", matched with case, or null if there is none.
     */
    @Override
    protected void LoadOpenInANewViewActionLink(final ModuleBusinessObject selectedObject) {
        awaitValuesFor(DataURLProperty).Then(() -> {
            if (_fetchBOActionLinks != null)
                _fetchBOActionLinks.cancel(true);

            _fetchBOActionLinks = new FetchTask<RESTCallResult<ArrayList<ActionLink>>>(getActivity()) {
                @Override
                protected RESTCallResult<ArrayList<ActionLink>> Get() throws Exception {
                    return _actionLinkProvider.GetFor(selectedObject.getDataURL());
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ActionLink>>> result) {
                    UpdateLoading();
                    if (result.Error != null) {
                        // A 403 status that still came back with a value shows the server's own
                        // error description instead of the generic message.
                        if (result.Value != null && result.Value.statusCode == 403)
                            _feedback.InformUser(result.Value.CustomError.Description);
                        else
                            _feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");

                        _logging.Log("BusinessObject", "Get Action Links", result.Error);
                        return;
                    } else if (!result.Value.isSuccess()) {
                        // An unsuccessful response shows the server's description when it is
                        // present and non-empty, and the generic text otherwise.
                        if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty())
                            _feedback.InformUser(result.Value.CustomError.Description);
                        else
                            _feedback.InformUser("A problem occurred while attempting to get action links. See log for details.");

                        return;
                    }

                    // Unlike the "Add" lookup in getCanAdd, this name match uses equals, so case
                    // must match exactly.
                    ActionLink openInANewViewAL = Linq.FirstOrNull(result.Value.Content, link -> link.Name.equals("Open In A New View"));
                    setOpenInANewViewActionLink(openInANewViewAL);
                }
            };
            _fetchBOActionLinks.executeInParallel();
        });
    }


    /**
     * Splits the view's tools by RequiresSelection into two stored lists, then starts the
     * availability filter for the tools that need no selection.
     */
    @Override
    protected void LoadToolkits(final Integer parentID) {
        awaitValuesFor(ModuleViewProperty).Then(() -> {
            ArrayList<ToolkitView> toolkitsThatRequireSelection = new ArrayList<ToolkitView>();
            ArrayList<ToolkitView> toolkitsThatDoNotRequireSelection = new ArrayList<ToolkitView>();

            for (ToolkitView toolkit : getModuleView().Tools){
                if (toolkit.RequiresSelection)
                    toolkitsThatRequireSelection.add(toolkit);
                else
                    toolkitsThatDoNotRequireSelection.add(toolkit);
            }

            setToolkitsThatDoNotRequireSelection(toolkitsThatDoNotRequireSelection);
            setToolkitsThatRequireSelection(toolkitsThatRequireSelection);

            // Only the non-selection list is filtered here; selection tools are filtered later,
            // per selection, by GetSelectableToolkits.
            RemoveConditionalToolsThatDoNotRequireSelectionAndAreNotAvailable(parentID);
        });
    }

    /**
     * Removes from the stored non-selection toolkits those the server reports as unavailable for
     * this parent; if the view has no such URL, the list stays as it is.
     */
    public void RemoveConditionalToolsThatDoNotRequireSelectionAndAreNotAvailable(final Integer parentID){
        final String conditionalToolsURL = getModuleView().UrlForListOfConditionallyUnavailableTools;
        if(TextUtils.isEmpty(conditionalToolsURL))
            return;

        _validConditionalTools = new RESTTask<ArrayList<String>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<String>> Get()throws Exception {
                // No selected IDs are sent, since these tools do not act on a selection.
                return _viewProvider.GetConditionallyUnavailableTools(conditionalToolsURL, null, parentID);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<String>>> result) {
                UpdateLoading();

                ArrayList<ToolkitView> validToolkits = new ArrayList<ToolkitView>();
                for (ToolkitView toolkit : getToolkitsThatDoNotRequireSelection()) {                                    //Remove the tool if need selection is false AND it's on the invalid list
                    // A failed call leaves Value or Content null, and then every tool is kept;
                    // with tools A, B and C and a reply of ["B"], the stored list becomes A and C.
                    if (result.Value == null || result.Value.Content == null || !result.Value.Content.contains(toolkit.Name))
                        validToolkits.add(toolkit);
                }
                setToolkitsThatDoNotRequireSelection(validToolkits);
            }
        };
        _validConditionalTools.executeInParallel();
        UpdateLoading();
    }

    /**
     * Hands the available non-selection toolkits to onReceived; with no availability URL or no
     * parent ID, the callback runs at once on the current list without any call.
     */
    @Override
    public void GetNonSelectableToolkits(final Integer parentID, final IActionT<ArrayList<ToolkitView>> onReceived) {
        final String conditionalToolsURL = getModuleView().UrlForListOfConditionallyUnavailableTools;
        if(TextUtils.isEmpty(conditionalToolsURL) || parentID == null) {
            onReceived.Do(getToolkitsThatDoNotRequireSelection());
            return;
        }

        _validNonSelectableTools = new RESTTask<ArrayList<String>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<String>> Get() throws Exception {
                return _viewProvider.GetConditionallyUnavailableTools(conditionalToolsURL, null, parentID);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<String>>> result) {
                UpdateLoading();

                ArrayList<ToolkitView> validToolkits = new ArrayList<ToolkitView>();
                // Same name filter as above, but the result is only handed to the callback and the
                // stored list is left unchanged.
                for (ToolkitView toolkit : getToolkitsThatDoNotRequireSelection()) {                                    //Remove the tool if need selection is false AND it's on the invalid list
                    if (result.Value == null || result.Value.Content == null || !result.Value.Content.contains(toolkit.Name))
                        validToolkits.add(toolkit);
                }

                onReceived.Do(validToolkits);
            }
        };
        _validNonSelectableTools.executeInParallel();
        UpdateLoading();
    }

    /**
     * Hands the selection toolkits that are available for the selected objects to onReceived; with
     * no availability URL or an empty or null selection, the unfiltered list is returned at once.
     */
    @Override
    public void GetSelectableToolkits(final Integer parentID, final ArrayList<ModuleBusinessObject> selectedBOs, final IActionT<ArrayList<ToolkitView>> onReceived) {
        final String conditionalToolsURL = getModuleView().UrlForListOfConditionallyUnavailableTools;
        if(TextUtils.isEmpty(conditionalToolsURL) || selectedBOs == null || selectedBOs.isEmpty()) {
            onReceived.Do(getToolkitsThatRequireSelection());
            return;
        }

        // The server is told which objects are selected by their AutoNumber values.
        final ArrayList<Integer> selectedIDs = Linq.Select(selectedBOs, (boj)-> boj.getAutoNumber());
        _validSelectableTools = new RESTTask<ArrayList<String>>(getActivity()) {
            @Override
            protected RESTCallResult<ArrayList<String>> Get() throws Exception {
                return _viewProvider.GetConditionallyUnavailableTools(conditionalToolsURL, selectedIDs, parentID);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<String>>> result) {
                UpdateLoading();

                ArrayList<ToolkitView> validToolkits = new ArrayList<ToolkitView>();
                for(ToolkitView toolkitThatRequiresSelection: getToolkitsThatRequireSelection())                        //Remove the tool if it's on the invalid list
                    if(result.Value == null || result.Value.Content == null || !result.Value.Content.contains(toolkitThatRequiresSelection.Name))
                        validToolkits.add(toolkitThatRequiresSelection);
                // If every tool is filtered out the user is told why, and the callback still
                // receives the empty list.
                if (validToolkits.size() == 0)
                    _feedback.InformUser("All available toolkits are currently unavailable due to the selected state.");

                onReceived.Do(validToolkits);
            }
        };
        _validSelectableTools.executeInParallel();
        UpdateLoading();
    }

    /**
     * Once the view is known, reloads the current page of records, cancelling the previous data
     * task so that only the newest request sits in _fetchData.
     */
    @Override
    protected void RefreshData() {
        awaitValuesFor(ModuleViewProperty).Then(() -> {
            if (_fetchData != null)
                _fetchData.cancel(true);

            _fetchData = new RESTTask<ArrayList<ModuleBusinessObject>>(_contextProvider.get()) {
                @Override
                protected RESTCallResult<ArrayList<ModuleBusinessObject>> Get() throws Exception {
                    // Without a sort column no sort name is sent; the sort direction is passed
                    // either way.
                    String sortByColumnName = getSortByColumn() != null ? getSortByColumn().PropertyName : null;
                    // Paging, filter, search and sort values are read when Get runs in the
                    // background, not when the refresh is scheduled.
                    return _dataProvider.GetBy(getModuleID(), getDataURL(), getPageSize(), getPageNumber(), getFilterKeyID(), getModuleView().AutoNumber, getSearchText(), sortByColumnName, getSortDirection());
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleBusinessObject>>> result) {
                    UpdateLoading();
                    if (result.Error != null) {
                        _feedback.InformUser("There was an error fetching your view data. See log for details.");
                        _logging.Log("Module View", "Fetching Data", result.Error);
                        return;
                    } else if (!result.Value.isSuccess()) {
                        _feedback.InformUser("There was an error fetching your view data. See log for details.");
                        return;
                    }

                    setData(result.Value.Content);
                }
            };
            _fetchData.executeInParallel();
            UpdateLoading();
        });
    }

    /**
     * Counts the records that match the same filter, view and search as RefreshData, without
     * paging or sort; the result feeds DataCount and the count text.
     */
    @Override
    protected void RefreshDataCount() {
        awaitValuesFor(ModuleViewProperty).Then(() -> {
            if(_fetchCount != null)
                _fetchCount.cancel(true);

            _fetchCount = new RESTTask<Integer>(_contextProvider.get()) {
                @Override
                protected RESTCallResult<Integer> Get() throws Exception  {
                    int viewID = getModuleView().AutoNumber;
                    return _dataProvider.GetCount(getModuleID(), getDataURL(), getFilterKeyID(), viewID, getSearchText());
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<Integer>> result) {
                    UpdateLoading();
                    if (result.Error != null) {
                        _feedback.InformUser("There was an error fetching your view data's count. See log for details.");
                        _logging.Log("Module View", "Fetching Data Count", result.Error);
                        return;
                    } else if (!result.Value.isSuccess()) {
                        _feedback.InformUser("There was an error fetching your view data's count. See log for details.");
                        return;
                    }

                    setDataCount(result.Value.Content);
                }
            };
            _fetchCount.executeInParallel();
            UpdateLoading();
        });
    }

    @Override
    protected void RefreshTotalCount() {
        // Waits for both the module and the flag, because the flag chooses whose URL is counted.
        awaitValuesFor(ModuleProperty, ShowModuleCountInsteadOfOriginalProperty).Then(() -> {
            if (_fetchTotalCount != null)
                _fetchTotalCount.cancel(true);

            // With the flag set the whole module's DataUrl is counted; otherwise the view's data
            // URL is. The URL is fixed here, before the task is created.
            final String totalCountURL = getShowModuleCountInsteadOfOriginal() ? getModule().DataUrl : getDataURL();
            _fetchTotalCount = new RESTTask<Integer>(_contextProvider.get()) {
                @Override
                protected RESTCallResult<Integer> Get() throws Exception  { return _dataProvider.GetCount(getModuleID(), totalCountURL, null, null, null); }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<Integer>> result) {
                    UpdateLoading();
                    if (result.Error != null) {
                        _feedback.InformUser("There was an error fetching your view data. See log for details.");
                        _logging.Log("Module View", "Fetching Data", result.Error);
                        return;
                    } else if (!result.Value.isSuccess()) {
                        _feedback.InformUser("There was an error fetching your view data. See log for details.");
                        return;
                    }

                    setTotalCount(result.Value.Content);
                }
            };
            _fetchTotalCount.executeInParallel();
            UpdateLoading();
        });
    }

    /**
     * True while any task of this class is in progress; otherwise the answer from the base class
     * is used, so the loading state covers both.
     */
    @Override
    protected boolean getHasOutstandingCalls()
    {
        if (_fetchGrid != null && _fetchGrid.isInProgress())
            return true;

        if (_fetchData != null && _fetchData.isInProgress())
            return true;

        if (_fetchCount != null && _fetchCount.isInProgress())
            return true;

        if (_fetchTotalCount != null && _fetchTotalCount.isInProgress())
            return true;

        if (_fetchModule != null && _fetchModule.isInProgress())
            return true;

        if (_fetchColumns != null && _fetchColumns.isInProgress())
            return true;

        if (_fetchActionLinks != null && _fetchActionLinks.isInProgress())
            return true;

        if (_fetchBOActionLinks != null && _fetchBOActionLinks.isInProgress())
            return true;

        if (_validSelectableTools != null && _validSelectableTools.isInProgress())
            return true;

        if (_validNonSelectableTools != null && _validNonSelectableTools.isInProgress())
            return true;

        if (_validConditionalTools != null && _validConditionalTools.isInProgress())
            return true;

        if (_fetchVersion != null && _fetchVersion.isInProgress())
            return true;

        return super.getHasOutstandingCalls();
    }


    /**
     * Cancels the data, count, view, module, column and version tasks held here, then lets the
     * base class cancel its own.
     */
    @Override
    public void cancelAsynchronousOperations() {
        if (_fetchData != null)
            _fetchData.cancel(true);

        if (_fetchCount != null)
            _fetchCount.cancel(true);

        if (_fetchTotalCount != null)
            _fetchTotalCount.cancel(true);

        if (_fetchGrid !=null )
            _fetchGrid.cancel(true);

        if (_fetchModule != null)
            _fetchModule.cancel(true);

        if (_fetchColumns != null)
            _fetchColumns.cancel(true);

        if (_fetchVersion != null)
            _fetchVersion.cancel(true);

        super.cancelAsynchronousOperations();
    }

    /**
     * Loads the server's version information into the Version property, cancelling any version
     * load still running.
     */
    @Override
    protected void EnsureVersionName(){
        if (_fetchVersion != null)
            _fetchVersion.cancel(true);

        _fetchVersion = new RESTTask<VersionInfo>(_contextProvider.get()) {
            @Override
            protected RESTCallResult<VersionInfo> Get() throws Exception  { return _restVersionProvider.Get(); }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
                UpdateLoading();

                if (result.Error !=null) {
                    _feedback.InformUser("There was an error fetching version information. See log for details.");
                    // Failures are logged under the "Module Form" tag.
                    _logging.Log("Module Form", "Fetching Version", result.Error);
                    return;
                } else if (!result.Value.isSuccess()){
                    _feedback.InformUser("There was an error fetching version information. See log for details.");
                    return;
                }

                setVersion(result.Value.Content);
            }
        };

        _fetchVersion.executeInParallel();
        UpdateLoading();
    }

    /**
     * Returning false keeps token checking enabled for this view model.
     */
    @Override
    protected boolean disableTokenChecking(){ return false; }
}
