/*
 * Runs the startup loads a logged-in session needs before the dashboard opens, and sends the user
 * back to the client picker when there is no login or a load fails. onCreate first runs any
 * pending version upgrade on a SimpleTask and then fetches the server version. Once that succeeds,
 * the optional app URL fetch runs, and ContinueLoading starts the module, menu, street, default
 * category and system setting loads in parallel. Each required load sets its own flag and calls
 * CheckForComplete, which opens DashboardActivity only when all six flags are true. The
 * clear-cache intent extra and offline mode decide whether provider caches are cleared before each
 * fetch.
 */
package com.solrerix.tablet2.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.UserSettings;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.ui.ContextTrackingActivity;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.Module;
import com.solrerix.rest.core.ModuleMenu;
import com.solrerix.rest.core.ModuleMenuProvider;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.core.SystemSettingProvider;
import com.solrerix.rest.lookups.CategoryCodedValue;
import com.solrerix.rest.lookups.CategoryCodedValueProvider;
import com.solrerix.rest.lookups.StreetName;
import com.solrerix.rest.lookups.StreetNameProvider;
import com.solrerix.rest.views.LocationTrackingViewProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.caches.BusinessObjectCache;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.services.TrackingService;
import com.solrerix.tablet2.ui.dashboard.DashboardActivity;
import com.solrerix.tablet2.ui.login2.ClientPickerActivity;

import java.util.ArrayList;

public class PreloadingActivity extends ContextTrackingActivity {
    @Inject
    UserSettingsSQLRepository _userSettingsSQLRepository;
    @Inject
    FeedbackService _feedback;
    @Inject
    ModuleProvider _moduleProvider;
    @Inject
    ModuleMenuProvider _moduleMenuProvider;
    @Inject
    StreetNameProvider _streetsProvider;
    @Inject
    CategoryCodedValueProvider _codedValueProvider;
    @Inject
    LoggingService _logging;
    @Inject
    LocationTrackingViewProvider _locationTrackingViewProvider;
    @Inject
    SessionVariablesProvider _sessionVars;
    @Inject
    RESTVersionProvider _restVersionProvider;
    @Inject
    RestClientSettingsSQLRepository _clientSettingsRepository;
    @Inject
    RESTURLProvider _restUrlProvider;
    @Inject
    BusinessObjectCache _businessObjectCache;
    @Inject
    ApplicationVersionManager _versionManager;
    @Inject
    SystemSettingProvider _systemSettingsProvider;
    /**
     * Set by OnError on its first call and never cleared.
     */
    private boolean isFinished;

    /**
     * Intent extra key. A true boolean under this key makes each fetch clear its provider's cache
     * before loading, even when working offline.
     */
    public static final String EXTRA_CLEARCACHE = "com.solrerix.PreloadingActivity.clearCache";

    /**
     * Null until first read. getShouldClearCache then fills it from the launching intent, falling
     * back to false when there are no extras or no such key, so the intent is inspected only once.
     */
    private Boolean shouldClearCache = null;
    private boolean getShouldClearCache() {
        if (shouldClearCache == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey(EXTRA_CLEARCACHE)) {
                shouldClearCache = bundle.getBoolean(EXTRA_CLEARCACHE);
            } else {
                shouldClearCache = false;
            }
        }

