/*
 * Hosts the main dashboard screen: a list of dashboards on one side and the selected dashboard's
 * view in a holder on the other, backed by a view model that is either the online or the offline
 * variant. The session's working-offline flag picks the variant when the model is created, and
 * onCreate wires offline-only controls only for that variant. Going offline runs network and token
 * checks, then a download dialog and a cache-refresh dialog, then restarts this same activity with
 * the offline flag set. onActivityResult and onResume share a flag so that only one token check
 * runs when returning from a child activity.
 */
package com.solrerix.tablet2.ui.dashboard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.PermissionsHelper;
import com.solrerix.android.core.binding.BindableActivity;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.providers.InternetConnectivityCheckProvider;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.core.ModuleMenuProvider;
import com.solrerix.rest.dashboard.Dashboard;
import com.solrerix.rest.services.ValidationService;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.OfflineMapInfo;
import com.solrerix.tablet2.gis.repositories.OfflineMapInfoSQLRepository;
import com.solrerix.tablet2.gis.ui.MapActivity;
import com.solrerix.tablet2.gis.ui.OfflineMapActivity;
import com.solrerix.tablet2.offline.GoOffline.GoOfflineDialog;
import com.solrerix.tablet2.offline.GoOffline.RefreshOfflineCacheDialog;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.OfflineVersionInfoRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.services.TrackingService;
import com.solrerix.tablet2.ui.log.LogActivity;
import com.solrerix.tablet2.ui.login2.AboutPopup;
import com.solrerix.tablet2.ui.login2.ChangePasswordPrompt;
import com.solrerix.tablet2.ui.login2.ClientPickerActivity;
import com.solrerix.tablet2.ui.login2.LoginPrompt;
import com.solrerix.tablet2.ui.login2.RESTClientSettingsActivity;
import com.solrerix.tablet2.ui.modules.MenuListPopup;
import com.solrerix.tablet2.ui.modules.ModuleListPopup;

import java.util.ArrayList;

public class DashboardActivity extends BindableActivity<DashboardViewModel>
{
    @Inject
    ICurrentRestClientProvider _RESTClientProvider;
    @Inject
    ICurrentUserProvider _currentUserProvider;
    @Inject
    @SuppressWarnings("unused")
    private ModuleMenuProvider _menuProvider;
    @Inject
    private ValidationService _validationService;
    @Inject
    RESTVersionProvider _restVersionProvider;
    @Inject
    SessionVariablesProvider _sessionVariables;
    @Inject
    LoggingService _logging;
    @Inject
    DataLifeRepository _lifeRepo;
    @Inject
    InternetConnectivityCheckProvider _connectivityChecker;
    @Inject
    FeedbackService _feedback;
    @Inject
    OfflineVersionInfoRepository _offlineVersionInfoRepository;
    @Inject
    OfflineMapInfoSQLRepository _offlineMapInfoSQLRepository;

    /**
     * Child activities can return this result code; onActivityResult skips its token check when it
     * sees it.
     */
    public static int RETURNING_TO_DASHBOARD = 10;
    /**
     * Request code handed to the storage-permission check made while going offline.
     */
    private static final int WRITE_TO_STORAGE_GOING_OFFLINE = 8000;

    private ListView _dashList;
    private FrameLayout _dashboardHolder;
    /**
     * Cache of created dashboard views, one per distinct dashboard AutoNumber, so that switching
     * back to a dashboard reuses its view instead of building a new one.
     */
    private ArrayList<DashboardView> dashboardsCreated = new ArrayList<>();

