/*
 * Shows a dialog where the user picks a module from a lazily expanded category tree, a
 * recent-modules list or a name filter, and then opens that module's default view. The constructor
 * injects dependencies, inflates the layout, attaches the tree's data source and shows the dialog.
 * The tree's data request fetches all modules in the background, keeps only offline-capable ones
 * when working offline, and then sets up the filter and the recent list. Picking a module records
 * it in the recent-modules repository and reruns RecentModulesTask, which reloads _moduleInfoList
 * and rebinds the list.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LazyTreeView;
import com.solrerix.android.core.ui.LazyTreeViewItem;
import com.solrerix.core.IPredicate;
import com.solrerix.core.ISelect;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.Module;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class ModuleListPopup {

    @Inject
    ViewProvider _viewProvider;
    @Inject
    ICurrentUserProvider _currentUserProvider;
    @Inject
    ModuleInfoSQLRepository _moduleInfoSQLRepository;
    @Inject
    ModuleProvider _provider;
    @Inject
    LoggingService _logging;
    @Inject
    FeedbackService _feedback;
    @Inject
    SessionVariablesProvider _sessionVariables;
    @Inject
    OfflineModuleViewRepository _viewRepo;
    @Inject
    ICurrentRestClientProvider _RESTClientProvider;
    @Inject
    FormProvider _formProvider;

    /**
     * Shows the recent modules by default, and shows the filtered module matches while the search
     * box holds text.
     */
    ListView _moduleListViewRecent;


    private LinkedHashSet<String> _filteredModulesDuplicatesRemoved = new LinkedHashSet<String>();
    private ArrayList<String> _filteredModules = new ArrayList<String>();
    private EditText _filterText;
    private ArrayAdapter _adapter;
    private TextWatcher _filterTextWatcher;
    private LazyTreeView _modulesTreeView;
    /**
     * Full module list from the last successful fetch; the tree's child lookups and expand checks
     * search it by ParentIndex.
     */
    ArrayList<Module> _modulesList;
    /**
     * The same modules reduced to one per ModuleID, used as the source for the name filter.
     */
    ArrayList<Module> _modulesSearchList;
    private View _rootLayout;
    private AlertDialog _alertDialog;
    /**
     * Recent-module records for the current client and user, sorted by descending Order;
     * RecentModulesTask fills it and binds it to the recent list.
     */
    ArrayList<ModuleInfo> _moduleInfoList;
    Context _context;

    /**
     * Default offline views, loaded only when modules are fetched while working offline;
     * RecentModulesTask reads it to hide recent modules that have no offline view.
     */
    ArrayList<OfflineModuleView> offlineModuleViews;

    /**
     * Runs when the tree needs its root data. It fetches every module on a background task and, on
     * success, stores the list, starts the filter and recent list, and hands the top-level nodes
     * to the tree.
     */
    LazyTreeView.INeedDataSource tree_needData = new LazyTreeView.INeedDataSource() {
        @Override
        public void onNeedData() {
            new FetchTask<RESTCallResult<ArrayList<Module>>>(_context) {
                @Override
                protected RESTCallResult<ArrayList<Module>> Get() throws Exception {
                    RESTCallResult<ArrayList<Module>> result = _provider.GetAllModules();
                    // Offline mode keeps a real module (ModuleID other than 0) only if a default
                    // offline view exists for its ID, and keeps every category (ModuleID 0) for
                    // now.
                    if (result.Content != null && _sessionVariables.getIsWorkingOffline()) {
                        offlineModuleViews = _viewRepo.getDefaultViews();
                        ArrayList<Module> tempList = new ArrayList<>();
                        for (Module item : result.Content) {
                            if (item.ModuleID != 0)
                            {
                                OfflineModuleView offlineModuleView = Linq.FirstOrNull(offlineModuleViews, new IPredicate<OfflineModuleView>() {
                                    @Override
                                    public boolean Evaluate(OfflineModuleView entity) {
                                        return entity.ModuleId == item.ModuleID;
                                    }
                                });
                                if (offlineModuleView != null) {
                                    tempList.add(item);
                                }
                            }
                            else
                            {
                                tempList.add(item);
                            }
                        }

                        // Iterates over a copy so that categories can be removed from tempList
                        // inside the loop. A category survives only if some descendant is a real
                        // module: for example, category A → category B → module 5 keeps both A and
                        // B, while a category whose subtree holds only categories is dropped.
                        for (Module item : Linq.ToList(tempList)) {
                            if (item.ModuleID == 0 && categoryHasNonCategoryChildren(item, tempList) == false) {
                                tempList.remove(item);
                            }
                        }

                        // Returns a new result built from the original one, with its content
                        // replaced by the filtered list.
                        result = new RESTCallResult<ArrayList<Module>>(result);
                        result.Content = tempList;
                    }
                    return result;
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<Module>>> result) {
                    // A thrown exception is reported and logged, while a call that completed
                    // without success is only reported; in both cases the tree gets no data.
                    if (result.Error != null) {
                        _feedback.InformUser("There was an error fetching module list. See log for details.");
                        _logging.Log("Module List Popup", "Fetching Module", result.Error);
                    } else if (!result.Value.isSuccess()) {
                        _feedback.InformUser("There was an error fetching module list. See log for details.");
                    } else {
                        _modulesList = result.Value.Content;
                        // The filter and the recent list are set up only after the modules have
                        // loaded, because both read the fetched lists.
                        InitializeTextWatcher();
                        BindDataToRecentList();

                        // Roots are depth-0 entries; the entry with Index 0 is left out of the
                        // root level.
                        ArrayList<Module> topLevelNodes = Linq.Where(result.Value.Content, new IPredicate<Module>() {
                            @Override
                            public boolean Evaluate(Module module) {
                                return module.DepthOfMenuItem == 0 && module.Index != 0;
                            }
                        });

                        _modulesSearchList = Linq.Distinct(result.Value.Content, new ISelect<Module, Integer>() {
                            public Integer Select(Module module) {
                                return module.ModuleID;
                            }
                        });
                        // First-level children are looked up by ParentIndex and use
                        // tree_itemClick; their own children go through tree_childNeedsDataSource.
                        _modulesTreeView.DataReceived(topLevelNodes, tree_translator, tree_itemClick, new LazyTreeView.IChildNeedDataSource<Module>() {
                            @Override
                            public void onNeedData(LazyTreeViewItem receiver, final Module parentModel) {
                                ArrayList<Module> children = Linq.Where(_modulesList, new IPredicate<Module>() {
                                    @Override
                                    public boolean Evaluate(Module module) {
                                        return parentModel.Index.equals(module.ParentIndex);
                                    }
                                });

                                receiver.DataReceived(children, tree_translator, tree_itemClick, tree_childNeedsDataSource);
                            }
                        });
                    }
                }
            }.executeInParallel();
        }
    };

    /**
     * Supplies children for nodes below the first level by matching each module whose ParentIndex
     * equals the parent's Index. It passes itself as the next child source, so every deeper level
     * is served the same way.
     */
    LazyTreeView.IChildNeedDataSource<Module> tree_childNeedsDataSource = new LazyTreeView.IChildNeedDataSource<Module>() {
        @Override
        public void onNeedData(LazyTreeViewItem receiver, final Module parentModel) {

            ArrayList<Module> children = Linq.Where(_modulesList, new IPredicate<Module>() {
                @Override
                public boolean Evaluate(Module module) {
                    return parentModel.Index.equals(module.ParentIndex);
                }
            });

            receiver.DataReceived(children, tree_translator, tree_childItemClick, tree_childNeedsDataSource);
        }
    };

    /**
     * Both handlers route to ItemClick; they differ only in the generic type the tree expects at
     * each level.
     */
    LazyTreeView.ILazyTreeViewItemClickedHandler<Module, Void> tree_itemClick = (item, module) -> ItemClick(item, module);
    LazyTreeView.ILazyTreeViewItemClickedHandler<Module, Module> tree_childItemClick = (item, module) -> ItemClick(item, module);

    LazyTreeView.ITranslate<Module> tree_translator = new LazyTreeView.ITranslate<Module>() {
        @Override
        public String getUserFriendlyName(Module element) {
            return element.getUserFriendlyName();
        }

        @Override
        public boolean getCanExpand(final Module element) {
            // A node shows as expandable only when some module in _modulesList names its Index as
            // ParentIndex.
            return Linq.FirstOrNull(_modulesList, item -> item.ParentIndex.equals(element.Index)) != null;
        }
    };
    /**
     * Recent-list items are ModuleInfo records, but while filtering the list shows Module objects,
     * so both types are handled; any other item leaves moduleID at 0.
     */
    AdapterView.OnItemClickListener listRecent_itemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int moduleID = 0;

            Object selectedItem = parent.getItemAtPosition(position);

            if (selectedItem instanceof ModuleInfo) {
                ModuleInfo moduleInfo = (ModuleInfo) selectedItem;
                ProcessModuleInfoFromRecent(moduleInfo);
                moduleID = moduleInfo.ModuleID;
            } else if (selectedItem instanceof Module) {
                Module module = (Module) selectedItem;
                ProcessModuleInfo(module);
                moduleID = module.ModuleID;
            }

            // The dialog is closed before the default view is opened.
            _alertDialog.dismiss();

            _viewProvider.ShowDefaultView(_context, moduleID, _sessionVariables.getIsWorkingOffline());
        }
    };

    /**
     * Injection must happen before Initialize, because the tree data source attached there uses
     * the injected providers.
     */
    public ModuleListPopup(Context context) {
        _context = context;
        AndroidHelperMethods.RoboInject(context, this);
        Initialize();
    }

    private void Initialize() {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.dialog_modulelist, null);

        _filterText = (EditText) _rootLayout.findViewById(R.id.search_box);
        _modulesTreeView = (LazyTreeView) _rootLayout.findViewById(R.id.module_treeview);
        _moduleListViewRecent = (ListView) _rootLayout.findViewById(R.id.module_list_recent);

        // Set before Refresh so that the tree has a source for its root data when it refreshes.
        _modulesTreeView.setOnNeedDataSource(tree_needData);
        _modulesTreeView.Refresh();

        _moduleListViewRecent.setOnItemClickListener(listRecent_itemClicked);

        Show();
    }

    private void InitializeTextWatcher() {
        // The watcher and the adapter share this one list instance, so clearing and refilling it
        // in onTextChanged and then calling notifyDataSetChanged updates the matches on screen.
        final ArrayList<Module> filteredList = new ArrayList<>();
        _adapter = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, filteredList);
        _filterTextWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Non-empty text keeps the filter adapter that beforeTextChanged set. Clearing the
                // text restores the header and binds a fresh adapter over _moduleInfoList.
                if (s.length() > 0) {
                    TextView header = ((TextView) _rootLayout.findViewById(R.id.recent_header));
                    header.setText("Filtered Modules");
                }
                else {
                    TextView header = ((TextView) _rootLayout.findViewById(R.id.recent_header));
                    header.setText("Recent Modules");

                    ArrayAdapter<ModuleInfo> adapter = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, _moduleInfoList);
                    _moduleListViewRecent.setAdapter(adapter);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Swaps the recent list to the filter adapter before each edit, so typing always
                // shows matches.
                _moduleListViewRecent.setAdapter(_adapter);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filteredList.clear();
                // Matching is a case-insensitive substring test on Name; for example, "inv"
                // matches "Invoices". Only real modules (ModuleID above 0) that have a DataUrl are
                // listed.
                String filterString = s.toString().toUpperCase();
                for (Module module : _modulesSearchList)
                    if (module.ModuleID > 0 && module.Name.toUpperCase().contains(filterString) && module.DataUrl != null)
                        filteredList.add(module);
                _adapter.notifyDataSetChanged();
            }
        };
        _filterText.addTextChangedListener(_filterTextWatcher);
    }

    /**
     * Recursively checks whether any descendant of item in the list is a real module (ModuleID not
     * 0), walking children by ParentIndex; returns false when item has no children.
     */
    private boolean categoryHasNonCategoryChildren(Module item, ArrayList<Module> modulesTempList) {

        ArrayList<Module> children = Linq.Where(modulesTempList, module -> module.ParentIndex != null && module.ParentIndex.equals(item.Index));
        for (Module child : children) {
            if (child.ModuleID != 0)
                return true;

            if (categoryHasNonCategoryChildren(child, modulesTempList))
                return true;
        }
        return false;
    }

    /**
     * Category nodes (ModuleID 0) only expand or collapse; any other node closes the dialog,
     * records the pick and opens the module's default view.
     */
    private void ItemClick(LazyTreeViewItem item, Module module) {
        if (module.ModuleID == 0)
            item.ToggleExpand();
        else {
            _alertDialog.dismiss();
            ProcessModuleInfo(module);
            _viewProvider.ShowDefaultView(_context, module.ModuleID, _sessionVariables.getIsWorkingOffline());
        }
    }


    private void Show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setView(_rootLayout);
        _alertDialog = builder.create();
        _alertDialog.show();
    }

    /**
     * Records a module pick. An existing record matched by ModuleID and display name gets its
     * Order raised; otherwise a new record for the current client and user is added. The recent
     * list is then refreshed.
     */
    private void ProcessModuleInfo(Module module) {

        int moduleID = module.ModuleID;
        String Name = module.getUserFriendlyName();

        int newOrderNumber = 0;
        boolean foundModule = false;
        // newOrderNumber is the largest Order among the entries scanned so far. Because the list
        // is sorted by descending Order, the first entry sets it, and adding 1 places the pick at
        // the top; for example, with orders 7, 4 and 2, picking the entry with 4 gives it 8.
        for (ModuleInfo item : _moduleInfoList) {
            if (item.Order > newOrderNumber) {
                newOrderNumber = item.Order;
            }
            if (item.ModuleID == moduleID && TextUtils.equals(item.ModuleName, Name)) {
                foundModule = true;
                item.Order = newOrderNumber + 1;
                _moduleInfoSQLRepository.Update(item);
                break;
            }
        }
        if (!foundModule) {
            ModuleInfo module2 = new ModuleInfo();
            module2.ClientID = _RESTClientProvider.getCurrentRestClient().AutoNumber;
            module2.UserName = _currentUserProvider.getCurrentUser();
            module2.ModuleID = moduleID;
            module2.ModuleName = Name;
            module2.Order = newOrderNumber + 1;
            _moduleInfoSQLRepository.Add(module2);
        }
        BindDataToRecentList();
    }

    /**
     * Moves a recent record to the top by giving it one more than the first entry's Order, which
     * is the highest because the list is sorted descending; the list is non-empty whenever one of
     * its items was clicked.
     */
    private void ProcessModuleInfoFromRecent(ModuleInfo moduleInfo)
    {
        moduleInfo.Order = _moduleInfoList.get(0).Order + 1;
        _moduleInfoSQLRepository.Update(moduleInfo);

        BindDataToRecentList();
    }

    private void BindDataToRecentList() {
        // The reload runs in the background, so _moduleInfoList and the recent list change only
        // when it finishes.
        new RecentModulesTask(this, _context).executeInParallel();
    }
}
