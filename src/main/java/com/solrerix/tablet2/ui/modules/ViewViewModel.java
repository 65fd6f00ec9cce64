/*
 * Holds the shared state and rules of a paged, sortable, filterable list screen for one module
 * view, and leaves the actual loading of views, columns, toolkits and data to subclasses. Values
 * live in named PropertyDef slots that plain getters and setters read and write. Computed getters
 * such as the title, the capability flags and the page count derive their answers from those slots
 * and list the slots they read through matching dependency methods. Refresh drives the work: it
 * reloads the page size from user settings, fills any missing view, columns, version, action links
 * and default-view flags, adds this screen to the cookie trail once, and then asks the subclass to
 * reload data and counts. The sort, filter, search and paging actions each reset or clamp the page
 * number before they call Refresh, and Init must run first because it creates the commands.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.binding.AndroidViewModel;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.CookieCrumb;
import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionT;
import com.solrerix.core.binding.BindableCommand;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.IAsync;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ViewColumnDetail;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.Toolkits.ToolkitsFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements IAsync through cancelAsynchronousOperations and IHoldDocumentUri through the
 * DocumentUri property. Subclasses decide how data is fetched, and this class decides when those
 * fetches run and what the loaded values permit.
 */
public abstract class ViewViewModel extends AndroidViewModel implements IAsync, IHoldDocumentUri
{
    /**
     * Each PropertyDef names one slot in the property table, read through retrievePropertyValue
     * and written through storePropertyValue. Slots such as Title, CanDelete and MaxPages are
     * never stored here; their getters compute them, and a getXDependencies method names the slots
     * each one reads.
     */
    public static final PropertyDef<com.solrerix.rest.core.Module> ModuleProperty = new PropertyDef("Module");
    public static final PropertyDef<ArrayList<ActionLink>> ActionLinksProperty = new PropertyDef("ActionLinks");
    public static final PropertyDef<VersionInfo> VersionProperty = new PropertyDef("Version");
    public static final PropertyDef<CookieTrail> CookieTrailProperty = new PropertyDef("CookieTrail");
    public static final PropertyDef<Boolean> EnablePagingProperty = new PropertyDef("EnablePaging");
    public static final PropertyDef<Serializable> SelectedBusinessObjectProperty = new PropertyDef("SelectedBusinessObject");
    public static final PropertyDef<String> DocumentUriProperty = new PropertyDef("DocumentUri");
    public static final PropertyDef<Boolean> UseOfflineDataProperty = new PropertyDef("UseOfflineData");
    public static final PropertyDef<Boolean> UseOnlineDataProperty = new PropertyDef("UseOnlineData");
    /**
     * The properties given a second constructor argument are the ones this class unboxes without a
     * null check, for example IsLoading in getHasNoRecords and HasSelfInCookieTrail in
     * EnsureSelfInCookieTrail.
     */
    public static final PropertyDef<Boolean> IsLoadingProperty = new PropertyDef("IsLoading", false);
    public static final PropertyDef<Boolean> HasSelfInCookieTrailProperty = new PropertyDef("HasSelfInCookieTrail", false);
    public static final PropertyDef<Boolean> ParentObjectsNeedRefreshProperty = new PropertyDef("ParentObjectsNeedRefresh", false);
    public static final PropertyDef<Boolean> ShowModuleCountInsteadOfOriginalProperty = new PropertyDef("ShowModuleCountInsteadOfOriginal", false);
    public static final PropertyDef<Integer> ModuleIDProperty = new PropertyDef("ModuleID");
    public static final PropertyDef<String> CustomTitleProperty = new PropertyDef("CustomTitle");
    public static final PropertyDef<String> DataURLProperty = new PropertyDef("DataURL");
    public static final PropertyDef<String> SearchTextProperty = new PropertyDef("SearchText");
    public static final PropertyDef<String> FilterNameProperty = new PropertyDef("FilterName");
    public static final PropertyDef<String> SortDirectionProperty = new PropertyDef("SortDirection");
    /**
     * Refresh overwrites PageSize from the user's saved DefaultPageSize on every call, so this
     * value only matters before the first refresh.
     */
    public static final PropertyDef<Integer> PageSizeProperty = new PropertyDef("PageSize", 10);
    public static final PropertyDef<Integer> FilterKeyIDProperty = new PropertyDef("FilterKeyID");
    public static final PropertyDef<Integer> TotalCountProperty = new PropertyDef("TotalCount");
    public static final PropertyDef<String> ExplicitlyProvidedViewURLProperty = new PropertyDef("ExplicitlyProvidedViewURL");
    public static final PropertyDef<ArrayList<ViewColumnDetail>> ColumnsProperty = new PropertyDef("Columns");
    public static final PropertyDef<ViewColumnDetail> SortByColumnProperty = new PropertyDef("SortByColumn");
    public static final PropertyDef<String> CountTextProperty = new PropertyDef("CountText");
    /**
     * PageNumber is 1-based, and setPageNumber keeps it between 1 and getMaxPages.
     */
    public static final PropertyDef<Integer> PageNumberProperty = new PropertyDef("PageNumber", 1);
    public static final PropertyDef<Integer> DataCountProperty = new PropertyDef("DataCount");
    public static final PropertyDef<ModuleView> ModuleViewProperty = new PropertyDef("ModuleView");
    public static final PropertyDef<ArrayList<ToolkitView>>ToolkitsThatRequireSelectionProperty = new PropertyDef("ToolkitsThatRequireSelection");
    public static final PropertyDef<ArrayList<ToolkitView>> ToolkitsThatDoNotRequireSelectionProperty = new PropertyDef("ToolkitsThatDoNotRequireSelection");
    public static final PropertyDef<String> TitleProperty = new PropertyDef("Title");
    public static final PropertyDef<Boolean> CanAddProperty = new PropertyDef("CanAdd");
    public static final PropertyDef<Boolean> CanDeleteProperty = new PropertyDef("CanDelete");
    public static final PropertyDef<Boolean> CanRefreshProperty = new PropertyDef("CanRefresh");
    public static final PropertyDef<Boolean> CanSearchProperty = new PropertyDef("CanSearch");
    public static final PropertyDef<Boolean> CanOpenInANewViewProperty = new PropertyDef("CanOpenInANewView");
    public static final PropertyDef<Boolean> HasToolkitsAvailableProperty = new PropertyDef("HasToolkitsAvailable");
    public static final PropertyDef<Boolean> HasToolkitsThatDoNotRequireSelectionProperty = new PropertyDef("HasToolkitsThatDoNotRequireSelection");
    public static final PropertyDef<Boolean> HasToolkitsThatRequireSelectionProperty = new PropertyDef("HasToolkitsThatRequireSelection");
    public static final PropertyDef<ActionLink> OpenInANewViewActionLinkProperty = new PropertyDef("OpenInANewViewActionLink");
    public static final PropertyDef<Boolean> CanViewInMapProperty = new PropertyDef("CanViewInMap");
    public static final PropertyDef<Boolean> CanAttachDocumentsProperty = new PropertyDef("CanAttachDocuments");
    public static final PropertyDef<Boolean> CanFilterProperty = new PropertyDef("CanFilter");
    public static final PropertyDef<Boolean> CanSortProperty = new PropertyDef("CanSort");
    public static final PropertyDef<Boolean> HasNoRecordsProperty = new PropertyDef("HasNoRecords");
    public static final PropertyDef<Integer> MaxPagesProperty = new PropertyDef("MaxPages");
    public static final PropertyDef<Boolean> CanCreateWorkOrderProperty = new PropertyDef("CanCreateWorkOrder");
    public static final PropertyDef<Boolean> HasDefaultViewForWorkOrderProperty = new PropertyDef("HasDefaultViewForWorkOrder");
    public static final PropertyDef<Boolean> HasDefaultViewForRequestProperty = new PropertyDef("HasDefaultViewForRequest");
    public static final PropertyDef<Boolean> CanCreateRequestProperty = new PropertyDef("CanCreateRequest");
    public static final PropertyDef<Boolean> CanHaveSignatureProperty = new PropertyDef("CanHaveSignature");
    public static final PropertyDef<Boolean> CanViewReportsProperty = new PropertyDef("CanViewReports");