    @Override
    protected Class<DashboardViewModel> getTypeForReflection()
    {
        return DashboardViewModel.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        _dashList = (ListView)findViewById(R.id.dashList);
        _dashList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _dashList.setItemsCanFocus(false);
        _dashList.setOnItemClickListener(onDashboardSelected);
        _dashboardHolder = (FrameLayout)findViewById(R.id.dashboard_detailViewHolder);

        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey("VM"))
            {
            }
        }

        // The offline-only controls are wired only here, because the cast below holds only when
        // getNewModel built the offline variant.
        if(ViewModel.getIsOffline())
        {
            setTitle(getTitle() + " (Offline)");
            DashboardViewModel_Offline vm = (DashboardViewModel_Offline)ViewModel;

			DashboardActivity activity = this;

            ImageView uploadButton = (ImageView)findViewById(R.id.offline_upload_button);
            // A token check with a 30 argument runs first, then the offline model uploads its
            // pending changes.
            uploadButton.setOnClickListener(view -> {
				activity.ClearTokenIfNotValidIgnoringOfflineStateFor(30);
                vm.UploadChanges(true);
            });

            ImageView issuesButton = (ImageView)findViewById(R.id.offline_issues_button);
            issuesButton.setOnClickListener(view -> vm.ResolveIssues());
            // The issues button, its label and its count all share one visibility property, so
            // they appear and disappear together.
            bindVisibility(issuesButton, DashboardViewModel_Offline.HasItemsRequiringAttentionProperty);

            View issuesLabel = findViewById(R.id.issues_label);
            bindVisibility(issuesLabel, DashboardViewModel_Offline.HasItemsRequiringAttentionProperty);

            TextView issuesCount = (TextView)findViewById(R.id.issues_count);
            bindVisibility(issuesCount, DashboardViewModel_Offline.HasItemsRequiringAttentionProperty);
            bind(issuesCount, DashboardViewModel_Offline.CountOfItemsRequiringAttentionProperty);

            TextView saveCount = (TextView)findViewById(R.id.save_count);
            bind(saveCount, DashboardViewModel_Offline.CountOfItemsReadyForSaveProperty);
        }

        RelativeLayout offlineToolbar = (RelativeLayout)findViewById(R.id.offline_toolbar);
        // Bound in both modes: the toolbar is hidden whenever the model reports it is online.
        bindVisibility(offlineToolbar, DashboardViewModel.IsOfflineProperty);

        // onDashboardsLoaded fires once the model has supplied values for its dashboards, which
        // may happen after onCreate returns.
        ViewModel.awaitValuesFor(DashboardViewModel.DashboardsProperty).Then(onDashboardsLoaded);
	}

    @Override
    public DashboardViewModel getNewModel()
    {
        // The session flag set by StartOfflineDashboard decides the variant, so the restarted
        // activity receives the offline model.
        if(_sessionVariables.getIsWorkingOffline())
        { return new DashboardViewModel_Offline(); }
        else
        { return new DashboardViewModel_Online(); }
    }

    @Override
    protected void initializeNewViewModel(DashboardViewModel vm)
    {
        // Starts the model's data load; the dashboards it produces reach the list through the
        // awaitValuesFor call in onCreate.
        ViewModel.EnsureData();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.application, menu);

		// Each menu item's visibility follows a model property, so items show or hide as those
		// properties change without rebuilding the menu.
		bindVisibility(menu, R.id.menu_map, DashboardViewModel.CanOpenMapProperty);
		bindVisibility(menu, R.id.menu_menus, DashboardViewModel.CanOpenMenuProperty);
		bindVisibility(menu, R.id.menu_modules, DashboardViewModel.CanOpenDefaultModulesProperty);

        bindVisibility(menu, R.id.GoOnline, DashboardViewModel.IsOfflineProperty);
        bindVisibility(menu, R.id.GoOffline, DashboardViewModel.CanGoOfflineProperty);
        bindVisibility(menu, R.id.menu_about, DashboardViewModel.IsLiveProperty);
        bindVisibility(menu, R.id.menu_Support, DashboardViewModel.IsLiveProperty);
        bindVisibility(menu, R.id.menu_help, DashboardViewModel.IsLiveProperty);
        bindVisibility(menu, R.id.menu_settings, DashboardViewModel.IsLiveProperty);
        bindVisibility(menu, R.id.change_password, DashboardViewModel.IsLiveProperty);
        bindVisibility(menu, R.id.menu_logout, DashboardViewModel.IsLiveProperty);

		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.menu_menus:
				new MenuListPopup(DashboardActivity.this);
				return true;
			case R.id.menu_modules:
				new ModuleListPopup(DashboardActivity.this);
				return true;
			case R.id.menu_map:
				if(ViewModel.getIsOffline())
				{
					// Looks for an offline map stored for the current REST client's AutoNumber;
					// the first match is used.
					OfflineMapInfo offlineMapInfo = _offlineMapInfoSQLRepository.GetFirstFor(p -> p.ClientID == _RESTClientProvider.getCurrentRestClient().AutoNumber);
					if(offlineMapInfo != null)
					{
						Intent intent = new Intent(DashboardActivity.this, OfflineMapActivity.class);
						intent.putExtra("IsNewMap", false);
						startActivityForResult(intent, 1000);
					}
					else
					{
						// With no offline map for this client, the user is told to take one
						// offline and the regular map screen opens instead.
						Intent intent = new Intent(this, MapActivity.class);
						_feedback.InformUser("Please take a map offline to interact with Fieldwise data.");
						startActivityForResult(intent, 0);
					}
				}
				else
				{
					Intent intent = new Intent(this, MapActivity.class);
					intent.putExtra("ShowPrompt", false);
					startActivityForResult(intent, 0);
				}
				return true;
			case R.id.menu_settings:
				Intent intent = new Intent(DashboardActivity.this, RESTClientSettingsActivity.class);
				intent.putExtra("AutoNumber", _RESTClientProvider.getCurrentRestClient().AutoNumber);
				intent.putExtra("allowEdit", false);
				intent.putExtra("fromDashboard", true);
				startActivity(intent);
				return true;
			case R.id.menu_about:
				AboutPopup aboutDialog = new AboutPopup(DashboardActivity.this);
				return true;
			case R.id.menu_log:
				Intent logIntent = new Intent(this, LogActivity.class);
				startActivityForResult(logIntent, 0);
				return true;

            case R.id.GoOnline:
				((DashboardViewModel_Offline)ViewModel).GoOnline();
                return true;
			case R.id.GoOffline:
                // Network access is needed before anything else; without it the user is told so
                // and nothing else happens.
                if(!_connectivityChecker.isNetworkingAvailable())
                {
                    _feedback.InformUser("Go offline requires network access.");
                    return true;
                }

                if(_connectivityChecker.isWifiConnected())
                {
                    CheckTokenAuthenticationThenGoOffline();
                }
                else
                {
                    // Without Wi-Fi the user must confirm before going offline; Cancel leaves
                    // everything as it was.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Wi-Fi Connection Expected");
                    builder.setMessage("There is currently no Wi-Fi connection detected.\r\n\r\nGo Offline may use a significant amount of data and Wi-Fi is recommended.");
                    builder.setPositiveButton("Continue", (dialog, id) ->
                    {
                        CheckTokenAuthenticationThenGoOffline();
                    });
                    builder.setNegativeButton("Cancel", (dialog, id) -> {});
                    builder.show();
                }
                // The dialog above shows without blocking, so this permission check runs before
                // the user answers it; the menu handler returns false only when the check fails.
                if(!PermissionsHelper.CheckWriteExternalStoragePermissions(this, WRITE_TO_STORAGE_GOING_OFFLINE, "Fieldwise Offline"))
                { return false; }
                return true;
            case R.id.menu_Support:
                Intent supportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.fieldwise.example"));
                startActivity(supportIntent);
                return true;
            case R.id.menu_help:
                Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.fieldwise.example/webhelp/mobile/android/mobile/latest/full/#27099.htm"));
                startActivity(helpIntent);
                return true;
            case R.id.change_password:
                this.ShowPasswordChange();
                return true;

			case R.id.menu_logout:
                this.LogoutUser();
				return true;
            case R.id.menu_exit:
                setResult(ClientPickerActivity.ACTIVITY_RESULT_EXIT);
                finish();
                return true;
		}
		return super.onOptionsItemSelected(item);
	}
    /**
     * Decides whether fresh credentials are needed before going offline. When the token is not
     * marked for decoding, going offline starts at once. Otherwise a token check with a 60
     * argument runs first, and if the token then has no payload a login prompt is shown whose
     * callback starts going offline.
     */
    private void CheckTokenAuthenticationThenGoOffline()
    {
        if (!_sessionVariables.getToken().DecodeToken)
        {
            this.BeginGoOffline();
            return;
        }

        this.ClearTokenIfNotValidFor(60);

        // No stored credentials or Stored credentials are bad - prompt for them again
        if (_sessionVariables.getToken().Payload == null)
        {
            DashboardActivity me = this;
            LoginPrompt.Show(this, () -> me.BeginGoOffline(), null);
        }
        else
        { this.BeginGoOffline(); }
    }

	private void ShowPasswordChange()
	{
        new ChangePasswordPrompt(this).Show();
	}
    /**
     * Logs out by invalidating the user on a background REST task. resultReceived does not look at
     * the result, so the local session is cleared even when the call fails: the logged-in flag,
     * map credentials and token are reset, and tracking is disabled with a SecurityException
     * logged rather than thrown. The client picker then opens and this activity finishes.
     */
    private void LogoutUser()
    {
        new RESTTask<Void>(this)
        {
            @Override
            protected RESTCallResult<Void> Get() throws Exception
            {
                _validationService.InvalidateUser();
                return null;
            }
            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<Void>> result)
            {
                _sessionVariables.IsLoggedIn(false);
                _sessionVariables.SetMapUserName(null);
                _sessionVariables.SetMapPassword(null);
                _sessionVariables.ClearToken();
                try
                {
                    TrackingService.DisableTracking();
                }
                catch(SecurityException ex)
                {
                    _logging.Log("Security Exception", "Location Permission", ex);
                }


                Intent intent = new Intent(DashboardActivity.this, ClientPickerActivity.class);
                startActivity(intent);
                finish();
            }
        }.executeInParallel();
    }

    private void BeginGoOffline()
    {
        if(_offlineVersionInfoRepository.GetCurrentVersion() == null)
        {
            // No offline version is stored yet, so store the current one.
            _offlineVersionInfoRepository.Add(ViewModel.getVersionInfo());
        }

        // The flow is chained through completion callbacks: the go-offline dialog dismisses
        // itself, then a cache-refresh dialog runs, and its handler decides whether to start the
        // offline dashboard.
        final GoOfflineDialog goOfflineDialog = new GoOfflineDialog(this);
        final DashboardActivity me = this;
        goOfflineDialog.setOnCompleteListener(() ->
        {
            goOfflineDialog.dismiss();
            RefreshOfflineCacheDialog refreshDialog = new RefreshOfflineCacheDialog(DashboardActivity.this);
            refreshDialog.setCompleteHandler(() ->
            {
                if(refreshDialog.failedDownloads.size() > 0)
                {
                    // Failed downloads are listed by name, so failures named A and B give the
                    // message "A, B failed to download."
                    String failures = Linq.Join(Linq.Select(refreshDialog.failedDownloads, p -> p.Name), ", ");
                    AlertDialog.Builder builder = new AlertDialog.Builder(me);
                    builder.setTitle("Incomplete Download");
                    // Not cancelable, so the user must pick Continue Anyway, which starts the
                    // offline dashboard, or Cancel, which stays on the current dashboard.
                    builder.setCancelable(false);
                    builder.setMessage(failures + " failed to download.");
                    builder.setPositiveButton("Continue Anyway", (dialog, id) -> me.StartOfflineDashboard());
                    builder.setNegativeButton("Cancel", (dialog, id) -> {});
                    builder.show();
                }
                else
                { StartOfflineDashboard(); }
            });
            refreshDialog.Show();
        });
        goOfflineDialog.Show();
    }
    /**
     * Waits on a background task until the data repository has no open transaction, showing a
     * non-cancelable progress dialog meanwhile. onComplete runs whether or not the wait threw; it
     * sets the session's working-offline flag before starting a new copy of this activity, so that
     * getNewModel in the new copy builds the offline model, and then finishes this one.
     */
    private void StartOfflineDashboard()
    {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Loading Offline Dashboard...");
        dialog.setCancelable(false);
        dialog.show();

        new SimpleTask(this)
        {
            @Override
            public void Run() throws Exception
            {
                while(_lifeRepo.hasOpenTransaction())
                {
                    // We are waiting for all of the data saving to finish.
                    // Snooze until that's finished.
                    Thread.sleep(100);
                }
            }
            @Override
            public void onComplete(Throwable ex)
            {
                dialog.dismiss();

                Intent intent = new Intent(DashboardActivity.this, DashboardActivity.class);
                _sessionVariables.setIsWorkingOffline(true);
                startActivity(intent);
                finish();
            }
        }.executeInParallel();
    }

    /**
     * Called once the model's dashboards are available; it installs a new adapter and, if the list
     * is not empty, marks and shows the first dashboard. An empty list leaves the detail holder
     * unchanged.
     */
    private IAction onDashboardsLoaded = new IAction()
    {
        @Override
        public void Do()
        {
            ArrayList<Dashboard> dashboards = ViewModel.getDashboards();
            _dashList.setAdapter(new DashboardAdapter(DashboardActivity.this, dashboards));
            if(dashboards.size() > 0)
            {
                ((DashboardAdapter)_dashList.getAdapter()).setNewSelection(0);
                Show(dashboards.get(0));
            }
        }
    };
    private AdapterView.OnItemClickListener onDashboardSelected = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            ((DashboardAdapter)_dashList.getAdapter()).setNewSelection(position);

            Dashboard dash = (Dashboard)parent.getItemAtPosition(position);
            Show(dash);
        }
    };

    /**
     * Replaces whatever dashboard view is in the holder with the view for the given dashboard and
     * fades it in over 300 ms. Any other kinds of children in the holder are kept.
     */
    public void Show(Dashboard dash)
    {
        boolean removedDashboard;
        do
        {
            removedDashboard = false;
            // Removing a child shifts the remaining indices, so the scan stops after each removal
            // and the do-while loop starts it again until a full pass removes nothing.
            for(int i=0; i<_dashboardHolder.getChildCount(); i++)
            {
                View child = _dashboardHolder.getChildAt(i);
                if(child instanceof  DashboardView)
                {
                    _dashboardHolder.removeView(child);
                    removedDashboard = true;
                    break;
                }
            }
        }
        while(removedDashboard);

        DashboardView dv = GetDashboardViewFor(dash);
        _dashboardHolder.addView(dv);

        // Alpha is set to 0 before the animation starts, so a reused cached view fades in from
        // invisible rather than from its last alpha.
        dv.setAlpha(0);
        dv.animate().setDuration(300).alpha(1);
    }
    /**
     * Returns the cached view whose dashboard has the same AutoNumber, or creates, caches and
     * returns a new one. The cache is never cleared, so it grows by one view per distinct
     * dashboard shown.
     */
    public DashboardView GetDashboardViewFor(Dashboard dash)
    {
        for(DashboardView view : dashboardsCreated)
        {
            if(view.getDashboard().AutoNumber == dash.AutoNumber)
            { return view; }
        }

        DashboardView dv = new DashboardView(this);
        dv.setDashboard(dash);
        dashboardsCreated.add(dv);
        return dv;
    }

	@Override
	public void onBackPressed()
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit");
        builder.setMessage("Are you sure you want to exit?");
        builder.setPositiveButton("Yes", (dialog, id) ->
        {
            // The base back handling runs only after the user confirms; finish is then called as
            // well.
            super.onBackPressed();
            finish();
        });
        builder.setNegativeButton("No", (dialog, id) -> dialog.dismiss());
        builder.show();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Tells onResume, which runs after this, to skip its own token check. onResume resets
        // the flag.
        _activityResultCalled = true;

        // When the offline model asked to reopen its issues popup after an external screen, that
        // screen has now returned, so the model is told here.
        if(ViewModel instanceof DashboardViewModel_Offline)
        {
            DashboardViewModel_Offline vm = (DashboardViewModel_Offline)ViewModel;

            if(vm.getReOpenIssuesPopupOnReturn())
            {
                vm.OnReturnFromExternalIssueResolution();
            }
        }

		// finish() does not return early, so the token check below can still run after an exit
		// result.
		if(resultCode == ClientPickerActivity.ACTIVITY_RESULT_EXIT)
		{
			setResult(ClientPickerActivity.ACTIVITY_RESULT_EXIT);
			finish();
		}
		// Any result other than the two listed codes triggers a token check with a 30 argument.
		if(resultCode != RETURNING_TO_DASHBOARD && resultCode != ON_BACK_PRESSED)
		{ ClearTokenIfNotValidFor(30); }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean _activityResultCalled = false;

    @Override
    protected void onResume()
    {
        // The offline model's record counts are refreshed on every resume so the toolbar counts
        // reflect changes made in other screens.
        if(_sessionVariables.getIsWorkingOffline())
        {
            ((DashboardViewModel_Offline)ViewModel).RefreshRecordCounts();
        }

        if(!_activityResultCalled)
            ClearTokenIfNotValidFor(30);
        _activityResultCalled = false;

        super.onResume();
    }
}
