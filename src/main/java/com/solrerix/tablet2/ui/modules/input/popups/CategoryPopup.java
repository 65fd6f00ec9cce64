/*
 * Shows a dialog that lists category coded values as a lazily expanding tree and reports the
 * user's choice. The values for a data path come either from the offline repositories or from a
 * REST call. The static Show factory builds the popup: the constructor injects dependencies,
 * inflates the layout and starts the background load, then the AlertDialog is created and shown.
 * When loading finishes, Bind puts the level-1 items in the tree. Expanding a node filters the
 * same cached list for its children, and picking a node or pressing clear passes the item (or
 * null) to the optional handler and dismisses the dialog.
 */
package com.solrerix.tablet2.ui.modules.input.popups;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LazyTreeView;
import com.solrerix.android.core.ui.LazyTreeViewItem;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.lookups.CategoryCodedValue;
import com.solrerix.rest.lookups.CategoryCodedValueProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.repositories.OfflineCategoryCodedValueRepository;
import com.solrerix.tablet2.repositories.OfflineDataURLRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataURL;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CategoryPopup {
    private Context _context;
    boolean _useOfflineData;
    private String _dataPath;

    private AlertDialog _alertDialog;
    private LazyTreeView _tree;

    /**
     * The full flat list from the last successful load; roots and children are all filtered from
     * it. It stays null if the load fails.
     */
    private ArrayList<CategoryCodedValue> _data;

    @Inject private CategoryCodedValueProvider _codedValueFactory;
    @Inject private FeedbackService _feedback;
    @Inject private LoggingService _logging;
    @Inject private OfflineDataURLRepository _urlRepo;
    @Inject private OfflineCategoryCodedValueRepository _categoryRepo;

    private LoadingIndicator _loading;
    Button _clearButton;
    TextView _norecords;

    private View _rootLayout;

    /**
     * Only checked for emptiness, to decide whether the clear button is offered.
     */
    private final String _originalCode;
    private CategoryCodedValue _selectedItem;
    private IPopupSelectionHandler<CategoryCodedValue> _handler;

    public void setOnSelectionHandler(IPopupSelectionHandler<CategoryCodedValue> handler){
        _handler = handler;
    }

    private CategoryPopup(Context context, String dataPath, String originalCode, boolean useOfflineData){
        _context = context;
        _dataPath = dataPath;
        _useOfflineData = useOfflineData;
        _originalCode = originalCode;

        // Injection has to come before Populate, because the load tasks and their result handlers
        // use the injected provider, repositories, feedback and logging services.
        AndroidHelperMethods.RoboInject(context, this);
        Initialize();
        // The load starts while _alertDialog is still null; the static Show creates the dialog
        // right after this constructor returns.
        Populate();
    }

    private void Initialize(){
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.dialog_category, null);

        _tree = (LazyTreeView) _rootLayout.findViewById(R.id.treeview);
        // The tree's own spinner is turned off so that only the shared _loading indicator shows
        // progress.
        _tree.setShowLoading(false);
        _clearButton = (Button) _rootLayout.findViewById(R.id.workflowlookup_clear);
        SetupClearButton();

        _loading = (LoadingIndicator) _rootLayout.findViewById(R.id.workflowlookup_loading);
        _norecords = (TextView) _rootLayout.findViewById(R.id.workflowlookup_norecords);
        _loading.setVisibility(View.VISIBLE);
    }

    private void SetupClearButton(){
        // With no original code there is nothing to clear, so the button is hidden. Otherwise a
        // click passes null to the handler to mean the selection was cleared.
        if(TextUtils.isEmpty(_originalCode)){
            _clearButton.setVisibility(View.GONE);
        }
        else{
            _clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(_handler!= null)
                        _handler.ItemSelected(null);
                    _alertDialog.dismiss();
                }
            });
        }
    }

    private void Show(){
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setView(_rootLayout);
        _alertDialog = alert.create();
        _alertDialog.show();
    }

    private void Populate(){
        _loading.setVisibility(View.VISIBLE);
        if(_useOfflineData){
            GetFromOffline();
        }
        else{
            GetFromOnline();
        }
    }

    private void GetFromOnline(){
        // The fetch runs in Get and resultReceived handles the outcome. An exception is shown to
        // the user and logged, while an unsuccessful call is only shown. In both failure cases
        // Bind is not called, so the tree stays empty and the no-records label is not shown.
        new RESTTask<ArrayList<CategoryCodedValue>>(_context) {
            @Override
            protected RESTCallResult<ArrayList<CategoryCodedValue>> Get() throws Exception {
                return _codedValueFactory.GetFor(_dataPath);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<CategoryCodedValue>>> result) {
                _loading.setVisibility(View.INVISIBLE);
                if(result.Error != null){
                    _feedback.InformUser("There was an error fetching category values. See log for details.");
                    _logging.Log("Module Form", "Fetching Categories", result.Error);
                    return;
                }
                if(!result.Value.isSuccess()){
                    _feedback.InformUser("There was an error fetching category values. See log for details.");
                    return;
                }
                _data = result.Value.Content;
                Bind();
            }
        }.executeInParallel();
    }

    private void GetFromOffline(){
        _loading.setVisibility(View.VISIBLE);
        new FetchTask<ArrayList<CategoryCodedValue>>(_context) {
            @Override
            protected ArrayList<CategoryCodedValue> Get() throws Exception {
                // Offline data is reached in two steps: find the stored URL record for the data
                // path, then load the categories by that record's ID.
                OfflineDataURL url = _urlRepo.GetFor(_dataPath);
                return new ArrayList<>(_categoryRepo.GetFor(url.ID));
            }

            @Override
            protected void resultReceived(FetchTaskResult<ArrayList<CategoryCodedValue>> result) {
                // This error branch hides the loading indicator itself; the success path leaves
                // that to Bind.
                if(result.Error != null){
                    _loading.setVisibility(View.INVISIBLE);
                    _feedback.InformUser("There was a problem fetching the offline categories. See log for details.");
                    _logging.Log("Dashboard", "Get Offline Categories", result.Error);
                    return;
                }
                _data = result.Value;
                Bind();
            }
        }.executeInParallel();
    }

    private void Bind(){
        _loading.setVisibility(View.INVISIBLE);
        // A null or empty list shows the no-records label, but the tree is still bound below with
        // an empty root list.
        if(_data == null || _data.size() == 0){
            _norecords.setVisibility(View.VISIBLE);
        }
        else{
            _norecords.setVisibility(View.GONE);
        }

        // Root nodes of the tree are the categories at branch level 1
        ArrayList<CategoryCodedValue> topItems = Linq.Where(_data, item -> item.BranchLevel == 1);
        // The same translator, click handler and data source are handed to every level, so
        // children expand and select the same way as roots.
        _tree.DataReceived(topItems, treeNode_translator, node_clicked, node_needData);
    }

    LazyTreeView.ITranslate<CategoryCodedValue> treeNode_translator = new LazyTreeView.ITranslate<CategoryCodedValue>() {
        @Override
        public String getUserFriendlyName(CategoryCodedValue x) {
            return x.TypeValue;
        }

        @Override
        public boolean getCanExpand(CategoryCodedValue x) {
            // An item can expand if any entry names it as parent. For example, AutoNumber 7 is
            // expandable when some entry has ParentLevelID 7. Each call scans all of _data.
            return Linq.FirstOrNull(_data, child -> child.ParentLevelID == x.AutoNumber) != null;
        }
    };

    LazyTreeView.ILazyTreeViewItemClickedHandler<CategoryCodedValue, Void> node_clicked = new LazyTreeView.ILazyTreeViewItemClickedHandler<CategoryCodedValue, Void>() {
        @Override
        public void itemClicked(LazyTreeViewItem<CategoryCodedValue, Void> item, CategoryCodedValue x) {
            _selectedItem = x;

            // The handler is optional, but the dialog is dismissed whether or not one is set.
            if(_handler != null)
                _handler.ItemSelected(_selectedItem);

            _alertDialog.dismiss();
        }
    };

    LazyTreeView.IChildNeedDataSource<CategoryCodedValue> node_needData = new LazyTreeView.IChildNeedDataSource<CategoryCodedValue>() {
        @Override
        public void onNeedData(LazyTreeViewItem callback, CategoryCodedValue x) {
            // Children are filtered from _data each time a node is expanded, and nothing is cached
            // here. Passing the same three callbacks lets grandchildren load in the same way.
            ArrayList<CategoryCodedValue> children = Linq.Where(_data, item -> item.ParentLevelID == x.AutoNumber);
            callback.DataReceived(children, treeNode_translator, node_clicked, node_needData);
        }
    };

    /**
     * Callers attach a selection handler to the returned instance. ItemSelected is called only if
     * a handler is set when the user clicks.
     */
    public static CategoryPopup Show(Context context, String dataPath, String originalCode, boolean useOfflineData){
        CategoryPopup c = new CategoryPopup(context, dataPath, originalCode, useOfflineData);
        c.Show();
        return c;
    }
}