    //region Protected
    protected abstract void EnsureActionLinks();

    protected abstract void LoadOpenInANewViewActionLink(final ModuleBusinessObject mbo);

    public abstract void ToggleToolkitFragment(ArrayList<ToolkitView> toolkits, ArrayList<ModuleBusinessObject> objects);

    /**
     * AddCommand is bound to CanAddProperty, so a subclass decides through this getter whether Add
     * can be offered.
     */
    public abstract Boolean getCanAdd();

    //region Protected
    public abstract void Add();

    /**
     * These Guice-injected services are transient, so Java serialization skips them and a
     * deserialized instance holds null until something fills them again.
     */
    @Inject
    protected transient DefaultFormAndViewValidator _defaultFormAndViewValidator;
    @Inject
    protected transient LoggingService _logging;
    @Inject
    protected transient Provider<Context> _contextProvider;
    @Inject
    protected transient UserSettingsSQLRepository _userSettingsSQLRepository;
    @Inject
    protected transient SessionVariablesProvider _sessionVars;
    @Inject
    protected transient FeedbackService _feedback;
    @Inject
    protected transient ModuleProvider _moduleProvider;

    /**
     * Transient and private; subclasses reach it only through the protected accessor pair below.
     */
    private transient ToolkitsFragment _toolkitFragment;

    protected ToolkitsFragment getToolkitFragment()
    {
        return _toolkitFragment;
    }

    protected void setToolkitFragment(final ToolkitsFragment _toolkitFragment)
    {
        this._toolkitFragment = _toolkitFragment;
    }

    //endregion

    //region Abstract/Virtual methods
    protected abstract void RefreshTotalCount();

    public abstract Boolean getEnablePaging();

    public abstract void GetNonSelectableToolkits(final Integer moduleID, final IActionT<ArrayList<ToolkitView>> callback);

