/*
 * Offline version of the module view model that reads the module, its view, columns, record count
 * and row controllers from local repositories instead of the server. Each loader waits through
 * awaitValuesFor for the properties it needs, then runs a FetchTask in parallel whose result is
 * stored in a bound property, so the loaders chain: ModuleID, then the module and view, then
 * columns, then count and rows. Rows put records created this session first, newest first and
 * filtered by the search text, followed by one cached page with duplicates dropped. setPageNumber
 * records the paging direction that the cache query uses, and the task fields feed
 * getHasOutstandingCalls and cancellation.
 */
package com.solrerix.tablet2.ui.modules;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IActionT;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.exceptions.NotImplementedException;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.core.Module;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ViewColumnDetail;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.offline.PagingRequest;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.OfflineObjectKeyRepository;
import com.solrerix.tablet2.repositories.OfflineVersionInfoRepository;
import com.solrerix.tablet2.repositories.OfflineViewColumnRepository;
import com.solrerix.tablet2.repositories.dataobjects.DataLife;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class ViewViewModel_Offline extends ViewViewModel {
	/**
	 * Injected repositories and providers are transient, so default Java serialization of the view
	 * model leaves them out.
	 */
	@Inject
	private transient DataOwnerRepository _ownerRepo;
	@Inject
	private transient DataLifeRepository _lifeRepo;
	@Inject
	private transient OfflineDataURLRepository _dataURLRepo;
	@Inject
	transient OfflineViewColumnRepository _columnRepo;
	@Inject
	transient OfflineModuleViewRepository _viewRepo;
	@Inject
	transient OfflineObjectKeyRepository _keyRepo;
	@Inject
	private transient FormProvider _formProvider;
	@Inject
	private transient OfflineVersionInfoRepository _versionRepo;



	// <editor-fold desc="EnablePaging">

	public DependencyList getEnablePagingDependencies() {
		// Paging availability is recomputed whenever the Controllers list changes.
		return new DependencyList(ControllersProperty);
	}

	@Override
	public Boolean getEnablePaging() {
		// Paging turns on as soon as a controller list is stored, even an empty one, and goes off
		// again when a fetch error stores null.
		return getControllers() != null;
	}
	// </editor-fold>

	public static final PropertyDef<PagingRequest> LastPagingRequestProperty = new PropertyDef<>("LastPagingRequest", PagingRequest.First);
	/**
	 * The PropertyDef above is built with PagingRequest.First, so this reads First until
	 * setPageNumber stores another direction.
	 */
	public PagingRequest getLastPagingRequest() {
		return retrievePropertyValue(LastPagingRequestProperty);
	}
	public void setLastPagingRequest(PagingRequest lastPagingRequest) {
		storePropertyValue(LastPagingRequestProperty, lastPagingRequest);
	}

	public static final PropertyDef<Integer> ParentOfflineIDProperty = new PropertyDef<>("ParentOfflineID");
	/**
	 * A non-null value means the view lists children of that offline key. It changes how Add picks
	 * the data life, how counts are taken and whether the data set can be the default one.
	 */
	public Integer getParentOfflineID() {
		return retrievePropertyValue(ParentOfflineIDProperty);
	}
	public void setParentOfflineID(Integer parentOfflineID) {
		storePropertyValue(ParentOfflineIDProperty, parentOfflineID);
	}

	public static final PropertyDef<ArrayList<OfflineObjectController>> ControllersProperty = new PropertyDef<>("Controllers");
	/**
	 * Holds the rows built by RefreshData. It is set to null when that fetch fails.
	 */
	public ArrayList<OfflineObjectController> getControllers() {
		return retrievePropertyValue(ControllersProperty);
	}
	public void setControllers(ArrayList<OfflineObjectController> controllers) {
		storePropertyValue(ControllersProperty, controllers);
	}

    // <editor-fold desc="CanAdd">
    public DependencyList getCanAddDependencies() {
        // CanAdd is re-evaluated when the view, the cookie-trail flag or the module changes.
        return new DependencyList(ModuleViewProperty, HasSelfInCookieTrailProperty, ModuleProperty);
    }
    @Override
    public Boolean getCanAdd() {
        // Adding needs four things at once: a module that allows adds, the module itself in the
        // cookie trail, a loaded view that allows adds, and a non-empty form URL on that view.
        Module module = getModule();
        if (module == null || !module.CanAdd) {
            return false;
        }
        if (!getHasSelfInCookieTrail()) {
            return false;
        }
        ModuleView moduleView = getModuleView();
        if (moduleView == null) {
            return false;
        }
        // TextUtils.isEmpty also returns true for null, so the separate null test does not change
        // the result.
        return moduleView.CanAdd && moduleView.FormUrl != null && !TextUtils.isEmpty(moduleView.FormUrl);
    }
    // </editor-fold>

	// <editor-fold desc="ShouldAddRecordsCreatedThisSession">
	public static final PropertyDef<Boolean> ShouldAddRecordsCreatedThisSessionProperty = new PropertyDef<>("ShouldAddRecordsCreatedThisSession");
	public DependencyList getShouldAddRecordsCreatedThisSessionDependencies() {
		// Tied only to LastPagingRequest, because the answer depends on nothing else.
		return new DependencyList(LastPagingRequestProperty);
	}

    /**
     * Indicates whether one should add records created this session. Only add them at the top.
     */
	public Boolean getShouldAddRecordsCreatedThisSession() {
		// Only add records at the top
		return getLastPagingRequest() == PagingRequest.First;
	}
	// </editor-fold>


	// <editor-fold desc="IsDefaultViewDataSet">
	public static final PropertyDef<Boolean> IsDefaultViewDataSetProperty = new PropertyDef<>("IsDefaultViewDataSet");
    public DependencyList getIsDefaultViewDataSetDependencies() {
        // Re-evaluated when the data URL, the module or the parent key changes.
        return new DependencyList(DataURLProperty, ModuleProperty, ParentOfflineIDProperty);
    }

    /**
	 * Whether the displayed data URL is the module's own data URL. Always false for child records.
	 */
	public Boolean getIsDefaultViewDataSet() {
		// A child list is never treated as the module's default data set, whatever its URL.
		if(getParentOfflineID() != null)
			return false;

		Module module = getModule();
		// Returns null rather than false while the module has not loaded yet, so callers can tell
		// "not known" from "no".
		if (module == null) {
			return null;
		}
		// A module with no data URL of its own can never match, so this answers false without
		// reading the view's URL.
		if (TextUtils.isEmpty(module.DataUrl)) {
			return false;
		}

		String dataURL = getDataURL();
		if (TextUtils.isEmpty(dataURL)) {
			return false;
		}
		// Exact string comparison, so the same URL with its query parameters in another order does
		// not count as a match.
		return module.DataUrl.equals(dataURL);
	}
	// </editor-fold>

    // <editor-fold desc="HasNoRecords">
    @Override
    public DependencyList getHasNoRecordsDependencies() {
        // Also depends on Controllers and PageNumber, because session records can fill an
        // otherwise empty first page.
        return new DependencyList(DataCountProperty, PageNumberProperty, ControllersProperty);
    }

    @Override
    public Boolean getHasNoRecords() {
        Integer dataCount = getDataCount();
        // An unknown count is reported as "has records", so the empty-list state does not flash
        // before the count arrives.
        if (dataCount == null) {
            return false;
        }

        if (dataCount != 0) {
            return false;
        }

        // Example: with a count of 0 on page 1 and two controllers, this returns false. With a
        // count of 0 on page 2, it returns true without looking at the controllers.
        if (getPageNumber() == 1) {
            ArrayList<OfflineObjectController> offlineObjectControllers = getControllers();
            if (offlineObjectControllers != null && offlineObjectControllers.size() > 0) {
                // If count is 0, but there are controllers, that indicates there are records created this session
                return false;
            }
        }

        return true;
    }
    // </editor-fold>



	public static final PropertyDef<String> CommaListOfIDsProperty = new PropertyDef<>("CommaListOfIDs");
	/**
	 * Holds an optional comma-separated list of IDs. When it is non-empty, both the page query and
	 * the count query select by these IDs instead of by the data URL.
	 */
	public String getCommaListOfIDs() {
		return retrievePropertyValue(CommaListOfIDsProperty);
	}
	public void setCommaListOfIDs(String commaListOfIDs) {
		storePropertyValue(CommaListOfIDsProperty, commaListOfIDs);
	}



	@Override
	public void Add() {
		// The cast assumes the view was loaded by EnsureView from the offline view repository.
		OfflineModuleView moduleView = (OfflineModuleView)getModuleView();
		Integer parentOfflineID = getParentOfflineID();

		// Setup the key we are adding
		OfflineObjectKey key = new OfflineObjectKey();
		if(parentOfflineID != null) {
			// Without a parent, ParentObjectKeyID keeps whatever value a new OfflineObjectKey
			// starts with; the test below compares it to 0.
			key.ParentObjectKeyID = parentOfflineID;
		}
		key.ModuleID = getModuleID();
		// Modules marked to live for the whole session take the session's data life. Other records
		// inherit it from the parent key if there is one, and from the view otherwise.
		if (DataLife.ShouldModuleLiveForLifeOfSession(getModuleID())) {
			key.DataLifeID = _lifeRepo.GetLifeForOfflineSession().ID;
		}
		else {
			if (key.ParentObjectKeyID != 0) {
				// Loads the parent key by primary key, so the child gets the same data life as its
				// parent.
				OfflineObjectKey parentData = (OfflineObjectKey)_keyRepo.GetByPrimaryKey(key.ParentObjectKeyID);
				key.DataLifeID = parentData.DataLifeID;
			}
			else {
				key.DataLifeID = moduleView.DataLifeID;
			}
		}
		// Each new key is owned by the current user and client pair.
		key.DataOwnerID = _ownerRepo.GetCurrentUserAndClientAsOwner().ID;
		// RefreshData reads this flag on controller keys when it builds the list of existing IDs
		// passed to the cache query.
		key.WasRecordCreatedThisSession = true;

		// Show the form
		_formProvider.ShowSpecificForm(getActivity(), moduleView, getCookieTrail(), key);
	}


	@Override
	public void setPageNumber(Integer pageNumber) {
		// Unboxed to int, because the comparisons below use the page number before it changes.
		int currentPageNumber = getPageNumber();

		// The order of the tests matters: going from page 2 to page 1 records First, not Previous.
		// Example with current page 3: 4 gives Next, 2 gives Previous, 1 gives First, and 7 gives
		// Last.
		if (pageNumber == 1) {
			setLastPagingRequest(PagingRequest.First);
		}
		else if (pageNumber == currentPageNumber + 1) {
			setLastPagingRequest(PagingRequest.Next);
		}
		else if (pageNumber == currentPageNumber - 1) {
			setLastPagingRequest(PagingRequest.Previous);
		}
		else {
			setLastPagingRequest(PagingRequest.Last);
		}
		// The direction is stored before the base setter runs, so anything the page change
		// triggers already sees the new LastPagingRequest.
		super.setPageNumber(pageNumber);
	}

	private transient FetchTask _fetchControllers;
	@Override
	public void RefreshData() {
		// Rows can be built only after the view, its columns and the session-record flag have
		// values, since Get reads all three.
		awaitValuesFor(ModuleViewProperty, ColumnsProperty, ShouldAddRecordsCreatedThisSessionProperty).Then(() -> {
			// Unlike the other loaders, this task gets its context from _contextProvider rather
			// than from getActivity().
			_fetchControllers = new FetchTask<ArrayList<OfflineObjectController>>(_contextProvider.get()) {
				@Override
				protected ArrayList<OfflineObjectController> Get() throws Exception {
					String dataURL = getDataURL();
					String searchText = getSearchText();

					// When no data URL was set on the model, the loaded view's DataUrl is used.
					if (dataURL == null) {
						ModuleView view = getModuleView();
						dataURL = view.DataUrl;
					}

					// Grab the IDs so we can filter the cache
					ArrayList<OfflineObjectController> forRecordsCreatedThisSession = Linq.Where(getControllers(), (c1) -> !c1.getOfflineKey().WasRecordCreatedThisSession);
					// Keeps the controllers whose keys were not created this session and collects
					// their key IDs. The list goes to GetPageInDataSet along with the page
					// request.
					ArrayList<Integer> idsForCache = Linq.Select(forRecordsCreatedThisSession, (c1) -> c1.getOfflineKey().ID);

					ArrayList<OfflineObjectController> controllers = new ArrayList<>();

					ArrayList<ViewColumnDetail> columns = getColumns();

					// If we have text to search, convert it to upper case now so that it does not need to be converted each loop
					boolean searchingText = !TextUtils.isEmpty(searchText);
					String searchTextUpper;
					if (searchingText) {
						searchTextUpper = searchText.toUpperCase();
					}
					else {
						searchTextUpper = searchText;
					}

					// Add records created this session
					if (getShouldAddRecordsCreatedThisSession()) {

						// Session records are looked up by module and parent key, so a child list
						// shows only the new children of that parent.
						List<OfflineObjectKey> keysForThisView = _keyRepo.GetRecordsCreatedThisSession(getModuleID(), getParentOfflineID());
						// Reverse as we want the latest changes at the top
						Iterable<OfflineObjectKey> recordsCreatedThisSessionThatShouldBeDisplayed = Linq.Reverse(keysForThisView);

						for (OfflineObjectKey offlineObjectKey : recordsCreatedThisSessionThatShouldBeDisplayed) {
							OfflineObjectController offlineObjectController = new OfflineObjectController(offlineObjectKey, getActivity());
							// Readied before getPropertyValue reads column values from it.
							offlineObjectController.EnsureReadySync();

							// If we are searching, only add to our list if this key matches the search
							if (searchingText) {
								boolean matches = false;
								// Case-insensitive substring match on any visible column. Example:
								// search "smi" matches a record whose name column reads "John
								// Smith". The break stops after the first matching column, so a
								// record is added only once.
								for (ViewColumnDetail column : columns) {
									String value = offlineObjectController.getPropertyValue(column.PropertyName);
									if (value != null) {
										if (value.toUpperCase().contains(searchTextUpper)) {
											matches = true;
											break;
										}
									}
								}

								if (matches) {
									controllers.add(offlineObjectController);
								}
							}
							else {
								controllers.add(offlineObjectController);
							}
						}
					}

					// The JSON format parameter is stripped from the URL before it is parsed and
					// passed on as the data-set URL.
					dataURL = HelperMethods.RemoveJsonFormatParam(dataURL);

					// Grab the DBDataDrillID param. It's what we need to filter the cache
					RestPathBuilder pb = new RestPathBuilder(dataURL);
					// The query string is parsed into a key-sorted map so the DBDataDrillID
					// parameter can be looked up by name.
					TreeMap<String, String> queryParameterTreeMap = pb.GetQueryParameterTreeMap();
					boolean hasDBDataDrillID = queryParameterTreeMap.containsKey("DBDataDrillID");
					if (hasDBDataDrillID) {
						// Ensure only DBDataDrillID remains
						pb.ClearQueryParams();
						pb.AddQueryParam("DBDataDrillID", queryParameterTreeMap.get("DBDataDrillID"));
					}

					// Grab data from the cache
					ArrayList<OfflineObjectKey> offlineObjectKeys;
					// Example: "12,15,40" splits into three ID strings. No trimming is done, so
					// "12, 15" yields " 15".
					if (!TextUtils.isEmpty(getCommaListOfIDs())) {
						String[] idStringArray = getCommaListOfIDs().split(",");
						// Both calls pass the existing IDs, the page size, the upper-cased search
						// text, the paging direction, the parent and the module. They differ only
						// in selecting by ID list or by data URL.
						offlineObjectKeys = _keyRepo.GetPageInDataSet(idsForCache, getPageSize(), idStringArray, searchTextUpper, getLastPagingRequest(), getParentOfflineID(), getModuleID());
					}
					else {
						offlineObjectKeys = _keyRepo.GetPageInDataSet(idsForCache, getPageSize(), dataURL, searchTextUpper, getLastPagingRequest(), getParentOfflineID(), getModuleID());
					}

					// Add
					for (OfflineObjectKey offlineObjectKey : offlineObjectKeys) {
						// Add the ID unless it already exists. The user could update the same record twice in one session. In that scenario, it exists at the top from the records created this session call above, but we don't want a duplicate here
						if (Linq.Contains(controllers, (o1) -> o1.getOfflineKey().ID == offlineObjectKey.ID)) {
							// A matching ID means the record is already in the list from the
							// session block, so the copy from the cache is skipped.
							continue;
						}

						OfflineObjectController offlineObjectController = new OfflineObjectController(offlineObjectKey, getActivity());
						offlineObjectController.EnsureReadySync();

						controllers.add(offlineObjectController);
					}

					return controllers;
				}

				@Override
				protected void resultReceived(FetchTaskResult<ArrayList<OfflineObjectController>> result) {
					// CORE NECESSITY **********************************************************************************************
					UpdateLoading();

					// VALIDATION ***********************************************************************************************
					if (result.Error != null) {
						// Clearing the controllers on error also turns paging off and, through
						// HasNoRecords, affects the empty-state check.
						setControllers(null);
						_feedback.InformUser("A problem occurred while attempting to fetch offline data controllers. See log for details.");
						_logging.Log("Module View", "Fetching Offline Data Controllers", result.Error);
						return;
					}

					// STORE VALUE *********************************************************************************************
					setControllers(result.Value);
				}
			};
			// UpdateLoading runs after the task is started, so getHasOutstandingCalls can already
			// see it in progress.
			_fetchControllers.executeInParallel();

			// CORE NECESSITY **********************************************************************************************
			UpdateLoading();
		});

		// CORE NECESSITY **********************************************************************************************
		UpdateLoading();
	}

	private transient FetchTask _fetchModule;
	@Override
	protected void GetModuleFromModuleID() {
		// The module is looked up only after ModuleID has a value, and it is read from the module
		// provider's Content.
		awaitValuesFor(ModuleIDProperty).Then(() -> {
			_fetchModule = new FetchTask<Module>(getActivity()) {
				@Override
				protected Module Get() throws Exception {
					return _moduleProvider.GetModuleBy(getModuleID()).Content;
				}

				@Override
				protected void resultReceived(FetchTaskResult<Module> result) {
					// CORE NECESSITY **********************************************************************************************
					UpdateLoading();

					// VALIDATION ***********************************************************************************************
					if (result.Error != null) {
						// On error no module is stored, so CanAdd and IsDefaultViewDataSet keep
						// their module-missing results.
						_feedback.InformUser("A problem occurred while attempting to fetch offline module. See log for details.");
						_logging.Log("Module Form", "Fetching Offline Module", result.Error);
						return;
					}

					// STORE VALUE *********************************************************************************************
					setModule(result.Value);
				}
			};
			_fetchModule.executeInParallel();
		});

		// CORE NECESSITY **********************************************************************************************
		UpdateLoading();
	}


	private transient FetchTask _fetchModuleView;
	@Override
	protected void EnsureView() {
		awaitValuesFor(ModuleIDProperty).Then(() -> {
			_fetchModuleView = new FetchTask<ModuleView>(getActivity()) {
				@Override
				protected ModuleView Get() throws Exception {
					// An explicitly provided view URL takes precedence over the module's default
					// view.
					if (getExplicitlyProvidedViewURL() != null) {
						return _viewRepo.getViewBy(getExplicitlyProvidedViewURL());
					}
					return _viewRepo.getDefaultViewFor(getModuleID());
				}

				@Override
				protected void resultReceived(FetchTaskResult<ModuleView> result) {
					// CORE NECESSITY **********************************************************************************************
					UpdateLoading();

					// VALIDATION ***********************************************************************************************
					if (result.Error != null) {
						_feedback.InformUser("A problem occurred while attempting to fetch offline view. See log for details.");
						_logging.Log("Module View", "Fetching Offline View", result.Error);
						return;
					}

					// A missing view is reported apart from a thrown error. ModuleView stays
					// unset, so the loaders waiting on it through awaitValuesFor are not started.
					if (result.Value == null) {
						_feedback.InformUser("Unable to locate offline view.");
						if (getExplicitlyProvidedViewURL() != null) {
							_logging.Log("Offline", "Offline View", "View Not Found", "Unable to locate offline view for ' " + getExplicitlyProvidedViewURL() + "'. In most cases this can be fixed by going back online, going to Log >> View Troubleshooting Tools >> Clear Offline Work Cache, and going back offline again.");
						}
						else {
							_logging.Log("Offline", "Offline View", "View Not Found", "Unable to locate offline view for ModuleID " + getModuleID() + ". In most cases this can be fixed by going bac online, going to Log >> View Troubleshooting Tools >> Clear Offline Work Cache, and going back offline again.");
						}
						return;
					}

					// STORE VALUE *********************************************************************************************
					setModuleView(result.Value);
				}
			};
			_fetchModuleView.executeInParallel();
		});
		// CORE NECESSITY **********************************************************************************************
		UpdateLoading();
	}


	private transient FetchTask _fetchColumns;
	@Override
	protected void EnsureColumns() {
		// Columns come from the URL on the loaded view. They are copied into a new ArrayList, so
		// the stored list is separate from the list the repository returns.
		awaitValuesFor(ModuleViewProperty).Then(() -> {
			_fetchColumns = new FetchTask<ArrayList<ViewColumnDetail>>(getActivity()) {
				@Override
				protected ArrayList<ViewColumnDetail> Get() throws Exception {
					ArrayList<ViewColumnDetail> columns = new ArrayList<>();
					columns.addAll(_columnRepo.getColumnsBy(getModuleView().ColumnsUrl));
					return columns;
				}

				@Override
				protected void resultReceived(FetchTaskResult<ArrayList<ViewColumnDetail>> result) {
					// CORE NECESSITY **********************************************************************************************
					UpdateLoading();

					// VALIDATION ***********************************************************************************************
					if (result.Error != null) {
						_feedback.InformUser("A problem occurred while attempting to fetch offline columns. See log for details.");
						_logging.Log("Module View", "Fetching Offline Columns", result.Error);
						return;
					}

					// STORE VALUE *********************************************************************************************
					setColumns(result.Value);
				}
			};
			_fetchColumns.executeInParallel();
		});

		// CORE NECESSITY **********************************************************************************************
		UpdateLoading();
	}


	private transient FetchTask _getCountTask;
	@Override
	protected void RefreshDataCount() {
		// The count waits for the view, the default-data-set flag, the module ID and the columns;
		// the columns are needed to match session records against the search text.
		awaitValuesFor(ModuleViewProperty, IsDefaultViewDataSetProperty, ModuleIDProperty, ColumnsProperty).Then(() -> {
			_getCountTask = new FetchTask<Integer>(getActivity()) {
				@Override
				protected Integer Get() throws Exception {
					// Child counts do not include records created this session
					if (getParentOfflineID() != null) {
						// For child lists this returns right away, so session records are left out
						// of the count.
						return _keyRepo.GetCountOfChildren(getParentOfflineID(), getModuleID());
					}

					Integer result;
					String dataURL = getDataURL();

					if (dataURL == null) {
						ModuleView view = getModuleView();
						dataURL = view.DataUrl;
					}

					if (!TextUtils.isEmpty(getCommaListOfIDs())) {
						String[] idStringArray = getCommaListOfIDs().split(",");

						// Unlike the page query, the count queries get the raw search text rather
						// than an upper-cased copy.
						result = _keyRepo.GetCountOfIDs(idStringArray, getSearchText(), getParentOfflineID(), getModuleID());
					}
					else {
						result = _keyRepo.GetCountOfDataSet(dataURL, getSearchText(), getParentOfflineID());
					}

					// Add records created this session
					Integer recordsCreatedThisSession;
					// Without search text the repository count is used directly. With search text
					// each session record is loaded and counted once if any column contains the
					// text, matching how RefreshData filters rows.
					if (TextUtils.isEmpty(getSearchText())) {
						recordsCreatedThisSession = _keyRepo.GetCountOfRecordsCreatedThisSession(getModuleID(), getParentOfflineID());
					}
					else {
						recordsCreatedThisSession = 0;
						String searchTextUpper = getSearchText().toUpperCase();
						for (OfflineObjectKey offlineObjectKey : _keyRepo.GetRecordsCreatedThisSession(getModuleID(), getParentOfflineID())) {
							OfflineObjectController offlineObjectController = new OfflineObjectController(offlineObjectKey, getActivity());
							offlineObjectController.EnsureReadySync();
							for (ViewColumnDetail column : getColumns()) {
								String value = offlineObjectController.getPropertyValue(column.PropertyName);
								if (value != null && value.toUpperCase().contains(searchTextUpper)) {
									recordsCreatedThisSession++;
									break;
								}
							}
						}
					}
					// The session records are added to the cached count. For example, 40 cached
					// records plus 3 created this session gives 43. Like the page rows, only
					// session records matching the search text are counted.
					result = result + recordsCreatedThisSession;

					return result;
				}

				@Override
				protected void resultReceived(FetchTaskResult<Integer> result) {
					// CORE NECESSITY **********************************************************************************************
					UpdateLoading();

					// VALIDATION ***********************************************************************************************
					if (result.Error != null) {
						_feedback.InformUser("A problem occurred while attempting to fetch offline count. See log for details.");
						_logging.Log("Module View", "Fetching Offline Count", result.Error);
						return;
					}

					// STORE VALUE *********************************************************************************************
					setDataCount(result.Value);
				}
			};
			_getCountTask.executeInParallel();
		});

		// CORE NECESSITY **********************************************************************************************
		UpdateLoading();
	}

	@Override
	protected boolean disableTokenChecking() {
		// Token checking is skipped in offline work mode
		return true;
	}

	@Override
	protected void EnsureActionLinks() {
		// TODO SUPPORT
	}

	@Override
	public String getCountText() {
		// TODO SUPPORT
		return null;
	}

	@Override
	protected void LoadOpenInANewViewActionLink(ModuleBusinessObject parentObject) {
		// TODO SUPPORT
	}

	@Override
    protected boolean getHasOutstandingCalls() {
        if (_fetchControllers != null && _fetchControllers.isInProgress()) {
            return true;
        }

        if (_fetchModule != null && _fetchModule.isInProgress()) {
            return true;
        }

		if (_fetchModuleView != null && _fetchModuleView.isInProgress()) {
			return true;
		}

		if (_fetchColumns != null && _fetchColumns.isInProgress()) {
			return true;
		}

		if (_getCountTask != null && _getCountTask.isInProgress()) {
			return true;
		}

        return super.getHasOutstandingCalls();
    }

	@Override
	public void cancelAsynchronousOperations() {
		// Cancels the controller, module, view and column tasks with true as the argument, then
		// lets the base class cancel its own operations.
		if (_fetchControllers != null)
			_fetchControllers.cancel(true);

		if (_fetchModule != null)
			_fetchModule.cancel(true);

		if (_fetchModuleView != null)
			_fetchModuleView.cancel(true);

		if (_fetchColumns != null)
			_fetchColumns.cancel(true);

		super.cancelAsynchronousOperations();
	}

	@Override
	protected void EnsureVersionName() {
		// The version is read on the calling thread with no task, and the loading state is updated
		// right away.
		setVersion(_versionRepo.GetCurrentVersion());
		UpdateLoading();
	}

    // <editor-fold desc="NO ONLINE-ONLY FEATURE">
	@Override
	public void GetNonSelectableToolkits(Integer moduleID, IActionT<ArrayList<ToolkitView>> callback) {
		// Both toolkit lookups throw NotImplementedException, so callers in offline mode must not
		// request toolkits.
		throw new NotImplementedException();
	}
	@Override
	public void GetSelectableToolkits(Integer moduleID, ArrayList<ModuleBusinessObject> moduleBusinessObjectList, IActionT<ArrayList<ToolkitView>> callback) {
		throw new NotImplementedException();
	}
	@Override
	public void ToggleToolkitFragment(ArrayList<ToolkitView> availableToolkits, ArrayList<ModuleBusinessObject> selectedBusinessObjectList) {
		// Not used offline
	}

	@Override
	protected void RefreshTotalCount() {
		// Online only call
	}
	@Override
	protected void LoadToolkits(Integer moduleId) {
		// Online only call that loads toolkits
	}
	// </editor-fold>
}