        return shouldClearCache;
    }

    /**
     * These three tasks are kept in fields so that onBackPressed can cancel them. The version,
     * URL, category and settings tasks are not kept, so they are not cancelled there.
     */
    private FetchTask<RESTCallResult<ArrayList<Module>>> _preloadModules;
    private FetchTask<RESTCallResult<ArrayList<ModuleMenu>>> _preloadMenus;
    private RESTTask<ArrayList<StreetName>> _preloadStreets;

    /**
     * Each flag is set once its load succeeds; CheckForComplete needs all six.
     */
    private boolean _modulesFetched;
    private boolean _menusFetched;
    private boolean _streetsFetched;
    private boolean _defaultCategoryFetched;
    /**
     * Set as soon as the version call returns without an exception, before its success is checked.
     */
    private boolean _versionFetched;
    /**
     * Set without a fetch when the version reports no app URL, and set by LoadAppURLS whatever its
     * outcome.
     */
    private boolean _appUrlLoaded;

    private TextView _loadingText;

    /**
     * Server version stored by LoadVersion. ContinueLoading reads SupportsMenu from it, and the
     * category fetch passes it to the coded value provider, so both need it set first.
     */
    private VersionInfo _loadedVersion;

    /**
     * Request code for the dashboard launch, which onActivityResult does not check.
     */
    private static int LOGGED_IN = 10;

    /**
     * Settings for the current user and client. LoadDefaultCategory fills this and updates it with
     * a default category when none is stored.
     */
    private UserSettings userSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        _loadingText = (TextView) findViewById(R.id.loadingText);

        if (!_sessionVars.IsLoggedIn()) {
            // Without a login, tracking is switched off, the client picker is opened with
            // CLEAR_TOP and nothing is loaded.
            TrackingService.DisableTracking();
            Intent i = new Intent(this, ClientPickerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            return;
        }

        // Only reached with a login, and the version check and every load start from here.
        EnsureVersionThenBeginLoad();
    }

    private void EnsureVersionThenBeginLoad() {
        // When an upgrade is pending it runs on a SimpleTask. The loads begin only after it
        // finishes without an error, and a failure logs out instead.
        if (_versionManager.needsUpgrade()) {
            _loadingText.setText("Upgrading, Please Wait...");

            new SimpleTask(PreloadingActivity.this) {
                @Override
                public void Run() throws Exception {
                    _versionManager.Upgrade();
                }

                @Override
                public void onComplete(Throwable error) {
                    _loadingText.setText("Loading...");

                    if (error != null) {
                        _feedback.InformUser("Unable to upgrade application. See log for details.");
                        _logging.Log("Loading Activity", "On Upgrade", error);
                        OnError();
                    } else {
                        BeginLoad();
                    }
                }
            }.executeInParallel();
        } else {
            BeginLoad();
        }
    }

    private void BeginLoad() {
        //The version is loaded first; the remaining loads start once it is known
        LoadVersion();
    }

    private void LoadModules() {
        _preloadModules = new FetchTask<RESTCallResult<ArrayList<Module>>>(PreloadingActivity.this) {
            @Override
            protected RESTCallResult<ArrayList<Module>> Get() throws Exception {
                // Cleared when the intent asks for it or when online, so an offline start reuses
                // the provider's cache unless the intent asks for a clear.
                if (getShouldClearCache() || !_sessionVars.getIsWorkingOffline()) {
                    _moduleProvider.ClearCache();
                }
                return _moduleProvider.GetAllModules();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<Module>>> value) {
                // Error holds an exception thrown by Get, while a returned result can still report
                // failure through isSuccess. In both cases the user is logged out.
                if (value.Error != null) {
                    _feedback.InformUser("Unable to fetch module list. See log for details.");
                    _logging.Log("Loading Activity", "Fetching Modules List", value.Error);
                    OnError();
                } else {
                    if (value.Value.isSuccess()) {
                        _modulesFetched = true;
                        CheckForComplete();
                    } else {
                        _feedback.InformUser("Unable to fetch module list. See log for details.");
                        OnError();
                    }
                }
            }
        };
        _preloadModules.executeInParallel();
    }

    private void LoadMenus() {
        _preloadMenus = new FetchTask<RESTCallResult<ArrayList<ModuleMenu>>>(PreloadingActivity.this) {
            @Override
            protected RESTCallResult<ArrayList<ModuleMenu>> Get() throws Exception {
                if (getShouldClearCache() || !_sessionVars.getIsWorkingOffline()) {
                    _moduleMenuProvider.ClearCache();
                }
                return _moduleMenuProvider.GetAllMenus(true);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<ModuleMenu>>> value) {
                if (value.Error != null) {
                    _feedback.InformUser("Unable to fetch menu list. See log for details.");
                    _logging.Log("Loading Activity", "Fetching Menu List", value.Error);
                    OnError();
                } else {
                    if (value.Value.isSuccess()) {
                        _menusFetched = true;
                        CheckForComplete();
                    } else {
                        _feedback.InformUser("Unable to fetch menu list. See log for details.");
                        OnError();
                    }
                }
            }
        };
        _preloadMenus.executeInParallel();
    }

    private void LoadStreets() {
        _preloadStreets = new RESTTask<ArrayList<StreetName>>(PreloadingActivity.this) {
            @Override
            protected RESTCallResult<ArrayList<StreetName>> Get() throws Exception {
                // Unlike the other lists, streets are cleared only when the intent asks for it,
                // not merely because the app is online.
                if (getShouldClearCache()) {
                    _streetsProvider.ClearCache();
                }
                return _streetsProvider.GetAll();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<StreetName>>> value) {
                if (value.Error != null) {
                    _feedback.InformUser("Unable to fetch street list. See log for details.");
                    _logging.Log("Loading Activity", "Fetching Street List", value.Error);
                    OnError();
                } else {
                    if (value.Value.isSuccess()) {
                        _streetsFetched = true;
                        CheckForComplete();
                    } else {
                        _feedback.InformUser("Unable to fetch Street list. See log for details.");
                        OnError();
                    }
                }
            }
        };
        _preloadStreets.executeInParallel();
    }

    private void LoadDefaultCategory() {
        //Ensure user settings
        String auth = _sessionVars.getCurrentUser();
        int clientId = _sessionVars.getCurrentClientID();

        try {
            // Creates a settings row for this user and client if there is none, then reads it
            // back.
            _userSettingsSQLRepository.EnsureUserSettingsForCurrentUser(auth, clientId);
            userSettings = _userSettingsSQLRepository.GetBy(auth, clientId);
            if(userSettings == null){
                // This throws you to error catch and will log this at the same time
                throw new NullPointerException();
            }
        } catch (Exception ex) {
            _logging.Log("Preloading", "Ensuring User Settings", ex);
            _feedback.InformUser("Unexpected Error, logging out.");
            OnError();
            return;
        }

        // The category fetch is skipped offline or when a default category is already stored.
        // userSettings cannot be null here, because a null one already returned through the catch
        // above.
        if (_sessionVars.getIsWorkingOffline() || (userSettings != null && userSettings.DefaultCategory != null)) {
            _defaultCategoryFetched = true;
            CheckForComplete();
        } else {
            // Built with the application context rather than this activity, unlike the other tasks
            // here.
            new RESTTask<ArrayList<CategoryCodedValue>>(this.getApplicationContext()) {
                @Override
                protected RESTCallResult<ArrayList<CategoryCodedValue>> Get() throws Exception {
                    return _codedValueProvider.GetAll(_loadedVersion);
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<CategoryCodedValue>>> value) {
                    if (value.Error != null) {
                        _feedback.InformUser("There was an error fetching code type values. See log for details.");
                        _logging.Log("Preloading", "Fetching Code Type", value.Error);
                        OnError();
                    } else {

                        if (value.Value.isSuccess()) {
                            // The first category returned becomes the default, e.g. a list whose
                            // first CodeValue is A stores A. An empty list is treated as an error.
                            if (value.Value.Content.size() > 0) {
                                userSettings.DefaultCategory = value.Value.Content.get(0).CodeValue;

                                // The settings update runs on a SimpleTask, and the category flag
                                // is set only after that write succeeds.
                                new SimpleTask(PreloadingActivity.this) {

                                    @Override
                                    public void Run() {
                                        _userSettingsSQLRepository.Update(userSettings);
                                    }

                                    @Override
                                    public void onComplete(Throwable error) {
                                        if (error != null) {
                                            _feedback.InformUser("There was an error storing code type values. See log for details.");
                                            _logging.Log("Preloading", "Storing Code Type", error);
                                            OnError();
                                        } else {
                                            _defaultCategoryFetched = true;
                                            CheckForComplete();
                                        }
                                    }

                                }.executeInParallel();

                            } else {
                                _feedback.InformUser("There was an error fetching code type values. No categories could be found. See log for details.");
                                OnError();
                            }
                        } else {
                            _feedback.InformUser("There was an error fetching code type values. See log for details.");
                            OnError();
                        }
                    }
                }

            }.executeInParallel();
        }
    }

    private void LoadVersion() {
        new RESTTask<VersionInfo>(this) {

            @Override
            protected RESTCallResult<VersionInfo> Get() throws Exception {
                // Same rule as the module list: the version is refetched when online or when the
                // intent asks for a clear.
                if (getShouldClearCache() || !_sessionVars.getIsWorkingOffline()) {
                    _restVersionProvider.ClearCache();
                }
                return _restVersionProvider.Get();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> value) {
                if (value.Error != null) {
                    _feedback.InformUser("Unable to fetch version. See log for details.");
                    _logging.Log("Loading Activity", "Fetching Version", value.Error);
                    OnError();
                } else {
                    _versionFetched = true;
                    if (value.Value.isSuccess()) {
                        // Must be stored before ContinueLoading runs, because ContinueLoading
                        // reads it.
                        _loadedVersion = value.Value.Content;
                        CheckForComplete();

                        // Only a version that reports an app URL needs the URL fetch. Otherwise
                        // the URL flag is set at once and the remaining loads start.
                        if (value.Value.Content.HasAppUrl()) {
                            LoadAppURLS();
                        } else {
                            _appUrlLoaded = true;
                            ContinueLoading();
                        }
                    } else {
                        _feedback.InformUser("Unable to fetch version. See log for details.");
                        OnError();
                    }
                }
            }

        }.executeInParallel();
    }

    private void LoadAppURLS() {
        new RESTTask<URLInfoResult>(this) {

            @Override
            protected RESTCallResult<URLInfoResult> Get() throws Exception {
                if (getShouldClearCache() || !_sessionVars.getIsWorkingOffline()) {
                    _restUrlProvider.ClearCache();
                }
                return _restUrlProvider.Get();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<URLInfoResult>> value) {
                // Set before the outcome is checked, so a URL failure that does not log out still
                // lets loading continue.
                _appUrlLoaded = true;
                if (value.Error != null) {
                    _feedback.InformUser("Unable to fetch App Urls. See log for details.");
                    _logging.Log("Loading Activity", "Fetching App Urls", value.Error);
                    OnError();
                    ContinueLoading();
                } else {
                    if (value.Value.isSuccess()) {
                        CheckForComplete();
                    } else {
                        // An Unauthorized reason phrase logs out and stops here. Any other failure
                        // only informs the user, and loading carries on.
                        if (TextUtils.equals(value.Value.reasonPhrase, "Unauthorized")) {
                            _feedback.InformUser("Unauthorized");
                            OnError();
                            return;
                        }
                        _feedback.InformUser("Unable to fetch App Urls. See log for details.");

                    }
                    ContinueLoading();
                }
            }
        }.executeInParallel();
    }

    /**
     * Requires _loadedVersion to be set, since the menu check reads it. Nothing starts once the
     * activity is finishing (the user went back, or a load failed and logged out).
     */
    private void ContinueLoading() {
        if (isFinishing())
            return;

        LoadTracking();

        LoadModules();

        // When the server version lacks menu support, the menu fetch is skipped and its flag is
        // set here so that CheckForComplete does not wait for it.
        if (_loadedVersion.SupportsMenu()) {
            LoadMenus();
        } else {
            _menusFetched = true;
        }

        LoadStreets();

        LoadDefaultCategory();

        // System settings set no flag, so the dashboard can open before this call returns, and a
        // failure here is only logged.
        LoadSystemSettings();

        _businessObjectCache.ResetCache(this, false);

    }

    private void LoadSystemSettings() {
        new RESTTask<String>(this) {

            @Override
            protected RESTCallResult<String> Get() throws Exception {
                return _systemSettingsProvider.GetSettingByName("WorkOrderViewToOpenPopup");
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<String>> value) {
                if (value.Error != null) {
                    _logging.Log("Going Offline", "Fetching Upload Size", value.Error);
                } else {
                    // A failed call leaves the session value as it was.
                    if (value.Value.isSuccess()) {
                        String responseVal = value.Value.Content;
                        // parseBoolean yields true only for the text true in any letter case. Any
                        // other text, or null, yields false.
                        boolean boolVal = Boolean.parseBoolean(responseVal);
                        _sessionVars.setWorkOrderViewToOpenPopup(boolVal);
                    }
                }
            }

        }.executeInParallel();

    }

    private void LoadTracking() {
        // Tracking is enabled only when working online.
        if (_sessionVars.getIsWorkingOffline())
            return;

        TrackingService.EnableTracking(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The dashboard's result code and data are passed on to whatever started this activity,
        // and this activity then finishes.
        setResult(resultCode, data);
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns at the first missing flag, so whichever required load completes last is the one that
     * opens the dashboard.
     */
    private void CheckForComplete() {
        if (!_modulesFetched)
            return;
        if (!_streetsFetched)
            return;
        if (!_defaultCategoryFetched)
            return;
        if (!_versionFetched)
            return;
        if (!_appUrlLoaded)
            return;
        if (!_menusFetched)
            return;

        finish();
        // Started for a result with the LOGGED_IN request code, and that result comes back through
        // onActivityResult.
        startActivityForResult(new Intent(this, DashboardActivity.class), LOGGED_IN);
    }

    @Override
    public void onBackPressed() {
        // Only the module, street and menu tasks are cancelled. Each field is null if its load
        // never started, e.g. when back is pressed during the version fetch.
        if (_preloadModules != null) {
            _preloadModules.cancel(true);
        }

        if (_preloadStreets != null) {
            _preloadStreets.cancel(true);
        }

        if (_preloadMenus != null) {
            _preloadMenus.cancel(true);
        }

        super.onBackPressed();
    }

    private void OnError() {
        // Several loads run at once and each can fail, so this check makes sure the logout and the
        // client picker launch happen only once.
        if (isFinished) {
            return;
        }
        isFinished = true;

        // Clears the login, so a later start of this activity goes straight to the client picker
        // from onCreate.
        _sessionVars.IsLoggedIn(false);
        finish();

        startActivity(new Intent(this, ClientPickerActivity.class));
    }
}