    public abstract void GetSelectableToolkits(final Integer moduleID, final ArrayList<ModuleBusinessObject> selectedObjects, final IActionT<ArrayList<ToolkitView>> callback);

    protected abstract void LoadToolkits(final Integer moduleID);

    protected abstract void EnsureVersionName();

    protected abstract void EnsureColumns();

    protected abstract void EnsureView();

    /**
     * setModuleID calls this each time it stores a value, even when the value is unchanged, so it
     * should tolerate repeated calls.
     */
    protected abstract void GetModuleFromModuleID();

    /**
     * Refresh calls RefreshData, RefreshDataCount and RefreshTotalCount in that order, after all
     * the lazy Ensure steps have been started.
     */
    protected abstract void RefreshData();

    protected abstract void RefreshDataCount();
    //endregion

    //region DataModel

    public com.solrerix.rest.core.Module getModule()
    {
        return retrievePropertyValue(ModuleProperty);
    }

    public void setModule(com.solrerix.rest.core.Module value)
    {
        // An empty or null DataURL is filled from the module, so a URL that was set explicitly
        // beforehand is kept.
        if (TextUtils.isEmpty(getDataURL()) == true)
        {
            setDataURL(value.DataUrl);
        }
        storePropertyValue(ModuleProperty, value);
    }

    public ArrayList<ActionLink> getActionLinks()
    {
        return retrievePropertyValue(ActionLinksProperty);
    }

    public void setActionLinks(final ArrayList<ActionLink> value)
    {
        storePropertyValue(ActionLinksProperty, value);
    }

    public VersionInfo getVersion()
    {
        return retrievePropertyValue(VersionProperty);
    }

    public void setVersion(final VersionInfo value)
    {
        storePropertyValue(VersionProperty, value);
    }

    public CookieTrail getCookieTrail()
    {
        return retrievePropertyValue(CookieTrailProperty);
    }

    public void setCookieTrail(final CookieTrail value)
    {
        storePropertyValue(CookieTrailProperty, value);
    }

    public java.io.Serializable getSelectedBusinessObject()
    {
        return retrievePropertyValue(SelectedBusinessObjectProperty);
    }

    public void setSelectedBusinessObject(final java.io.Serializable value)
    {
        storePropertyValue(SelectedBusinessObjectProperty, value);
    }

    //endregion

    @Override
    public String getDocumentUri()
    {
        return retrievePropertyValue(DocumentUriProperty);
    }

    @Override
    public void setDocumentUri(final String value)
    {
        storePropertyValue(DocumentUriProperty, value);
    }

    public Boolean getUseOfflineData()
    {
        // Derived from the runtime subclass rather than stored, so UseOfflineDataProperty and
        // UseOnlineDataProperty never receive a value from this class.
        return this instanceof ViewViewModel_Offline;
    }

    public Boolean getUseOnlineData()
    {
        return this instanceof ViewViewModel_Online;
    }

    public Boolean getIsLoading()
    {
        return retrievePropertyValue(IsLoadingProperty);
    }

    public void setIsLoading(final Boolean value)
    {
        storePropertyValue(IsLoadingProperty, value);
    }

    public Boolean getHasSelfInCookieTrail()
    {
        return retrievePropertyValue(HasSelfInCookieTrailProperty);
    }

    public void setHasSelfInCookieTrail(final Boolean value)
    {
        storePropertyValue(HasSelfInCookieTrailProperty, value);
    }

    public Boolean getParentObjectsNeedRefresh()
    {
        return retrievePropertyValue(ParentObjectsNeedRefreshProperty);
    }

    public void setParentObjectsNeedRefresh(final Boolean value)
    {
        storePropertyValue(ParentObjectsNeedRefreshProperty, value);
    }

    public Boolean getShowModuleCountInsteadOfOriginal()
    {
        return retrievePropertyValue(ShowModuleCountInsteadOfOriginalProperty);
    }

    public void setShowModuleCountInsteadOfOriginal(final Boolean value)
    {
        storePropertyValue(ShowModuleCountInsteadOfOriginalProperty, value);
    }
    //endregion

    //region The PropertyTable
    public Integer getModuleID()
    {
        return retrievePropertyValue(ModuleIDProperty);
    }

    public void setModuleID(final Integer value)
    {
        // The ID is stored before GetModuleFromModuleID runs, so that method can read the new
        // value through getModuleID.
        storePropertyValue(ModuleIDProperty, value);
        GetModuleFromModuleID();
    }

    public String getCustomTitle()
    {
        return retrievePropertyValue(CustomTitleProperty);
    }

    public void setCustomTitle(final String value)
    {
        storePropertyValue(CustomTitleProperty, value);
    }

    public String getDataURL()
    {
        return retrievePropertyValue(DataURLProperty);
    }

    public void setDataURL(final String value)
    {
        storePropertyValue(DataURLProperty, value);
    }

    public String getSearchText()
    {
        return retrievePropertyValue(SearchTextProperty);
    }

    public void setSearchText(final String value)
    {
        storePropertyValue(SearchTextProperty, value);
    }

