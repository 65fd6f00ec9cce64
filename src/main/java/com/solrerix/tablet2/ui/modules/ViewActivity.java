/*
 * Shows one module's records as a pageable, multi-select list, and runs the actions a user can
 * take on the records they select. getNewModel picks an online or offline view model from the
 * intent. initializeNewViewModel fills that model from intent extras and starts the first load.
 * onCreate binds the list, pager, counts and toolkit panel to the model. Long-press selection
 * opens an action mode whose items dispatch to delete, work order, request, map, documents,
 * signature, report, toolkit and open-in-another-view handlers. These launch tasks or other
 * activities. Results coming back through onActivityResult refresh the list, or unwind the
 * activity stack to a clicked cookie crumb or to the dashboard.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.solrerix.android.core.OfflineObjectKey;
import com.solrerix.android.core.PermissionsHelper;
import com.solrerix.android.core.binding.BindableActivity;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.providers.ConfirmProvider;
import com.solrerix.android.core.providers.IOfflineFormProvider;
import com.solrerix.android.core.providers.ModuleBusinessObjectDeleteProvider;
import com.solrerix.android.core.ui.CookieCrumb;
import com.solrerix.android.core.ui.CookieTrail;
import com.solrerix.android.core.ui.CookieTrailView;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.android.core.ui.DataPager;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.IActionTG;
import com.solrerix.core.IFuncT;
import com.solrerix.core.binding.PropertyChangedListener;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.QueryParameterBuilder;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.Module;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.toolkits.ToolResponseActionView;
import com.solrerix.rest.toolkits.ToolkitView;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ModuleViewProvider;
import com.solrerix.rest.views.ViewOpenLink;
import com.solrerix.tablet2.FileProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.caches.BusinessObjectCache;
import com.solrerix.tablet2.caches.BusinessObjectReference;
import com.solrerix.tablet2.gis.OfflineMapInfo;
import com.solrerix.tablet2.gis.providers.ViewInMapProvider;
import com.solrerix.tablet2.gis.repositories.OfflineMapInfoSQLRepository;
import com.solrerix.tablet2.gis.services.CreateFromMapOfflineService;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.offline.OfflineObjectController;
import com.solrerix.tablet2.providers.CreateWorkOrderProvider;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.Toolkits.SelectionToolkitProviderSerializable;
import com.solrerix.tablet2.ui.Toolkits.ToolkitRunner;
import com.solrerix.tablet2.ui.Toolkits.ToolkitsFragment;
import com.solrerix.tablet2.ui.dashboard.DashboardActivity;
import com.solrerix.tablet2.ui.log.LogActivity;
import com.solrerix.tablet2.ui.modules.input.ViewSelectionPopup;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Registers itself as both the row-click listener and the multi-choice listener of the records
 * list, so row taps and selection changes both arrive here.
 */
public class ViewActivity extends BindableActivity<ViewViewModel> implements AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener
{

    @Override
    protected Class<ViewViewModel> getTypeForReflection()
    {
        return ViewViewModel.class;
    }

    /**
     * Bundle keys for the extras read in initializeNewViewModel and getNewModel. Callers must use
     * these constants, because some keys differ from the constant names; for example EXTRA_VIEWURL
     * is stored under "gridID".
     */
    public static final String
        EXTRA_TITLE         = "title", EXTRA_DATAURL = "dataUrl",
        EXTRA_COOKIETRAIL   = "cookieTrail",           //expects CookieTrail
        EXTRA_VIEWURL       = "gridID",
        EXTRA_OFFLINEPARENTID = "offlineParentID",     // Expects Integer,
        EXTRA_MODULEVIEW    = "moduleView",            //ModuleView,
        EXTRA_MODULEID      = "moduleID",              //int
        EXTRA_FORMURL       = "formUrl",               //String
        EXTRA_ITEMSURL      = "itemsUrl",
        EXTRA_COMMALISTOFIDS = "CommaListIDs", // A list of the IDs to open. (offline ONLY)
        EXTRA_REFRESHONRETURN = "refresh", //Expects boolean.
        EXTRA_COOKIECRUMB   = "cookieCrumb",
        EXTRA_SHOWMODULECOUNTINSTEADOFORIGINAL = "showModuleCountInsteadOfOriginal";

    /**
     * Read only by getNewModel. When true, the offline view model is built, and every later
     * online/offline branch follows from that choice.
     */
    public static final String
            EXTRA_USEOFFLINEDATA  = "useOfflineData";

    @Inject private DocumentsComposite _documents;
    @Inject private ICurrentRestClientProvider _RESTClientProvider;

    /**
     * The records list. Its adapter is an offline or an online adapter depending on the model, and
     * getSelectedOfflineRecords and getSelectedOnlineRecords cast it accordingly.
     */
    private ListView _recordsView;
    @Inject private SignatureComponent _signatures;
    @Inject ViewProvider _viewProvider;
    @Inject CreateWorkOrderProvider _createWorkOrderProvider;
    @Inject ModuleViewProvider _moduleViewProvider;
    @Inject LoggingService _logging;
    @Inject private BusinessObjectCache _businessObjectCache;
    @Inject private IOfflineFormProvider _offlineFormProvider;
    @Inject private Injector _injector;
    @Inject private ModuleBusinessObjectDeleteProvider _deleteProvider;
    @Inject CreateFromMapOfflineService _createFromMapOfflineService;
    @Inject FormProvider _formProvider;
    @Inject private ConfirmProvider _prompts;
    @Inject OfflineMapInfoSQLRepository _offlineMapInfoSQLRepository;
    @Inject SessionVariablesProvider _sessionVars;
    @Inject FeedbackService _feedback;
    @Inject ICurrentUserProvider _currentUserProvider;
    @Inject private ViewInMapProvider _viewInMapProvider;
    private ImageView _addButtonLarge;

    /**
     * Fed every touch on the records list by the listener set in onCreate, and turns horizontal
     * flings into page changes.
     */
    private GestureDetector _gestureDetector = new GestureDetector(new MyGestureDetector());

    /**
     * Fling limits in the units MotionEvent and GestureDetector report: pixels for distance and
     * pixels per second for velocity. The horizontal travel must exceed 120, the vertical drift
     * must stay at or below 250, and the horizontal speed must exceed 200.
     */
    private static final int SWIPE_MIN_DISTANCE = 120,
            SWIPE_MAX_OFF_PATH = 250,
            SWIPE_THRESHOLD_VELOCITY = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        bindTitle(this, ViewViewModel.TitleProperty);

        _recordsView = (ListView) findViewById(R.id.activity_view_recordList);

            // Multi-choice modal mode means a long press starts an action mode that calls back
            // into this class. Items cannot take focus, so a plain tap still reaches onItemClick.
            _recordsView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            _recordsView.setMultiChoiceModeListener(this);
            _recordsView.setItemsCanFocus(false);
            _recordsView.setOnItemClickListener(this);
            _recordsView.setOnTouchListener((v, event) ->
            {
                return _gestureDetector.onTouchEvent(event);
            });