    public String getFilterName()
    {
        return retrievePropertyValue(FilterNameProperty);
    }

    public void setFilterName(final String value)
    {
        storePropertyValue(FilterNameProperty, value);
    }

    public String getSortDirection()
    {
        return retrievePropertyValue(SortDirectionProperty);
    }

    public void setSortDirection(final String value)
    {
        storePropertyValue(SortDirectionProperty, value);
    }

    public Integer getPageSize()
    {
        return retrievePropertyValue(PageSizeProperty);
    }

    public void setPageSize(final Integer value)
    {
        storePropertyValue(PageSizeProperty, value);
    }

    public Integer getFilterKeyID()
    {
        return retrievePropertyValue(FilterKeyIDProperty);
    }

    public void setFilterKeyID(final Integer value)
    {
        storePropertyValue(FilterKeyIDProperty, value);
    }

    public Integer getTotalCount()
    {
        return retrievePropertyValue(TotalCountProperty);
    }

    public void setTotalCount(final Integer value)
    {
        storePropertyValue(TotalCountProperty, value);
    }

    public String getExplicitlyProvidedViewURL()
    {
        return retrievePropertyValue(ExplicitlyProvidedViewURLProperty);
    }

    public void setExplicitlyProvidedViewURL(final String value)
    {
        storePropertyValue(ExplicitlyProvidedViewURLProperty, value);
    }

    public ArrayList<ViewColumnDetail> getColumns()
    {
        return retrievePropertyValue(ColumnsProperty);
    }

    public void setColumns(final ArrayList<ViewColumnDetail> value)
    {
        storePropertyValue(ColumnsProperty, value);
    }

    public ViewColumnDetail getSortByColumn()
    {
        return retrievePropertyValue(SortByColumnProperty);
    }

    public void setSortByColumn(final ViewColumnDetail value)
    {
        storePropertyValue(SortByColumnProperty, value);
    }

    public DependencyList getCountTextDependencies()
    {
        // Same list as getTitleDependencies.
        return new DependencyList(CustomTitleProperty, ModuleViewProperty, ModuleProperty, FilterNameProperty);
    }

    public String getCountText()
    {
        return null;
    }

    public Integer getPageNumber()
    {
        return retrievePropertyValue(PageNumberProperty);
    }

    public void setPageNumber(final Integer value)
    {
        //When the datacount changes, it may change the maxpages, but it doesn't cascade.  get around this by creating this somewhat convoluted setter
        if (value > getMaxPages())
        {
            storePropertyValue(PageNumberProperty, getMaxPages());
        }
        else if (value < 1)
        {
            storePropertyValue(PageNumberProperty, 1);
        }
        else
        {
            storePropertyValue(PageNumberProperty, value);
        }
    }

    public Integer getDataCount()
    {
        return retrievePropertyValue(DataCountProperty);
    }

    public void setDataCount(final Integer value)
    {
        // Storing the count first means getMaxPages below already uses the new count.
        storePropertyValue(DataCountProperty, value);

        //if the old pagenumber is higher than the new maxpages, adjust it down.
        Integer pageNumber = getPageNumber();
        if (pageNumber != null)
        {
            Integer maxPages = getMaxPages();
            // Example: the user is on page 3 with PageSize 10 and the count drops to 12; MaxPages
            // becomes 2, so the page moves to 2. A page number still below the new maximum is left
            // alone.
            if (pageNumber > maxPages)
            {
                setPageNumber(maxPages);
            }
        }
    }

    public ModuleView getModuleView()
    {
        return retrievePropertyValue(ModuleViewProperty);
    }

    public void setModuleView(final ModuleView value)
    {
        // A null view is stored as is, and ModuleID and DataURL keep their values.
        if (value != null)
        {
            if (getModuleID() == null)
                setModuleID(value.ModuleId);

            // Unlike setModule, this checks only for null, so an empty DataURL is kept here.
            if (getDataURL() == null)
                setDataURL(value.DataUrl);
        }

        storePropertyValue(ModuleViewProperty, value);
    }

    public ArrayList<ToolkitView> getToolkitsThatRequireSelection()
    {
        return retrievePropertyValue(ToolkitsThatRequireSelectionProperty);
    }

    public void setToolkitsThatRequireSelection(final ArrayList<ToolkitView> value)
    {
        storePropertyValue(ToolkitsThatRequireSelectionProperty, value);
    }

    public ArrayList<ToolkitView> getToolkitsThatDoNotRequireSelection()
    {
        return retrievePropertyValue(ToolkitsThatDoNotRequireSelectionProperty);
    }

    public void setToolkitsThatDoNotRequireSelection(final ArrayList<ToolkitView> value)
    {
        storePropertyValue(ToolkitsThatDoNotRequireSelectionProperty, value);
    }

    public DependencyList getTitleDependencies()
    {
        return new DependencyList(CustomTitleProperty, ModuleViewProperty, ModuleProperty, FilterNameProperty);
    }