        // The entry animation runs only on a fresh start, not when the activity is recreated from
        // saved state.
        if(savedInstanceState == null) {
            _recordsView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(this, R.anim.list_layout_controller));
        }

        ViewViewModel currentModel= this.ViewModel;

        // While loading, the list fades to 25% opacity over 700 ms, and returns to full opacity
        // over 500 ms when loading ends.
        currentModel.addPropertyChangedHandler(ViewViewModel.IsLoadingProperty, (property, isLoading) ->
        {
            if(isLoading)
                _recordsView.animate().alpha(.25f).setDuration(700);
            else
                _recordsView.animate().alpha(1f).setDuration(500);
        });

        bindVisibility((LoadingIndicator) findViewById(R.id.activity_view_loading), ViewViewModel.IsLoadingProperty);

        // The no-records panel is bound with INVISIBLE, so it keeps its layout space when hidden.
        bindVisibility((LinearLayout) findViewById(R.id.activity_view_norecords), ViewViewModel.HasNoRecordsProperty, View.INVISIBLE);

        _addButtonLarge = (ImageView) findViewById(R.id.activity_view_large_add);
        bind(_addButtonLarge, currentModel.AddCommand);

        RelativeLayout bar = (RelativeLayout) findViewById(R.id.activity_view_bottombar);
        DataPager pager = (DataPager) findViewById(R.id.activity_view_paging);
        bindVisibility(pager, ViewViewModel.EnablePagingProperty);
        // The pager reads and writes page size, page number and max pages on the model, and runs
        // RefreshCommand to load the chosen page.
        bind(pager, ViewViewModel.PageSizeProperty, ViewViewModel.PageNumberProperty, ViewViewModel.MaxPagesProperty, currentModel.RefreshCommand);

        TextView recordCount = (TextView) findViewById(R.id.activity_view_recordcount);
        bindVisibilityToHasValue(recordCount, ViewViewModel.CountTextProperty);
        bind(recordCount, ViewViewModel.CountTextProperty);

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The toolkit fragment comes from the layout and is hidden on start. It is shown only from
        // the toolkit menu items.
        ToolkitsFragment _toolkitFragment = (ToolkitsFragment) fm.findFragmentById(R.id.toolkits_fragment);
        ft.hide(_toolkitFragment); //the toolkits start out hidden
        ft.commit();

        ToolkitsFragment tkf = _toolkitFragment;
        // Toolkits receive data URLs rewritten by getConvertedURL, so they carry the list's
        // current page, filter, search, sort and parent.
        tkf.GetConvertedDataURL =  getConvertedURL;
        tkf.LoadingStarted = () ->
        {
            ViewModel.setIsLoading(true);
        };
        tkf.LoadingComplete = () ->
        {
            ViewModel.setIsLoading(false);
        };
        // Runs the chosen toolkit on the auto numbers of the selected online records. The toolkit
        // list is disabled while it runs, so a second tool cannot be started until the first
        // completes.
        tkf.OnRunTool =  (ToolkitView tv) ->
        {
            ArrayList<Integer> onlineRecords = Linq.Select(getSelectedOnlineRecords(), (ModuleBusinessObject mbo) -> {return mbo.getAutoNumber();});
            ToolkitRunner r = new ToolkitRunner(ViewActivity.this, tv,onlineRecords);
            r.GetConvertedDataURL = ViewActivity.this.getConvertedURL;
            r.OnToolkitResponseReceived = ViewActivity.this.onToolkitResponseReceived;
            r.AddLoadingStarted(()->
            {
                ViewModel.setIsLoading(true);
                tkf.getListView().setEnabled(false);
            });
            r.AddLoadingCompleted(()->
            {
                ViewModel.setIsLoading(false);
                tkf.getListView().setEnabled(true);
            });

            r.Start();
        };

        // The fragment is kept on the view model, and every later access reads it from there.
        this.ViewModel.setToolkitFragment(_toolkitFragment);

        BindListView(savedInstanceState);

        // The cookie trail view is filled and made clickable only once the model reports that it
        // has added itself to the trail.
        this.ViewModel.awaitSpecificValueThen(ViewViewModel.HasSelfInCookieTrailProperty, true, () ->
        {
            CookieTrailView ckview = (CookieTrailView)findViewById(R.id.cookieTrail);
            ckview.SupplyTrail(ViewModel.getCookieTrail());
            ckview.setOnClickListener(cookieCrumb_clicked);
        });

        // Selection-driven toolkit loading runs only for online data. The controlling view is the
        // crumb before the last one, but only when the trail has more than two crumbs; for
        // example, a trail of 3 uses crumb 1's auto number, and a trail of 2 uses null.
        if(!ViewModel.getUseOfflineData()) { //only listen to selection changes in the online world
            final int size = ViewModel.getCookieTrail().size();
            final Integer moduleIdOfControllingView =  size > 2 ? ViewModel.getCookieTrail().get(size - 2).getAutoNumber() : null;
            OnSelectionChanged.add(() -> {
                ArrayList cmos = getSelectedOnlineRecords();
                if (this.ViewModel.getHasToolkitsAvailable()) {
                    this.ViewModel.GetSelectableToolkits(moduleIdOfControllingView, cmos, (listOfToolkitsAvailableForSelection) -> {
                        this.ViewModel.getToolkitFragment().Populate(listOfToolkitsAvailableForSelection, cmos);
                    });
                }

                // Exactly one selected record loads the open-in-a-new-view link that
                // OpenInAnotherView later reads.
                if (cmos.size() == 1) {
                    ViewModel.LoadOpenInANewViewActionLink((ModuleBusinessObject)cmos.get(0));

                }
            });
    }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu inMenu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_views, inMenu);

        bind(inMenu, R.id.menu_views_add, ViewModel.AddCommand);
        bind(inMenu, R.id.menu_views_filter, ViewModel.FilterCommand);
        bind(inMenu, R.id.menu_views_sort, ViewModel.SortCommand);
        bind(inMenu, R.id.menu_views_refresh, ViewModel.RefreshCommand);
        // The toolkit menu item's visibility is bound to two properties: toolkits are available,
        // and some need no selection.
        bindVisibility(inMenu, R.id.menu_views_toolkits,
                ViewViewModel.HasToolkitsAvailableProperty, ViewViewModel.HasToolkitsThatDoNotRequireSelectionProperty);
        bindSearchView(inMenu,R.id.menu_find, ViewViewModel.SearchTextProperty, ViewModel.SearchCommand);

        return super.onCreateOptionsMenu(inMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem)
    {
        // Home sets RETURNING_TO_DASHBOARD, which each parent ViewActivity passes on in
        // onActivityResult, so the whole chain of views closes back to the dashboard.
        int id = inItem.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            setResult(DashboardActivity.RETURNING_TO_DASHBOARD);
            finish();
        }
        else if (id == R.id.menu_log)
        {
            Intent logIntent = new Intent();
            logIntent.setClass(this, LogActivity.class);
            startActivityForResult(logIntent, 0);
            return true;
        }
        else if(id == R.id.menu_views_toolkits)
        {
            ToolkitsFragment _toolkitFragment = this.ViewModel.getToolkitFragment();
            FragmentManager fm = getFragmentManager();
            if(_toolkitFragment.isVisible())
            {
                CloseToolkits();
            }
            else
            {
                FragmentTransaction ft = fm.beginTransaction();
                ft.show(_toolkitFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();

                final int size = ViewModel.getCookieTrail().size();
                Integer moduleIdOfControllingView =  size > 2 ? ViewModel.getCookieTrail().get(size - 2).getAutoNumber() : null;

                ViewModel.GetNonSelectableToolkits(moduleIdOfControllingView, populateToolkits);
            }

        }

        return super.onOptionsItemSelected(inItem);
    }

    /**
     * Builds the query string for the list's current state from the view model and appends it to a
     * URL a toolkit supplies.
     */
    IFuncT<String, String> getConvertedURL = sourceURL ->
    {
            String sortColumn = (ViewModel.getSortByColumn() != null ? ViewModel.getSortByColumn().PropertyName : null);
            RestPathBuilder builder = new RestPathBuilder(ViewModel.getDataURL());
            QueryParameterBuilder qpargDestination = new QueryParameterBuilder();
            qpargDestination.PageSize = ViewModel.getPageSize();
            qpargDestination.PageNumber = ViewModel.getPageNumber();
            qpargDestination.FilterKeyId = ViewModel.getFilterKeyID();
            qpargDestination.ViewID = ViewModel.getModuleView().AutoNumber;
            qpargDestination.SearchString = ViewModel.getSearchText();
            qpargDestination.SortDirection = ViewModel.getSortDirection();
            qpargDestination.SortPropertyName = sortColumn;
            boolean bHasSelfInCookieTrail = ViewModel.getHasSelfInCookieTrail();
            int cookieTrailSize = ViewModel.getCookieTrail().size();
            // The parent is the crumb before this view when the view is in the trail, or the last
            // crumb when it is not. For example, with 3 crumbs and self present the parent is
            // crumb 1, and with self absent it is crumb 2. A single crumb that is self gives no
            // parent.
            if (cookieTrailSize > 0)
            {
                if (bHasSelfInCookieTrail)
                {
                    if (cookieTrailSize > 1)
                    {
                        qpargDestination.ParentAutoNumber = ViewModel.getCookieTrail().get(cookieTrailSize - 2).getAutoNumber();
                    }
        }
                else
                {
                    qpargDestination.ParentAutoNumber =  ViewModel.getCookieTrail().get(cookieTrailSize - 1).getAutoNumber();
                }
            }

            builder.AddQueryParams(qpargDestination);
            RestPathBuilder builderSource = new RestPathBuilder(sourceURL);

            // A source URL without a query string gets "?" plus this view's query. A source URL
            // that already has one gets the query with every "?" turned into "&". For example,
            // "a?x=1" becomes "a?x=1&PageSize=...".
            if(builderSource.GetQueryParamaters().isEmpty())
            {
                return sourceURL + builder.GetQueryParamaters(); //if we have no querystring, just use our querystring on the end on the given URL.
            }
            else
            {
                return sourceURL + builder.GetQueryParamaters().replace('?', '&'); //if we've already got a querystring, replace the '?' of ours with an ampersand.
            }
    };


    /**
     * Copies the intent extras into a newly created model, then starts the first load with
     * Refresh. Toolkits are loaded once HasToolkitsAvailable becomes true.
     */
    @Override
    protected void initializeNewViewModel(ViewViewModel model)
    {
        Bundle args = getIntent().getExtras();
        CookieTrail cookieTrail;
        Integer cookieTrailSize = null;
        if (args != null)
        {
            if(args.containsKey(EXTRA_COOKIETRAIL)) {
                cookieTrail = (CookieTrail) args.getSerializable(EXTRA_COOKIETRAIL);
            } else {
                cookieTrail = new CookieTrail();
            }
            model.setCookieTrail(cookieTrail);

            if(args.containsKey(EXTRA_MODULEVIEW)) model.setModuleView((ModuleView)args.getSerializable(EXTRA_MODULEVIEW));
            if(args.containsKey(EXTRA_MODULEID)) model.setModuleID(args.getInt(EXTRA_MODULEID));
            if(args.containsKey(EXTRA_SHOWMODULECOUNTINSTEADOFORIGINAL)) model.setShowModuleCountInsteadOfOriginal(args.getBoolean(EXTRA_SHOWMODULECOUNTINSTEADOFORIGINAL));
            if(args.containsKey(EXTRA_DATAURL)) model.setDataURL(args.getString(EXTRA_DATAURL));
            if(args.containsKey(EXTRA_TITLE)) model.setCustomTitle(args.getString(EXTRA_TITLE));
            if(args.containsKey(EXTRA_VIEWURL)) model.setExplicitlyProvidedViewURL(args.getString(EXTRA_VIEWURL));
            // The cast needs the offline model, which getNewModel creates only when
            // EXTRA_USEOFFLINEDATA is true, so this extra must come with that flag.
            if(args.containsKey(EXTRA_OFFLINEPARENTID))
            {
                ViewViewModel_Offline vvOff = (ViewViewModel_Offline)model;
                vvOff.setParentOfflineID(args.getInt(EXTRA_OFFLINEPARENTID));
            }


            // The variable is reused to hold the auto number of the last crumb in the view model's
            // trail, or null for an empty trail. It is then captured as the controlling view for
            // LoadToolkits.
            cookieTrailSize = cookieTrail.size();
            if (cookieTrailSize >= 1)
            {
                cookieTrailSize = ViewModel.getCookieTrail().get(cookieTrailSize - 1).getAutoNumber();
            }
            else
            {
                cookieTrailSize = null;
            }
        }


        model.Refresh();
        final Integer moduleIdOfControllingView = cookieTrailSize;


        model.awaitSpecificValueThen(ViewViewModel.HasToolkitsAvailableProperty, true, () ->
        {
           model.LoadToolkits(moduleIdOfControllingView);
        });
    }



    IActionT<CookieCrumb> cookieCrumb_clicked = (CookieCrumb i) -> finishForCrumb(i);


    /**
     * Returns the clicked crumb and the refresh flag to the caller. Each parent's onActivityResult
     * finishes in turn until it reaches the activity whose current crumb matches, which unwinds
     * the stack to that view.
     */
    private void finishForCrumb(CookieCrumb i)
    {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_COOKIECRUMB, i);
        intent.putExtra(EXTRA_REFRESHONRETURN, ViewModel.getParentObjectsNeedRefresh());
        setResult(CookieTrailView.RESULT_FINISHFORCOOKIECRUMB, intent);
        finish();
    }

    /**
     * Back closes an open toolkit panel first. Only a second press leaves the activity.
     */
    @Override
    public void onBackPressed()
    {
        ToolkitsFragment _toolkitFragment = this.ViewModel.getToolkitFragment();
        if(_toolkitFragment.isVisible())
        {
            CloseToolkits();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A change reported by a form, the ON_BACK_PRESSED code, or a true refresh extra all
        // reload this list, mark the parents stale and pass RESULT_CHANGESMADE up to this
        // activity's own caller.
        if(resultCode == FormActivity.RESULT_CHANGESMADE || resultCode == ON_BACK_PRESSED || (data != null && data.hasExtra(EXTRA_REFRESHONRETURN) && data.getBooleanExtra(EXTRA_REFRESHONRETURN, false)))
        {
            ViewModel.setParentObjectsNeedRefresh(true);
            setResult(FormActivity.RESULT_CHANGESMADE);
            ViewModel.Refresh();
        }
        if(resultCode == CookieTrailView.RESULT_FINISHFORCOOKIECRUMB)
        {
            CookieCrumb cb = (CookieCrumb)data.getSerializableExtra(EXTRA_COOKIECRUMB);
            // The unwinding stops here when this activity owns the clicked crumb.
            if(!ViewModel.getCookieTrail().isCurrentCrumb(cb))
            {
                finishForCrumb(cb);
            }
        }
        else if(resultCode == DashboardActivity.RETURNING_TO_DASHBOARD)
        {
            setResult(DashboardActivity.RETURNING_TO_DASHBOARD);
            finish();
        }
        else if (_documents.WillHandleOnActivityResult(requestCode, resultCode))
        {
            Uri fileUri;
            if (requestCode == DocumentsPopup.DOCUMENT_ADDEXISTING && resultCode != RESULT_CANCELED)
            {
                // the picked file comes back in the result intent
                if (data == null)
                {
                    return;
                }
                fileUri = data.getData();
            }
            else if (resultCode != RESULT_CANCELED)
            {
                if (ViewModel.getDocumentUri() == null) return;
                // On KitKat and later, the stored path is wrapped as a FileProvider content URI,
                // and the authority string must match the provider's registered authority. Older
                // versions parse the path directly.
                if(_isKitKatOrGreater) {
                    fileUri = FileProvider.getUriForFile(this, "com.solrerix.tablet2.fileprovider", new File(ViewModel.getDocumentUri()));
                }
                else{
                    fileUri = Uri.parse(ViewModel.getDocumentUri());
                }
            }
            else
            {
                fileUri = null;
            }
            // A cancelled request with code 0 returns early, as do the null-intent and
            // missing-path cases above. These returns also skip super.onActivityResult.
            if (requestCode == 0 && resultCode == RESULT_CANCELED)
            {
                return;
            }
            _documents.HandleOnActivityResult(requestCode, resultCode, fileUri, ViewModel.getSelectedBusinessObject(), ViewModel);
        }

        super.onActivityResult(requestCode, resultCode, data);
        }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the documents popup only while one exists.
        if (_documents._documentsPopup != null)
            _documents._documentsPopup.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Receives the actions that come back from a toolkit run started in OnRunTool.
     */
    IActionT<ArrayList<ToolResponseActionView>> onToolkitResponseReceived = new ToolkitResponseHandler(this);

    /**
     * Shared by the data and columns listeners, so the list is rebuilt whenever either changes.
     */
    PropertyChangedListener dataModel_dataChanged = (property, value) ->
    {
        BindListViewToData();
    };


    /**
     * Actions run after every change to a row's checked state. onCreate adds the online toolkit
     * and open-link loader here.
     */
    ArrayList<IAction> OnSelectionChanged = new ArrayList<IAction>();

    /**
     * Offline data is bound only once both controllers and columns have values, and then again on
     * each controllers change. Online data rebinds on every data or columns change. After a
     * restore, existing data is rebound and a missing one triggers a reload.
     */
    private void BindListView(Bundle savedInstanceState)
    {
        if (ViewModel.getUseOfflineData())
        {
            ViewModel.awaitValuesFor(ViewViewModel_Offline.ControllersProperty, ViewViewModel.ColumnsProperty).Then(() ->
            {
                BindToOfflineData();
                ViewModel.addPropertyChangedHandler(ViewViewModel_Offline.ControllersProperty, (o, controllers) ->
                {
                    BindToOfflineData();
        });
        });
        }
        else
        {
            ViewViewModel_Online vvOnline = (ViewViewModel_Online) ViewModel;
            vvOnline.addPropertyChangedHandler(ViewViewModel_Online.DataProperty, dataModel_dataChanged);
            vvOnline.addPropertyChangedHandler(ViewViewModel_Online.ColumnsProperty, dataModel_dataChanged);

            if (savedInstanceState != null)
            {
                if (vvOnline.getData() != null)
                {
                    BindListViewToData();
                }
                else
                    {
                    ViewModel.Refresh();
                }
            }
            }
        }

    /**
     * Row buttons report through this handler. Only the Documents action does anything, and only
     * when the model allows attaching documents, in which case it becomes the selected object.
     */
    IActionTG<Serializable, ModuleBusinessObjectAdapter.AdapterAction> record_actionRan = new IActionTG<Serializable, ModuleBusinessObjectAdapter.AdapterAction>() {
        @Override
        public void Do(Serializable i, ModuleBusinessObjectAdapter.AdapterAction action) {
            switch (action) {
                case Documents:
                    if (ViewModel.getCanAttachDocuments())
                    {
                        ViewModel.setSelectedBusinessObject(i);
                        _documents.Show(i, ViewModel);
                    }
                    break;
            }
        }
    };

    /**
     * A null controllers list removes the adapter, which makes getSelectedOfflineRecords return an
     * empty list.
     */
    private void BindToOfflineData()
    {
        ArrayList<OfflineObjectController> controllers = ((ViewViewModel_Offline) ViewModel).getControllers();
        if (controllers == null)
        {
            _recordsView.setAdapter(null);
        }
        else
        {
            OfflineModuleBusinessObjectAdapter adapter = new OfflineModuleBusinessObjectAdapter(ViewActivity.this, controllers, ViewModel.getColumns());

            adapter.setActionHandler(record_actionRan);

            _recordsView.setAdapter(adapter);

        }
    }

    private void BindListViewToData()
        {
        ViewViewModel_Online vmOnline = (ViewViewModel_Online) ViewModel;

        // Without columns the list is left as it is, since no adapter can lay out rows.
        if (ViewModel.getColumns() == null)
            {
        }
        else
        {
            if (vmOnline.getData() == null)
            {
                //if we have no data, we don't want a list to redraw...
                _recordsView.setAdapter(null);
            }
            else
            {
                ModuleBusinessObjectAdapter adapter = new ModuleBusinessObjectAdapter(ViewActivity.this, vmOnline.getData(), ViewModel.getColumns());

                adapter.setActionHandler(record_actionRan);

                _recordsView.setAdapter(adapter);
            }
        }
    }

    /**
     * Taps are ignored while loading, and a module view with no FormUrl shows a message instead.
     * Offline rows open the offline form directly. Online rows first fetch the record's path in
     * the background, then open the form.
     */
    public void onItemClick(AdapterView<?> adapter, View v, final int position, final long id)
    {
        if (ViewModel.getIsLoading()) return;
        ModuleView mv = this.ViewModel.getModuleView();

        if(mv.FormUrl == null)
        {
            _feedback.InformUser("No further details available.");
            return;
        }

        if (ViewModel.getUseOfflineData())
        {
            // The tapped controller is read from the adapter's Objects at the tapped position, so
            // this relies on the adapter being the offline type.
            OfflineObjectController object = ((OfflineModuleBusinessObjectAdapter) adapter.getAdapter()).Objects.get(position);
                OfflineObjectKey offlineKey = object.getOfflineKey();

            // Records created offline have no business object, so they are cached in recents by
            // their offline key instead.
            if(object.getBusinessObject() != null)
                {
                StoreBusinessObjectInRecentsCache(object.getBusinessObject());
            }
            else
            {
                StoreBusinessObjectInRecentsCache(offlineKey);
            }

            _offlineFormProvider.ShowSpecificForm(this, mv, this.ViewModel.getCookieTrail(), offlineKey);
        }
        else
        {
            final ModuleBusinessObject businessObject = ((ModuleBusinessObjectAdapter) adapter.getAdapter()).Objects.get(position);

            StoreBusinessObjectInRecentsCache(businessObject);

            // Loading is set before the path fetch. resultReceived clears it before anything else,
            // on error and success alike.
            ViewModel.setIsLoading(true);
            new FetchTask<String>(this)
                {
                @Override
                protected String Get() throws Exception
                        {
                    return businessObject.GetPathToObject(_injector);
                }

                @Override
                protected void resultReceived(FetchTaskResult<String> i)
                        {
                    ViewModel.setIsLoading(false);

                    if (i.Error != null)
                        {
                        _feedback.InformUser("There was an error acquiring path to record. See log for details.");
                        _logging.Log("Module View", "View Record", i.Error);
                        return;
                    }


                    // The form gets the view's data URL with the "$new" command added.
                    RestPathBuilder path = new RestPathBuilder(ViewModel.getDataURL());
                    path.AddCommand("$new");

                    String newURL = path.getPath();

                    if (!ViewModel.getUseOfflineData())
                    {
                        Integer moduleIdOfControllingView = null;
                        int cookieTrailsize = ViewModel.getCookieTrail().size();
                        if(cookieTrailsize >= 2)
                            {
                            moduleIdOfControllingView = ViewModel.getCookieTrail().get(cookieTrailsize - 2).getAutoNumber();
                        }

                        ArrayList listOfCmos = new ArrayList<ModuleBusinessObject>();
                        listOfCmos.add(businessObject);
                        // When toolkits exist, the form also gets the selection toolkits and the
                        // URL listing tools that are conditionally unavailable, so it can offer
                        // them for the single record.
                        if(ViewModel.getHasToolkitsAvailable())
                            {
                            SelectionToolkitProviderSerializable selectionToolkitSourceProvider=new SelectionToolkitProviderSerializable();
                            //populating toolkits here for a Details view
                            selectionToolkitSourceProvider.ToolkitsThatRequireSelection=ViewModel.getToolkitsThatRequireSelection();
                            selectionToolkitSourceProvider.UrlForListOfConditionallyUnavailableTools=ViewModel.getModuleView().UrlForListOfConditionallyUnavailableTools;
                            _formProvider.ShowSpecificForm(ViewActivity.this, i.Value, mv, ViewModel.getCookieTrail(), newURL,selectionToolkitSourceProvider);
                        }
                        else
                            {
                            _formProvider.ShowSpecificForm(ViewActivity.this, i.Value, mv, ViewModel.getCookieTrail(), newURL);
                        }
                    }
                    else
                    {
                        _formProvider.ShowSpecificForm(ViewActivity.this, i.Value, mv, ViewModel.getCookieTrail(), newURL);
                    }
                }
            }.executeInParallel();
        }
    }

    /**
     * The checked state is copied into the adapter. The model's selected object is set only when
     * exactly one record is selected and is null otherwise, which is what SelectDocuments depends
     * on.
     */
    public void onItemCheckedStateChanged(ActionMode mode,int position, long id, boolean checked)
    {
        CustomListAdapter adapter = (CustomListAdapter) _recordsView.getAdapter();
        adapter.setSelection(position, checked);
        if (ViewModel.getUseOfflineData())
        {
            ArrayList<OfflineObjectController> offlineRecords = getSelectedOfflineRecords();

            if (offlineRecords.size() == 1)
            {
                ViewModel.setSelectedBusinessObject(offlineRecords.get(0));
            }
            else
            {
                ViewModel.setSelectedBusinessObject(null);
            }
        }
        else
        {
            ArrayList<ModuleBusinessObject> records = getSelectedOnlineRecords();
            if (records.size() == 1)
            {
                ViewModel.setSelectedBusinessObject(records.get(0));
            }
            else
            {
                ViewModel.setSelectedBusinessObject(null);
            }
        }
        //notify the selection listeners
        if(OnSelectionChanged!=null && !OnSelectionChanged.isEmpty()) {
            for (IAction selectionChanged : OnSelectionChanged) {
                selectionChanged.Do();
            }
        }
    }


    private boolean DeleteSelected(ActionMode mode)
    {
        // Online deletes go through the delete provider. Its first callback clears the data, ends
        // the action mode and shows loading. Its second callback clears the selection, reloads and
        // flags the parents as stale.
        if (ViewModel.getUseOnlineData())
        {
            ViewViewModel_Online vvOnline = (ViewViewModel_Online) ViewModel;
            ViewActivity vmAct = this;
            _deleteProvider.Delete(this, getSelectedOnlineRecords(), () ->
            {
                vvOnline.setData(null);
                mode.finish();
                vmAct.ViewModel.setIsLoading(true);
            }, records ->
            {
                vvOnline.setSelectedBusinessObject(null);
                vmAct.ViewModel.Refresh();
                vvOnline.setParentObjectsNeedRefresh(true);
            });
        }
        else
        {
            final ArrayList selectedRecords = getSelectedOfflineRecords();

            // Offline "delete" only discards local changes, and the confirmation text is plural
            // when more than one record is selected.
            String message = selectedRecords.size() > 1 ?
                    "Are you sure you want to delete your changes for " + "these records?" :
                    "Are you sure you want to delete your changes for " + "this record?";

            ViewActivity context = this;

            _prompts.Confirm(this, message, () ->
            {
                context.ViewModel.setIsLoading(true);

                // The action mode is finished right after confirmation. The selected list was
                // already captured before the prompt, so it is not lost.
                mode.finish();

                // One-element array passed to OfflineChangesDeleteTask. Its Run sets it, and its
                // onComplete reads it to choose the message.
                final boolean[] hadChanges =
                {
                    false
                };
                OfflineChangesDeleteTask ofd = new OfflineChangesDeleteTask(context,context,selectedRecords,hadChanges);
                ofd.executeInParallel();
            });

        }
        return true;
    }

    private boolean CreateWorkOrder()
    {
        if (ViewModel.getUseOfflineData())
        {
            CreateOfflineWorkOrder();
        }
        else
        {
            CreateOnlineWorkOrder();
        }
        return true;
    }

    /**
     * More than one record is refused with a message. Zero records does nothing and still returns
     * true. Exactly one record starts a CreateRequestTask with its auto number.
     */
    private boolean CreateRequest()
    {
        ArrayList<ModuleBusinessObject> selectedRecords = getSelectedOnlineRecords();
        if (selectedRecords.size() > 1)
        {
            _feedback.InformUser("Please select a single record to create a request.");
            return false;
        }
        else
        {
            for (ModuleBusinessObject businessRecord : selectedRecords)
            {
                int pk = businessRecord.getAutoNumber();
                CreateRequestTask t = new CreateRequestTask(this,this, pk);
                t.executeInParallel();
            }
        }
        return true;
    }

    /**
     * Toggles the toolkit panel. Opening it loads the toolkits that apply to the selected online
     * records, with the controlling view taken from the crumb before the last one when the trail
     * has more than two crumbs.
     */
    private boolean ToolkitClicked()
    {
        ToolkitsFragment _toolkitFragment =this.ViewModel.getToolkitFragment();

        FragmentManager fm = getFragmentManager();
        if(_toolkitFragment.isVisible())
        {
            CloseToolkits();
        }
        else
        {
            FragmentTransaction ft = fm.beginTransaction();
            ft.show(_toolkitFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();

            ArrayList<ModuleBusinessObject> selectedCmoBusinessObjects = getSelectedOnlineRecords();

            int cookieTrailSize = ViewModel.getCookieTrail().size();
            Integer moduleIDControllingView = cookieTrailSize > 2 ? ViewModel.getCookieTrail().get(cookieTrailSize - 2).getAutoNumber() : null;

            ViewModel.GetSelectableToolkits(moduleIDControllingView, selectedCmoBusinessObjects, populateToolkits);
        }

        return true;
    }



    /**
     * Signing needs exactly one selected record. The screen is locked to sensor landscape while
     * signing and returned to sensor orientation by the completion callback. Any other count shows
     * a message, and true is still returned.
     */
    private boolean SignatureClicked()
    {
        if (ViewModel.getUseOfflineData())
        {
            ArrayList<OfflineObjectController> selectedOfflineRecords = getSelectedOfflineRecords();

            if (selectedOfflineRecords.size() == 1)
            {
                //switch to landscape while signing.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                ViewActivity ih = this;

                _signatures.Show(this.ViewModel.getModuleView(), selectedOfflineRecords.get(0), () ->
                {   //restore the sensor orientation afterwards
                    ih.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                });

                return true;
            }
        }
        else
        {
            ArrayList<ModuleBusinessObject> selectedOnlineRecords = getSelectedOnlineRecords();
            if (selectedOnlineRecords.size() == 1)
            {
                //switch to landscape while signing.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

                ViewActivity ih = this;

                _signatures.Show(this.ViewModel.getModuleView(), selectedOnlineRecords.get(0), () ->
                {   //restore the sensor orientation afterwards
                    ih.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                });

                return true;
            }
        }
        _feedback.InformUser("Only one record can be signed at a time");
        return true;
    }

    /**
     * Offline records that have no business object, or an auto number of zero or less, are passed
     * to the reports popup by offline ID as new records. For example, two synced records and one
     * new record give two auto numbers and one new ID. Every path returns true.
     */
    private boolean ReportClicked()
    {
        if (ViewModel.getUseOfflineData())
        {
            ArrayList<OfflineObjectController> selectedOfflineRecords = getSelectedOfflineRecords();
            if (selectedOfflineRecords.size() > 0)
            {
                ArrayList<Integer> cmoAutoNumbers = new ArrayList<Integer>();
                ArrayList<Integer> newRecordIDs = new ArrayList<Integer>();
                for (OfflineObjectController controller : selectedOfflineRecords)
                {
                    ModuleBusinessObject cmo = controller.getBusinessObject();
                    if(cmo == null || cmo.getAutoNumber() <= 0)
                    {
                        newRecordIDs.add(controller.getOfflineKey().ID);
                    }
                    else
                    {
                        StoreBusinessObjectInRecentsCache(cmo);
                        cmoAutoNumbers.add(cmo.getAutoNumber());
                    }
                }

                new ReportsPopup(this, (OfflineModuleView) ViewModel.getModuleView(), cmoAutoNumbers, newRecordIDs);

                return true;
            }
        }
        else
        {
            final ArrayList<ModuleBusinessObject> selectedOnlineRecords = getSelectedOnlineRecords();
            if (selectedOnlineRecords.size() > 0)
            {

                // Each selected record is also written to the recents cache as its auto number is
                // collected.
                ArrayList<Integer> IDs = Linq.Select(selectedOnlineRecords, (mbo) ->
                {
                    StoreBusinessObjectInRecentsCache(mbo);
                    return mbo.getAutoNumber();
                });

                new ReportsPopup(this, ViewModel.getModuleView().ReportsURL, IDs);

                return true;
            }
        }
        _feedback.InformUser("At least one record must be selected");
        return true;
    }

    /**
     * Loads the child views under the current module view's ItemsUrl and opens the view whose
     * ModuleId equals FirstChildId. When none matches, it passes null, which opens the default
     * view.
     */
    private void FetchChildViews(final CommandResponse cr, final int FirstChildId)
    {
        new FetchTask<RESTCallResult<ArrayList<ModuleView>>>(this)
            {
            @Override
            protected RESTCallResult<ArrayList<ModuleView>> Get() throws Exception
            {
                return _moduleViewProvider.GetChildrenFor(ViewModel.getModuleView().ItemsUrl);
        }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleView>>> i)
            {
                if (i.Error != null)
                {
                    _feedback.InformUser("A problem occurred while fetch child views. See log for details.");
                    _logging.Log("Module View", "Child View Fetch Failure", i.Error);
                }
                else
                    {
                    if (i.Value.isSuccess() == true)
                    {
                        for (ModuleView mv : i.Value.Content)
                        {
                    if (mv.ModuleId == FirstChildId)
                    {
                                OpenNewViewForCommandResponse(cr, mv);
                        return;
                    }
                }

                        OpenNewViewForCommandResponse(cr, null);
                    }
                    else
                    {
                        if (i.Value.CustomError != null && i.Value.CustomError.Description != null && !i.Value.CustomError.Description.isEmpty())
                        {
                            _feedback.InformUser(i.Value.CustomError.Description);
                        }
                        else
                {
                            _feedback.InformUser("A problem occurred while attempting to fetch child views. See log for details.");
                }
                    }
                }
            }
        }.execute();
    }

    /**
     * Does nothing when no online record is selected. Otherwise it sends every selected auto
     * number to one CreateWorkOrderTask.
     */
    private void CreateOnlineWorkOrder()
    {
        ArrayList<ModuleBusinessObject> selectedOnlineRecords = getSelectedOnlineRecords();
        if (selectedOnlineRecords.size() > 0)
        {
            ArrayList<Integer> autoNumbers = new ArrayList<Integer>();
                for (ModuleBusinessObject selectedRecord : selectedOnlineRecords)
                {
                autoNumbers.add(selectedRecord.getAutoNumber());
                }
            CreateWorkOrderTask t = new CreateWorkOrderTask(this,this, autoNumbers);
            t.execute();

            }
        }


    /**
     * A specific child view opens only when the version supports it, mv is non-null and its root
     * child view URL is non-empty. If ShowSpecificView throws, the default view opens instead.
     */
    final void OpenNewViewForCommandResponse(final CommandResponse cr, final ModuleView mv)
    {

        if (ViewModel.getVersion().SupportsOpenInNewView() && mv != null && mv.UrlForRootChildView != null && !mv.UrlForRootChildView.equals(""))    //opening in a new view is supported by the version.
        {
            try
            {
                _viewProvider.ShowSpecificView(this, cr.DataUrl, cr.ModuleId, mv.Name, false, mv.UrlForRootChildView, false);
            }
            catch (Exception e)
            {
                _viewProvider.ShowDefaultView(this, cr.DataUrl, cr.ModuleId, false);
            }
        }
        else
        {
            //fall back to the default view.
            _viewProvider.ShowDefaultView(this, cr.DataUrl, cr.ModuleId, false);
        }
    }


    /**
     * Shows the candidate views. Choosing one opens that view for the new record's data URL and
     * module, then hides the popup.
     */
    public void CreateViewSelectionPopup(final String		    ModuleDataUrl,
                                         final Integer	    moduleID,
                                         ArrayList<ViewOpenLink>			availableViews)
    {
        ViewSelectionPopup sp = new ViewSelectionPopup(this,  availableViews);
        final ViewActivity ih = this;
        sp.SetOnViewSelected(this,(c, i) ->
        {
                ih._viewProvider.ShowSpecificView(c, ModuleDataUrl, moduleID, i.Name, false, i.ViewUrl, false);
                sp.Hide();
        });
        sp.Show();
    }


    /**
     * The offline module and the category code both come from the first selected record, while the
     * asset IDs come from all selected records. An empty category code stops the creation with a
     * message. Any exception is logged and reported.
     */
    private void CreateOfflineWorkOrder()
    {
        ArrayList<OfflineObjectController> selectedOfflineRecords = getSelectedOfflineRecords();
        if (selectedOfflineRecords.size() > 0)
        {
            final int offlineModuleID = selectedOfflineRecords.get(0).getModule().AssetInventoryId;
            final ArrayList assetIDs = Linq.Select(selectedOfflineRecords, (OfflineObjectController controller) ->
                    controller.getOfflineKey().AssetCommonId);
            try
            {
                String categoryCode = selectedOfflineRecords.get(0).getPropertyValue("DefaultWorkOrderCategoryCode");
                if (!TextUtils.isEmpty(categoryCode))
                {
                OfflineObjectKey ok = _createFromMapOfflineService.CreateWorkOrderFrom(categoryCode, offlineModuleID, (String[]) assetIDs.toArray(new String[assetIDs.size()]));
                _formProvider.ShowDefaultForm(this, ok);
                }
                else
                {
                    _feedback.InformUser("The First Item Selected needs to have a category code populated.");
                }
            }
            catch (Exception e)
            {
                _logging.Log("Module View", "Problem creating workorder",e);
                _feedback.InformUser("Unable to Create WorkOrder. See Log for details");
            }
        }

    }

    /**
     * Hides the toolkit fragment with the close transition. Called from back, the menu toggles and
     * toolkit responses.
     */
    final void CloseToolkits(){
        ToolkitsFragment _toolkitFragment=this.ViewModel.getToolkitFragment();
        FragmentTransaction ft;
        FragmentManager fm = getFragmentManager();
        ft = fm.beginTransaction();
        ft.hide(_toolkitFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.commit();
    }

    /**
     * Returns an empty list when no adapter is bound. The cast requires the offline adapter, so
     * this may only be used with the offline model.
     */
    private ArrayList<OfflineObjectController> getSelectedOfflineRecords()
    {
        if(_recordsView.getAdapter() == null) return new ArrayList<OfflineObjectController>();
        return ((OfflineModuleBusinessObjectAdapter) _recordsView.getAdapter()).getSelectedRecords();
    }

    private ArrayList<ModuleBusinessObject> getSelectedOnlineRecords()
    {
        if(_recordsView.getAdapter() == null) return new ArrayList<ModuleBusinessObject>();
        return ((ModuleBusinessObjectAdapter) _recordsView.getAdapter()).getSelectedRecords();
    }

    /**
     * Custom toolkits are filtered out before the panel is filled, and the current online
     * selection is passed along.
     */
    IActionT<ArrayList<ToolkitView>> populateToolkits = (ArrayList<ToolkitView> allAvailableToolkits) ->
    {

        ArrayList<ToolkitView> nonCustomToolKits = Linq.Where(allAvailableToolkits, tk -> !tk.IsCustom);



        this.ViewModel.getToolkitFragment().Populate(nonCustomToolKits, getSelectedOnlineRecords());
    };

    /**
     * Set while a selection action mode is open and cleared when it ends. The Refresh toolkit
     * action finishes it when it is set.
     */
    ActionMode _currentActionMode;
    /**
     * Binds each selection action's visibility to a model permission. If the toolkit panel is
     * open, it is refilled with toolkits that apply to the selected records.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        mode.getMenuInflater().inflate(R.menu.menu_views_selection, menu);

        bindVisibility(menu, R.id.menu_open_another_view,ViewViewModel.CanOpenInANewViewProperty);
        bindVisibility(menu, R.id.menu_views_select_map, ViewViewModel.CanViewInMapProperty);
        bindVisibility(menu, R.id.menu_views_select_delete, ViewViewModel.CanDeleteProperty);
        bindVisibility(menu, R.id.menu_views_select_documents, ViewViewModel.CanAttachDocumentsProperty);
        bindVisibility(menu, R.id.menu_views_selected_toolkits, ViewViewModel.HasToolkitsThatRequireSelectionProperty);
        bindVisibility(menu, R.id.menu_views_create_wo, ViewViewModel.CanCreateWorkOrderProperty);
        bindVisibility(menu, R.id.menu_views_create_request, ViewViewModel.CanCreateRequestProperty);
        bindVisibility(menu, R.id.menu_views_select_signature, ViewViewModel.CanHaveSignatureProperty);
        bindVisibility(menu, R.id.menu_views_view_reports, ViewViewModel.CanViewReportsProperty);

        if (ViewModel.getHasToolkitsAvailable())
        {
            ToolkitsFragment tkf;
            tkf = this.ViewModel.getToolkitFragment();
            if (tkf.isVisible())
            {
                final int size = ViewModel.getCookieTrail().size();
                final Integer moduleIdOfControllingView =  size > 2 ? ViewModel.getCookieTrail().get(size - 2).getAutoNumber() : null;
                ArrayList cmos = getSelectedOnlineRecords();
                ViewModel.GetSelectableToolkits(moduleIdOfControllingView, cmos, (all) -> tkf.Populate(all, cmos));
            }

        }
        _currentActionMode = mode;
        return true;
    }

    /**
     * Clears the adapter's selection. A visible toolkit panel falls back to the toolkits that need
     * no selection.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode)
        {
        _currentActionMode = null;
        CustomListAdapter adapter = (CustomListAdapter) _recordsView.getAdapter();
        if(adapter != null) adapter.clearSelection();

        //without a selection, only the toolkits that need no selection are shown
        ToolkitsFragment tkf;
        tkf = this.ViewModel.getToolkitFragment();
        if (tkf.isVisible()) {
            tkf.Populate( this.ViewModel.getToolkitsThatDoNotRequireSelection(), null);
            }
        }

    /**
     * Stores the mode so onPause and toolkit responses can finish it. Returning false tells
     * Android the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        this._mode = mode;
        return false;
    }
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_views_select_documents:
                return SelectDocuments();
            case R.id.menu_views_create_wo:
                return CreateWorkOrder();
            case R.id.menu_views_select_delete:
                return DeleteSelected(mode);
            case R.id.menu_views_select_map:
                return this.ViewImMap();
            case R.id.menu_views_selected_toolkits:
                return ToolkitClicked();
            case R.id.menu_views_create_request:
                return CreateRequest();
            case R.id.menu_open_another_view:
                return OpenInAnotherView();
            // Reports run only when the storage permission check returns true. The check uses
            // DOWNLOAD_PDF as its request code. Otherwise false is returned and nothing runs.
            case R.id.menu_views_view_reports:
            {

                        if(PermissionsHelper.CheckWriteExternalStoragePermissions(this, DOWNLOAD_PDF, "Reports"))
                        {
                            return ReportClicked();
                        }
                        return false;
            }
            case R.id.menu_views_select_signature:
                return SignatureClicked();
        }
        return false;
    }

    /**
     * Needs exactly one selected record. It uses the link that the selection listener loaded for
     * that record, and a specific view opens only when the version supports it and the root child
     * view URL is non-empty.
     */
    private boolean OpenInAnotherView()
    {
        ArrayList<ModuleBusinessObject> selected = getSelectedOnlineRecords();
        if (selected.size() != 1)
        {
            _feedback.InformUser("Please select a single record to open in a new view.");
            return false;
        }
        else
        {
                ActionLink openActionLink = ViewModel.getOpenInANewViewActionLink();
                if(ViewModel.getVersion().SupportsOpenInNewView() && ViewModel.getModuleView().UrlForRootChildView!=null && !ViewModel.getModuleView().UrlForRootChildView.equals("")) {
                    _viewProvider.ShowSpecificView(this, openActionLink.Url, openActionLink.ModuleID, openActionLink.Name, openActionLink.IsChild, ViewModel.getModuleView().UrlForRootChildView, ViewModel.getUseOfflineData());
                }
                else{
                    _viewProvider.ShowDefaultView(this,  openActionLink.Url,openActionLink.ModuleID,ViewModel.getUseOfflineData());
                }
            return true;
        }
    }

    private boolean ViewImMap()
    {
        ViewModel.setIsLoading(true);
        if (ViewModel.getUseOfflineData())
        {
            // Offline map interaction needs an offline map saved for the current REST client.
            // Without one, the user is told and sent to the map screen.
            OfflineMapInfo offlineMap = _offlineMapInfoSQLRepository.GetFirstFor((pred) ->
            {
                return pred.ClientID == _RESTClientProvider.getCurrentRestClient().AutoNumber;
            });

            if (offlineMap != null)
            {
                ArrayList<OfflineObjectController> selectedController = getSelectedOfflineRecords();
                OfflineObjectController[] data = new OfflineObjectController[selectedController.size()];
                data = selectedController.toArray(data);
                _viewInMapProvider.ViewInMapOffline(this, data);
            }
            else
            {
                Intent mapIntent = new Intent();
                mapIntent.setClass(this, MapActivity.class);
                _feedback.InformUser("Please take a map offline to interact with Solrerix data.");
                startActivityForResult(mapIntent, 0);
            }
        }
        else
        {
            ModuleView moduleView = ViewModel.getModuleView();
            _viewInMapProvider.ViewInMap(this, moduleView, ViewModel.getModuleID(),  getSelectedOnlineRecords());
        }
        return true;
    }

    /**
     * Relies on the single-selection object set in onItemCheckedStateChanged. Any other number of
     * selected records leaves it null, so the user is asked to pick one record.
     */
    private boolean SelectDocuments()
    {
        if (ViewModel.getUseOfflineData())
        {
            OfflineObjectController selectedBusinessObject = (OfflineObjectController) ViewModel.getSelectedBusinessObject();

            if (selectedBusinessObject == null)
            {
                _feedback.InformUser("Please select a single record to view or add documents.");
                return false;
            }

            _documents.Show(selectedBusinessObject, ViewModel);
        }
        else
        {
            ModuleBusinessObject selectedBusinessObject = (ModuleBusinessObject) ViewModel.getSelectedBusinessObject();

            if (selectedBusinessObject == null)
            {
                _feedback.InformUser("Please select a single record to view or add documents.");
                return false;
            }

            _documents.Show(selectedBusinessObject, ViewModel);
        }
        return true;
    }

    /**
     * Request code passed to the storage permission check before reports open.
     */
    private static final int DOWNLOAD_PDF = 10000;

    /**
     * Writes a recents entry that includes display text built from the current columns.
     */
    private void StoreBusinessObjectInRecentsCache(ModuleBusinessObject CMO)
    {
        Module module = ViewModel.getModule();

        BusinessObjectReference bor = new BusinessObjectReference(CMO, module);
        bor.PopulateDisplayInformationForRecentsList(ViewModel.getColumns(), CMO, module);
        _businessObjectCache.WriteCache(this, bor);
    }

    /**
     * Records created offline are stored in recents by their offline ID alone, with no display
     * information.
     */
    private void StoreBusinessObjectInRecentsCache(OfflineObjectKey offlineObjectKey)
    {
        Module module = ViewModel.getModule();

        BusinessObjectReference bor = new BusinessObjectReference(offlineObjectKey.ID,  module);
        _businessObjectCache.WriteCache(this, bor);
    }

    ActionMode _mode;

    /**
     * Leaving the screen clears the selection and ends any open action mode, so the list is
     * unselected on return.
     */
    @Override
    protected void onPause()
    {
        if (_recordsView != null)
        {
            CustomListAdapter adapter = (CustomListAdapter) _recordsView.getAdapter();
            if (adapter != null) adapter.clearSelection();
            _recordsView.requestLayout();
            if (_mode != null) _mode.finish();
        }
        super.onPause();
    }

    @Override
    public ViewViewModel getNewModel()
    {
        Bundle b = getIntent().getExtras();
        // The offline model is built only when the extra is present and true. It alone accepts the
        // comma-separated list of IDs to open.
        if (b != null && b.containsKey(EXTRA_USEOFFLINEDATA) && b.getBoolean(EXTRA_USEOFFLINEDATA))
        {
            ViewViewModel_Offline vmo = new ViewViewModel_Offline();

            //one more offline value...
            if (b.containsKey(EXTRA_COMMALISTOFIDS))
            {
                vmo.setCommaListOfIDs(b.getString(EXTRA_COMMALISTOFIDS));
            }
            return vmo;
        }
        else
        {
            return new ViewViewModel_Online();
        }
    }

    /**
     * Rebuilds the adapter for the current data after a configuration change, so rows are laid out
     * again for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if(ViewModel.getUseOfflineData())
            BindToOfflineData();
        else BindListViewToData();
    }

    final boolean _isKitKatOrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY)
        {
            try
            {
                // A fling whose vertical drift is more than 250 is not a page swipe. For example,
                // moving from x 400 to 250 (150 > 120) at 300 px/s with a small vertical drift
                // goes to the next page, if the current page is below the maximum.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    if(ViewModel.getPageNumber().intValue() < ViewModel.getMaxPages().intValue())
                        ViewModel.MoveNextPage();
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    // A right swipe goes back one page, but only when the current page is above 1.
                    if(ViewModel.getPageNumber().intValue() > 1)
                        ViewModel.MovePreviousPage();
                }
            }
            catch (Exception e) {}
            // Exceptions are swallowed, and false is always returned, so the fling is never
            // reported as consumed.
            return false;
        }

    }

    }