    public String getTitle()
    {
        // The first source that has a value wins: the active filter name, then the custom title,
        // then the view label, then the module name. Filter name and custom title are accepted
        // even when empty, while label and name must be non-empty. Example: with no filter and a
        // custom title of "", the title is "".
        String filterName = getFilterName();
        if (filterName != null)
        {
            return filterName;
        }

        String customTitle = getCustomTitle();
        if (customTitle != null)
        {
            return customTitle;
        }

        ModuleView view = getModuleView();
        if (view != null && view.Label != null && TextUtils.isEmpty(view.Label) == false)
        {
            return view.Label;
        }

        com.solrerix.rest.core.Module moduleW = getModule();
        if (moduleW != null && moduleW.Name != null && TextUtils.isEmpty(moduleW.Name) == false)
        {
            return moduleW.Name;
        }

        return "View: Loading...";
    }

    protected boolean getHasOutstandingCalls()
    {
        return false;
    }

    public DependencyList getCanDeleteDependencies()
    {
        return new DependencyList(UseOfflineDataProperty, ModuleViewProperty, ModuleProperty);
    }

    public Boolean getCanDelete()
    {
        // Offline data can always be deleted; online deletion needs both the module and the view
        // to allow it.
        if (getUseOfflineData() == true)
        {
            return true;
        }

        com.solrerix.rest.core.Module mO = getModule();
        // When the module is missing or disallows deletion, or the view has not loaded yet, the
        // result falls through to false.
        if (mO != null && mO.CanDelete == true)
        {
            ModuleView mVO = getModuleView();
            if (mVO != null)
            {
                return mVO.CanDelete;
            }
        }

        return false;
    }

    public Boolean getCanRefresh()
    {
        return true;
    }

    public DependencyList getCanSearchDependencies()
    {
        return new DependencyList();
    }

    public Boolean getCanSearch()
    {
        return true;
    }

    public DependencyList getCanOpenInANewViewDependencies()
    {
        return new DependencyList(ModuleViewProperty, OpenInANewViewActionLinkProperty);
    }

    public Boolean getCanOpenInANewView()
    {
        if (getModuleView() == null)
        {
            return false;
        }

        if (getOpenInANewViewActionLink() == null)
        {
            return false;
        }

        return getModuleView().CanOpenInANewView;
    }

    public DependencyList getHasToolkitsAvailableDependencies()
    {
        return new DependencyList(ModuleViewProperty, VersionProperty, UseOfflineDataProperty);
    }

    public Boolean getHasToolkitsAvailable()
    {
        if (getModuleView() == null)
        {
            return false;
        }

        // Toolkits are never offered offline, whatever the view says.
        if (getUseOfflineData() == true)
        {
            return false;
        }

        if (getVersion() == null)
        {
            return false;
        }

        // The view's CanViewToolkit flag is honoured only when the server version reports support
        // for it; on other versions the check is skipped and the tools list alone decides.
        if (getVersion().SupportsCanViewToolkit() && getModuleView().CanViewToolkit == false)
        {
            return false;
        }

        // A view with a null or empty Tools list has no toolkits available.
        if (getModuleView().Tools == null)
        {
            return false;
        }

        return getModuleView().Tools.size() > 0;
    }

    public DependencyList getHasToolkitsThatDoNotRequireSelectionDependencies()
    {
        return new DependencyList(HasToolkitsAvailableProperty, ToolkitsThatDoNotRequireSelectionProperty);
    }

    public Boolean getHasToolkitsThatDoNotRequireSelection()
    {
        // A null or false availability counts as unavailable.
        if (getHasToolkitsAvailable() == null || !getHasToolkitsAvailable())
        {
            return false;
        }

        if (getToolkitsThatDoNotRequireSelection() == null)
        {
            return false;
        }

        return getToolkitsThatDoNotRequireSelection().size() > 0;
    }

    public DependencyList getHasToolkitsThatRequireSelectionDependencies()
    {
        return new DependencyList(HasToolkitsAvailableProperty, ToolkitsThatRequireSelectionProperty);
    }

    public Boolean getHasToolkitsThatRequireSelection()
    {
        // Both toolkit flags start from getHasToolkitsAvailable, so anything that blocks toolkits
        // overall also blocks each group.
        if (getHasToolkitsAvailable() == null || !getHasToolkitsAvailable())
        {
            return false;
        }

        if (getToolkitsThatRequireSelection() == null)
        {
            return false;
        }

        if (getVersion() == null)
        {
            return false;
        }

        // This repeats the version check from getHasToolkitsAvailable but also treats a missing
        // view as blocked, since this group is gated on both conditions.
        if (getVersion().SupportsCanViewToolkit() && (getModuleView() == null || getModuleView().CanViewToolkit == false))
        {
            return false;
        }

        return getToolkitsThatRequireSelection().size() > 0;
    }

    public ActionLink getOpenInANewViewActionLink()
    {
        return retrievePropertyValue(OpenInANewViewActionLinkProperty);
    }

    public void setOpenInANewViewActionLink(final ActionLink value)
    {
        storePropertyValue(OpenInANewViewActionLinkProperty, value);
    }

    public DependencyList getCanViewInMapDependencies()
    {
        return new DependencyList(ModuleViewProperty);
    }

    public Boolean getCanViewInMap()
    {
        ModuleView moduleView = getModuleView();
        if (moduleView == null)
        {
            return false;
        }

        return moduleView.CanViewInMap;
    }

    public DependencyList getCanAttachDocumentsDependencies()
    {
        return new DependencyList(ModuleViewProperty);
    }

    public Boolean getCanAttachDocuments()
    {
        ModuleView moduleView = getModuleView();
        if (moduleView == null)
        {
            return false;
        }

        return moduleView.CanAttachDocuments;
    }

    public DependencyList getCanFilterDependencies()
    {
        return new DependencyList(UseOfflineDataProperty, ModuleViewProperty, ModuleProperty, CookieTrailProperty);
    }

    public Boolean getCanFilter()
    {
        // Filtering is never available offline.
        if (getUseOfflineData())
        {
            return false;
        }

        CookieTrail theTrail = getCookieTrail();
        if (theTrail == null)
        {
            return false;
        }

        // Filtering is only available when the trail holds at most two crumbs; a trail of three or
        // more crumbs turns it off.
        if (theTrail.size() > 2)
        {
            return false;
        }

        com.solrerix.rest.core.Module moduleW = getModule();
        // The module must expose a non-empty FiltersUrl before the view's own CanFilter flag is
        // consulted.
        if (moduleW == null || moduleW.FiltersUrl == null || TextUtils.isEmpty(moduleW.FiltersUrl))
        {
            return false;
        }

        ModuleView moduleView = getModuleView();
        if (moduleView == null)
        {
            return false;
        }

        return moduleView.CanFilter;
    }

    public DependencyList getCanSortDependencies()
    {
        return new DependencyList(UseOfflineDataProperty, ColumnsProperty);
    }

    public Boolean getCanSort()
    {
        if (getUseOfflineData())
        {
            return false;
        }

        // Sorting is available online once columns have loaded, even if none of them is sortable.
        return getColumns() != null;
    }

    public DependencyList getHasNoRecordsDependencies()
    {
        return new DependencyList(DataCountProperty, IsLoadingProperty);
    }

    public Boolean getHasNoRecords()
    {
        // While data is loading, or before any count has arrived, the result is false; it is true
        // only for a count of exactly 0.
        if (getIsLoading())
        {
            return false;
        }

        Integer dataCount = getDataCount();
        if (dataCount == null)
        {
            return false;
        }

        return dataCount == 0;
    }

    public DependencyList getMaxPagesDependencies()
    {
        return new DependencyList(DataCountProperty, PageSizeProperty);
    }

    public Integer getMaxPages()
    {
        Integer pageSize = getPageSize();
        Integer dataCount = getDataCount();
        // With no page size or count, or a count of 0, there is still 1 page, so setPageNumber
        // always has a valid upper bound of at least 1.
        if (pageSize == null || dataCount == null)
        {
            return 1;
        }

        if (dataCount == 0)
        {
            return 1;
        }

        // This is ceiling division: a count of 25 with size 10 gives 25 / 10 = 2 full pages, and
        // the remainder 5 adds a third, giving 3; a count of 20 gives 2 with no remainder.
        int remainder = dataCount % pageSize;
        int maxPages = dataCount / pageSize;
        if (remainder > 0)
        {
            maxPages++;
        }

        return maxPages;
    }

    public DependencyList getCanCreateWorkOrderDependencies()
    {
        return new DependencyList(UseOfflineDataProperty, ModuleViewProperty, HasDefaultViewForWorkOrderProperty, ModuleIDProperty);
    }

    public Boolean getCanCreateWorkOrder()
    {
        // Offline views of module ID 48 or 50 can never create a work order, whatever the other
        // flags say.
        if (this.getUseOfflineData() && (getModuleID() == 48 || getModuleID() == 50))
        {
            return false;
        }

        Boolean hasDefaultViewForWorkOrder = getHasDefaultViewForWorkOrder();
        // A null flag means the background check in EnsureHasDefaultViewForWorkOrder has not
        // stored a result yet, or it failed, so creation stays off until it succeeds.
        if (hasDefaultViewForWorkOrder == null || hasDefaultViewForWorkOrder == false)
        {
            return false;
        }

        ModuleView moduleView = getModuleView();
        if (moduleView == null)
        {
            return false;
        }

        return moduleView.CanCreateWorkOrder;
    }

    public Boolean getHasDefaultViewForWorkOrder()
    {
        return retrievePropertyValue(HasDefaultViewForWorkOrderProperty);
    }

    public void setHasDefaultViewForWorkOrder(final Boolean value)
    {
        storePropertyValue(HasDefaultViewForWorkOrderProperty, value);
    }

    public Boolean getHasDefaultViewForRequest()
    {
        return retrievePropertyValue(HasDefaultViewForRequestProperty);
    }

    public void setHasDefaultViewForRequest(final Boolean value)
    {
        storePropertyValue(HasDefaultViewForRequestProperty, value);
    }

    public DependencyList getCanCreateRequestDependencies()
    {
        return new DependencyList(UseOfflineDataProperty, ModuleViewProperty, HasDefaultViewForRequestProperty);
    }

    public Boolean getCanCreateRequest()
    {
        Boolean hasDefaultViewForRequest = getHasDefaultViewForRequest();
        // Null is treated like false, as in getCanCreateWorkOrder, until
        // EnsureHasDefaultViewForRequest stores a result.
        if (hasDefaultViewForRequest == null || hasDefaultViewForRequest == false)
        {
            return false;
        }

        if (getUseOfflineData())
        {
            return false;
        }

        ModuleView moduleView = getModuleView();
        if (moduleView == null)
        {
            return false;
        }

        return moduleView.CanCreateRequest;
    }

    public DependencyList getCanHaveSignatureDependencies()
    {
        return new DependencyList(ModuleViewProperty);
    }

    public Boolean getCanHaveSignature()
    {
        ModuleView moduleView = getModuleView();
        if (moduleView == null)
        {
            return false;
        }

        return moduleView.CanHaveSignature;
    }

    public DependencyList getCanViewReportsDependencies()
    {
        return new DependencyList(ModuleViewProperty, VersionProperty);
    }

    public Boolean getCanViewReports()
    {
        ModuleView moduleView = getModuleView();
        if (moduleView == null)
        {
            return false;
        }

        VersionInfo version = getVersion();
        // Report support is checked on the server version first, so a view flag alone never
        // enables reports while the version is unknown.
        if (version == null || version.SupportsReports() == false)
        {
            return false;
        }

        return moduleView.CanViewReports;
    }
    //endregion


    //region Commands
    public transient BindableCommand AddCommand;
    /**
     * These commands are transient and created in Init, so they are null until Init has run.
     */
    public transient BindableCommand FilterCommand;
    public transient BindableCommand RefreshCommand;
    public transient BindableCommand SearchCommand;
    public transient BindableCommand SortCommand;
    //endregion

    //region Init
    @Override
    protected void Init()
    {
        // The base Init runs first, before any command is created.
        super.Init();

        final ViewViewModel model = this;


        // Each command wraps one action and receives this model with a Can* property, which pairs
        // the action with the getter that reports whether it is available.
        this.AddCommand = new BindableCommand(() ->
        {
            model.Add();
        }, this, CanAddProperty);

        this.RefreshCommand = new BindableCommand(() ->
        {
            model.Refresh();
        }, this, CanRefreshProperty);

        this.FilterCommand = new BindableCommand(() ->
        {
            model.Filter();
        }, this, CanFilterProperty);

        this.SortCommand = new BindableCommand(() ->
        {
            model.Sort();
        }, this, CanSortProperty);

        this.SearchCommand = new BindableCommand(() ->
        {
            model.Search();
        }, this, CanSearchProperty);
    }
    //endregion

    //region Commands
    public void Sort()
    {
        // Only columns flagged Sortable are offered, each shown by its ColumnName.
        ArrayList<ViewColumnDetail> sortColumns = Linq.Where(getColumns(), col -> col.Sortable);

        HashMap<ViewColumnDetail, String> popupSource = new HashMap<>();
        for (ViewColumnDetail column : sortColumns)
        {
            popupSource.put(column, column.ColumnName);
        }

        SortPopup<ViewColumnDetail> sortPopup = new SortPopup<>(getActivity());
        sortPopup.setSortOptions(popupSource);
        // The current sort column is preselected, so reopening the popup shows the active choice.
        sortPopup.setSelectedItem(getSortByColumn());

        final ViewViewModel model = this;
        sortPopup.setOnSortSelected((SortPopup.ISortSelectedHandler<ViewColumnDetail>) (selectedItem, direction) ->
        {
            model.setSortByColumn(selectedItem);
            model.setSortDirection(direction.toString());
            // A new order invalidates the current page, so the view returns to page 1 before
            // reloading.
            model.setPageNumber(1);
            model.Refresh();
        });

        sortPopup.Show();
    }

    public void Filter()
    {
        // The popup is given the current module ID.
        FilterPopup popUp = new FilterPopup(getActivity(), getModuleID());

        final ViewViewModel model = this;
        popUp.SetOnFilterSelected(filter ->
        {
            model.setFilterKeyID(filter.KeyID);
            // Setting FilterName also changes the title, because getTitle prefers the filter name
            // over every other source.
            model.setFilterName(filter.FilterName);
            model.setPageNumber(1);
            model.Refresh();
            // The popup is hidden only after the refresh has been started.
            popUp.Hide();
        });

        popUp.Show();
    }

    public void Search()
    {
        // Only resets to the first page and reloads; the query itself comes from whatever state
        // the subclass reads during RefreshData.
        setPageNumber(1);
        Refresh();
    }

    public void Refresh()
    {
        // Reads the current user's and client's saved default page size on every refresh,
        // replacing any earlier setPageSize and possibly changing MaxPages.
        setPageSize(_userSettingsSQLRepository.GetBy(_sessionVars.getCurrentUser(), _sessionVars.getCurrentClientID()).DefaultPageSize);

        // Each Ensure step runs only while its value is still null, so a load that fails and
        // leaves the value null is retried on the next refresh. A value that has loaded is never
        // reloaded here.
        if (getModuleView() == null)
        {
            EnsureView();
        }

        if (getHasDefaultViewForWorkOrder() == null)
        {
            EnsureHasDefaultViewForWorkOrder();
        }

        if (getHasDefaultViewForRequest() == null)
        {
            EnsureHasDefaultViewForRequest();
        }

        if (getColumns() == null)
        {
            EnsureColumns();
        }

        if (getVersion() == null)
        {
            EnsureVersionName();
        }

        if (getActionLinks() == null)
        {
            EnsureActionLinks();
        }

        // Runs on every refresh, but it returns early once the crumb has been added.
        EnsureSelfInCookieTrail();

        // These three are started on every refresh, whether or not the lazy loads above have
        // finished.
        RefreshData();
        RefreshDataCount();
        RefreshTotalCount();
    }

    public void MoveNextPage()
    {
        // setPageNumber clamps the result, so on the last page (for example page 3 of 3) moving
        // forward stays on page 3 but still triggers a reload.
        setPageNumber(getPageNumber() + 1);
        Refresh();
    }

    public void MovePreviousPage()
    {
        // On page 1, moving back asks for page 0, which setPageNumber clamps to 1, and the page is
        // reloaded.
        setPageNumber(getPageNumber() - 1);
        Refresh();
    }

    //endregion

    //region Private Methods
    private void EnsureSelfInCookieTrail()
    {
        // Quick exit before registering another wait, for refreshes after the crumb exists.
        if (getHasSelfInCookieTrail())
        {
            return;
        }

        final ViewViewModel model = this;

        // The crumb needs both a trail to append to and a module ID to record, so the work waits
        // for both properties to have values.
        awaitValuesFor(CookieTrailProperty, ModuleIDProperty).Then(() ->
        {
            // Checked again inside the callback because several refreshes can register waits
            // before the first one fires; only the first adds a crumb.
            if (model.getHasSelfInCookieTrail())
            {
                return;
            }

            CookieCrumb crumb = new CookieCrumb();
            crumb.setDisplayText(model.getTitle());
            crumb.setModuleID(model.getModuleID());
            model.getCookieTrail().add(crumb);
            // The flag is set in the same callback that appends the crumb, which is what makes the
            // second check above effective.
            model.setHasSelfInCookieTrail(true);

            // Keep the crumb's text in step with later title changes
            model.addPropertyChangedHandler(TitleProperty, (sender, property) ->
            {
                // The crumb object is captured, so later changes update the entry that is already
                // in the trail rather than adding a new one.
                crumb.setDisplayText(property);
            });
        });
    }

    /**
     * Checks on a background thread whether a default view exists for module 48 (work orders).
     */
    private void EnsureHasDefaultViewForWorkOrder()
    {
        new FetchTask<Boolean>(getActivity())
        {
            @Override
            protected Boolean Get() throws Exception
            {
                // The offline flag is passed through, so the check follows the data source of the
                // current subclass.
                return _defaultFormAndViewValidator.HasDefaultView(48, getUseOfflineData());
            }

            @Override
            protected void resultReceived(FetchTaskResult<Boolean> result)
            {
                // On error the flag is only logged and stays null, which keeps work-order creation
                // off and makes the next Refresh try again.
                if (result.Error != null)
                {
                    _logging.Log("View", "Default View", result.Error);
                    return;
                }

                setHasDefaultViewForWorkOrder(result.Value);
            }
        }.executeInParallel();
    }

    /**
     * Checks on a background thread whether a default view exists for module 50 (requests).
     */
    private void EnsureHasDefaultViewForRequest()
    {
        // Started independently of the work-order check, so the two lookups can complete in either
        // order.
        new FetchTask<Boolean>(getActivity())
        {
            @Override
            protected Boolean Get() throws Exception
            {
                return _defaultFormAndViewValidator.HasDefaultView(50, getUseOfflineData());
            }

            @Override
            protected void resultReceived(FetchTaskResult<Boolean> result)
            {
                // As with the work-order check, a failure leaves the flag null, so request
                // creation stays off and Refresh retries the lookup.
                if (result.Error != null)
                {
                    _logging.Log("View", "Default View", result.Error);
                    return;
                }

                setHasDefaultViewForRequest(result.Value);
            }
        }.executeInParallel();
    }
    //endregion

    //region HasOutstandingCalls
    protected void UpdateLoading()
    {
        // IsLoading mirrors getHasOutstandingCalls, which this class answers with false, so a
        // subclass that tracks calls must override that method for IsLoading ever to become true.
        setIsLoading(getHasOutstandingCalls());
    }

    @Override
    public void cancelAsynchronousOperations()
    {
        // Recomputes the loading flag from getHasOutstandingCalls.
        UpdateLoading();
    }

    //endregion
}
