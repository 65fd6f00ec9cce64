/*
 * Edits one stored REST client and the current user's settings for it on a preference screen, then
 * saves both through their SQL repositories. The intent extras choose what is shown. Opened from
 * the dashboard, the screen hides the connection fields and keeps the map and application options;
 * otherwise it does the reverse. The dashboard path first fetches the server version and then the
 * category codes in two chained REST tasks, and it only calls SetupScreen once the category list
 * is filled. SetupScreen then loads the client and user settings into the widgets, and
 * onPreferenceChange checks each edit and refreshes its summary. The save, delete and e-mail
 * actions from the options menu read the widgets back out.
 */
package com.solrerix.tablet2.ui.login2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.UserSettings;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.lookups.CategoryCodedValue;
import com.solrerix.rest.lookups.CategoryCodedValueProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.services.TrackingService;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboPreferenceActivity;

/**
 * Registered as the change listener for every preference wired in SetupScreen, so each edit passes
 * through onPreferenceChange before it is stored.
 */
public class RESTClientSettingsActivity extends RoboPreferenceActivity implements Preference.OnPreferenceChangeListener {

    @Inject
    RestClientSettingsSQLRepository _clientSettingsRepository;
    @Inject
    SessionVariablesProvider _sessionVariables;
    @Inject
    UserSettingsSQLRepository _userSettingsSQLRepository;
    @Inject
    FeedbackService _feedback;
    @Inject
    CategoryCodedValueProvider _codedValueProvider;
    @Inject
    protected transient RESTVersionProvider _versionProvider;
    @Inject
    Injector _injector;
    @Inject
    LoggingService _logging;

    private EditTextPreference _prefName, _prefHost, _prefPageSize, _prefRestApplicationPath,
            _prefScheme, _deviceIdentifier ;

    /**
     * Client being edited: either the stored one whose AutoNumber came in the intent, or a new
     * instance from the injector. SaveSettings writes it back.
     */
    private RestClientSettings _client = null;
    /**
     * Per-user settings for _client, looked up by current user and client AutoNumber; a fresh
     * UserSettings is used when none is stored.
     */
    private UserSettings _userSettings = null;
    /**
     * The location-tracking checkbox starts detached from the screen and is added back in
     * SetupScreen only when the client allows it.
     */
    private CheckBoxPreference _prefEnableFullLoggingMainScreen, _prefEnableFullLoggingSettingsScreen,_prefEnableLocationTracking;
    /**
     * Only created on the dashboard path, where it covers the two REST fetches.
     */
    private ProgressDialog _progressDialog;
    private ListPreference _prefNavigatorType, _prefPlottedColor, _prefSelectionColor, _prefCompletionColor, _prefCategory, _prefShowInMapPriority;
    /**
     * Stays null for a new client, which SaveSettings uses to tell a new client from a rename.
     */
    private String _originalName = null;

    /**
     * True when the intent extra fromDashboard is set; decides which logging checkbox is saved and
     * which preferences are wired up.
     */
    private boolean _fromDashboard = false;
    /**
     * Read from the allowDelete extra; makes the delete menu item visible.
     */
    private boolean _showDelete = false;
    /**
     * Set on every preference change, even one that is later rejected, and checked by
     * onBackPressed.
     */
    private boolean _hasChanges = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setTitle(R.string.titleClientSettings);
        // The XML must be inflated before findPreference can return the widgets fetched below.
        addPreferencesFromResource(R.xml.client_settings);
        setContentView(R.layout.activity_restsettings);

        PreferenceScreen preferenceScreen =  this.getPreferenceScreen();
        _prefName = (EditTextPreference)preferenceScreen.findPreference("clientName");
        _prefHost = (EditTextPreference)preferenceScreen.findPreference("clientHost");
        _prefPageSize = (EditTextPreference)preferenceScreen.findPreference("clientPageSize");
        _prefScheme = (EditTextPreference)preferenceScreen.findPreference("clientScheme");
        _prefRestApplicationPath = (EditTextPreference)preferenceScreen.findPreference("clientRestApplicationPath");
        _prefEnableFullLoggingMainScreen = (CheckBoxPreference)preferenceScreen.findPreference("enableFullLogging_mainscreen");
        _prefEnableFullLoggingSettingsScreen = (CheckBoxPreference)preferenceScreen.findPreference("enableFullLogging_settingsscreen");
        _prefEnableLocationTracking = (CheckBoxPreference)preferenceScreen.findPreference("enableLocationTracking");
        _deviceIdentifier =  (EditTextPreference)preferenceScreen.findPreference("deviceIdentifier");

        PreferenceCategory applicationCategory = (PreferenceCategory)preferenceScreen.findPreference("applicationCategory");
        // Removed here so it never shows unless SetupScreen finds that the client both enables and
        // permits editing of tracking.
        applicationCategory.removePreference(_prefEnableLocationTracking);

        final PreferenceCategory connectionCategory = (PreferenceCategory)preferenceScreen.findPreference("connectionCategory");
        _prefShowInMapPriority = (ListPreference)preferenceScreen.findPreference("clientShowInMapPriority");
        _prefCategory = (ListPreference)preferenceScreen.findPreference("clientCategory");
        _prefNavigatorType = (ListPreference)preferenceScreen.findPreference("navigatorType");
        _prefPlottedColor = (ListPreference)preferenceScreen.findPreference("plottedColor");
        _prefSelectionColor = (ListPreference)preferenceScreen.findPreference("selectionColor");
        _prefCompletionColor = (ListPreference)preferenceScreen.findPreference("completionColor");

        // Intent extras pick the layout. fromDashboard drops the connection fields. Any other
        // launch, with or without extras, drops the map and application categories after taking
        // their dashboard-only children out.
        if (getIntent().getExtras() != null) {
            _showDelete = getIntent().getExtras().getBoolean("allowDelete");
            if (getIntent().getExtras().getBoolean("fromDashboard")) {
                // A dashboard launch edits user-level options only, so host, scheme and path are
                // hidden.
                getPreferenceScreen().removePreference(connectionCategory);
                _fromDashboard = true;
            } else {
                PreferenceCategory mapCategory = (PreferenceCategory)preferenceScreen.findPreference("mapCategory");
                PreferenceCategory applicationCategory2 = (PreferenceCategory)preferenceScreen.findPreference("applicationCategory");
                // Children are removed before their categories, so these preferences are detached
                // even though the categories themselves are removed next.
                mapCategory.removePreference(_prefShowInMapPriority);
                applicationCategory2.removePreference(_prefEnableFullLoggingSettingsScreen);
                applicationCategory2.removePreference(_prefPageSize);
                getPreferenceScreen().removePreference(mapCategory);
                getPreferenceScreen().removePreference(applicationCategory2);
            }
        } else {
            PreferenceCategory mapCategory = (PreferenceCategory)preferenceScreen.findPreference("mapCategory");
            PreferenceCategory applicationCategory2 = (PreferenceCategory)preferenceScreen.findPreference("applicationCategory");
            mapCategory.removePreference(_prefShowInMapPriority);
            applicationCategory2.removePreference(_prefEnableFullLoggingSettingsScreen);
            applicationCategory2.removePreference(_prefPageSize);
            getPreferenceScreen().removePreference(mapCategory);
            getPreferenceScreen().removePreference(applicationCategory2);
        }

        // On the dashboard path, setup waits for the category list from the server; otherwise the
        // screen is set up at once.
        if (_fromDashboard) {
            _progressDialog = new ProgressDialog(this);
            _progressDialog.setTitle("Loading data...");
            _progressDialog.setMessage("Please wait.");
            _progressDialog.setCancelable(true);
            _progressDialog.setIndeterminate(true);
            // Cancelling the spinner abandons the fetch and closes the screen, because the
            // category list it needs would be missing.
            _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    RESTClientSettingsActivity.this.finish();
                }
            });
            _progressDialog.show();

            final Context applicationContext = getApplicationContext();
            RESTTask<VersionInfo> versionTask = new RESTTask<VersionInfo>(applicationContext) {
                @Override
                protected RESTCallResult<VersionInfo> Get() throws Exception {
                    // First request: the server version. Its content is passed to the category
                    // request below.
                    return _versionProvider.Get();
                }

                @Override
                protected void resultReceived(final FetchTaskResult<RESTCallResult<com.solrerix.rest.communication.VersionInfo>> versionInformation) {
                    // Second request, only started after the version result arrives, because
                    // GetAll takes versionInformation.Value.Content as its argument.
                    RESTTask<ArrayList<CategoryCodedValue>> getCategories = new RESTTask<ArrayList<CategoryCodedValue>>(applicationContext) {
                        @Override
                        protected RESTCallResult<ArrayList<CategoryCodedValue>> Get() throws Exception {
                            return _codedValueProvider.GetAll(versionInformation.Value.Content);
                        }

                        @Override
                        protected void resultReceived(final FetchTaskResult<RESTCallResult<ArrayList<CategoryCodedValue>>> result) {
                            // The dialog is dismissed before any branch, so an error, a failed
                            // call or success all clear the spinner.
                            _progressDialog.dismiss();

                            // A thrown error is logged and reported; an unsuccessful REST result
                            // is only reported. Both close the screen, since the category list
                            // cannot be filled.
                            if (result.Error != null) {
                                _feedback.InformUser("There was an error fetching code type values. See log for details.");
                                _logging.Log("Module Form", "Fetching Code Type", result.Error);
                                RESTClientSettingsActivity.this.finish();
                            } else if (!result.Value.isSuccess()) {
                                _feedback.InformUser("There was an error fetching code type values. See log for details.");
                                RESTClientSettingsActivity.this.finish();
                            } else {
                                ArrayList<CategoryCodedValue> list = result.Value.Content;
                                // Sorted by display text, so the entries and codes built next stay
                                // at matching indexes. For example, a category at position 2 shows
                                // its toString label and stores its CodeValue.
                                Linq.Sort(list, c -> c.toString());
                                List<String> values = Linq.Select(list, value -> value.toString());
                                List<String> categories = Linq.Select(list, value -> value.CodeValue);

                                _prefCategory.setEntries(values.toArray(new CharSequence[0]));
                                _prefCategory.setEntryValues(categories.toArray(new CharSequence[0]));

                                // Runs after the entries are set, so loadPreferences can select
                                // the user's DefaultCategory by code.
                                SetupScreen(preferenceScreen, savedInstanceState, connectionCategory);
                            }
                        }
                    };

                    getCategories.execute();
                }
            };

            versionTask.execute();
        } else {
            SetupScreen(preferenceScreen, savedInstanceState, connectionCategory);
        }
    }

    /**
     * Wires listeners, loads the client and user settings when there is no saved state, and builds
     * every summary. The onCreate callers guarantee that the category list is already filled on
     * the dashboard path.
     */
    private void SetupScreen(PreferenceScreen preferenceScreen, Bundle savedInstanceState, PreferenceCategory connectionCategory) {
        _prefName.setOnPreferenceChangeListener(this);
        _prefHost.setOnPreferenceChangeListener(this);
        _prefScheme.setOnPreferenceChangeListener(this);
        _prefRestApplicationPath.setOnPreferenceChangeListener(this);

        PopulateGraphicColors();
        _prefPlottedColor.setOnPreferenceChangeListener(this);
        _prefNavigatorType.setOnPreferenceChangeListener(this);
        _prefSelectionColor.setOnPreferenceChangeListener(this);
        _prefCompletionColor.setOnPreferenceChangeListener(this);
        _prefEnableFullLoggingMainScreen.setOnPreferenceChangeListener(this);

        // These preferences stay on screen only for dashboard launches, so listeners are attached
        // only then.
        if (_fromDashboard) {
            _prefPageSize.setOnPreferenceChangeListener(this);
            _prefShowInMapPriority.setOnPreferenceChangeListener(this);
            _prefEnableFullLoggingSettingsScreen.setOnPreferenceChangeListener(this);
            _prefCategory.setOnPreferenceChangeListener(this);
            _prefEnableLocationTracking.setOnPreferenceChangeListener(this);
            _deviceIdentifier.setOnPreferenceChangeListener(this);
        }

        boolean enableNav = true;
        // An AutoNumber extra means an existing client is edited; allowEdit then controls whether
        // the connection fields stay visible.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("AutoNumber")) {
            int id = getIntent().getExtras().getInt("AutoNumber");
            enableNav = getIntent().getExtras().getBoolean("allowEdit");

            // Linear scan of all stored clients; if several share the id, the last match wins.
            for (RestClientSettings currentClient : _clientSettingsRepository.GetAll()) {
                if (currentClient.AutoNumber == id) {
                    _client = currentClient;
                }
            }

            _originalName = _client.Name;

            // With saved state, the widget values come back through onRestoreInstanceState
            // instead, so loading from storage would overwrite the user's unsaved edits.
            if (savedInstanceState == null) {
                loadPreferences(_client);
            }

        } else {
            // A new client gets a fresh instance from the injector and is added, not updated, on
            // save.
            _client = _injector.getInstance(RestClientSettings.class);

            if (savedInstanceState == null) {
                loadPreferences(_client);
            }
        }

        // loadPreferences already fills this when there is no saved state; this covers a recreated
        // activity, where loadPreferences is skipped.
        if (_userSettings == null) {
            _userSettings = _userSettingsSQLRepository.GetBy(_sessionVariables.getCurrentUser(), _client.AutoNumber);
            if (_userSettings == null)
                _userSettings = new UserSettings();
        }

        // Both flags on the client must be true before the user can toggle tracking; the null
        // check covers layouts where the application category was removed.
        if(_client.LocationTrackingEnabled && _client.CanEditLocationTracking) {
            PreferenceCategory applicationCategory = (PreferenceCategory) preferenceScreen.findPreference("applicationCategory");
            if (applicationCategory != null) {
                applicationCategory.addPreference(_prefEnableLocationTracking);
            }
        }

        //Set the summary text for all preferences
        setSettingsSummary();

        // For a dashboard launch this category was already removed in onCreate.
        if (!enableNav) {
            preferenceScreen.removePreference(connectionCategory);
        }
    }

    /**
     * The three colour lists share one label/value table. Values are Color constants as decimal
     * strings, which loadPreferences writes with Integer.toString and SaveSettings reads with
     * Integer.parseInt.
     */
    private void PopulateGraphicColors() {
        CharSequence[] labels = {"Red", "Yellow", "Green", "Blue", "Magenta"};
        CharSequence[] values = { Integer.toString(Color.RED),
                Integer.toString(Color.YELLOW),
                Integer.toString(Color.GREEN),
                Integer.toString(Color.BLUE),
                Integer.toString(Color.MAGENTA)};

        _prefPlottedColor.setEntries(labels);
        _prefPlottedColor.setEntryValues(values);

        _prefSelectionColor.setEntries(labels);
        _prefSelectionColor.setEntryValues(values);

        _prefCompletionColor.setEntries(labels);
        _prefCompletionColor.setEntryValues(values);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_restclientsettings, menu);

        // The delete item is hidden by default and shown only when the launcher passed
        // allowDelete.
        if (_showDelete) {
            MenuItem deleteItem = menu.findItem(R.id.menu_restclientsettings_delete);
            deleteItem.setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled; unknown ids fall through to false.
        switch (item.getItemId()){
            case R.id.menu_restclientsettings_help:
                ShowHelp();
                return true;
            case R.id.menu_restclientsettings_save:
                SaveSettings();
                return true;
            case R.id.menu_restclientsettings_email:
                EmailSettings();
                return true;
            case R.id.menu_restclientsettings_delete:
                DeleteClient();
                return true;
            default:
                return false;
        }
    }

    /**
     * Refuses to delete when exactly one client is stored, so at least one client always remains
     * after a delete through this screen.
     */
    private void DeleteClient() {
        if (_clientSettingsRepository.GetCount() == 1) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Cannot delete");
            builder.setMessage("You cannot delete the last client");
            builder.setPositiveButton("Okay", null);
            builder.create().show();
        }else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Are you sure?");
            builder.setMessage("Are you sure you wish to delete this client?");
            builder.setPositiveButton("Yes", (dialog, which) -> {
                // Deletes only if a stored client has this AutoNumber; an unsaved new client
                // leaves the repository untouched.
                ArrayList<RestClientSettings> clients = Linq.Where(_clientSettingsRepository.GetAll(), r -> r.AutoNumber == _client.AutoNumber);

                if (clients.size() > 0) {
                    _clientSettingsRepository.Delete(_client);
                }
                // If the deleted client was the session's current client, the session moves to the
                // first remaining client, which exists because the count was above one.
                if (_sessionVariables.getCurrentRestClient() != null && _client.AutoNumber == _sessionVariables.getCurrentRestClient().AutoNumber) {
                    _sessionVariables.setCurrentRestClient((_clientSettingsRepository.GetAll()).get(0));
                }
                setResult(Activity.RESULT_OK);
                finish();
            });
            builder.setNegativeButton("No", null);
            // Not cancelable, so only Yes or No closes the confirmation.
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    /**
     * Copies stored values into the widgets. Connection fields and the main-screen logging flag
     * come from the client; page size, map priority, category, tracking, navigator and colours
     * come from the user settings. It also replaces _userSettings with a fresh lookup.
     */
    private void loadPreferences(RestClientSettings client) {
        _userSettings = _userSettingsSQLRepository.GetBy(_sessionVariables.getCurrentUser(), client.AutoNumber);
        if (_userSettings == null)
            _userSettings = new UserSettings();

        _prefName.setText(client.Name);
        _prefHost.setText(client.Host);
        // Concatenation turns Scheme into a string for the text field.
        _prefScheme.setText(client.Scheme + "");
        _prefRestApplicationPath.setText(client.ApplicationPath);
        _prefPageSize.setText(_userSettings.DefaultPageSize + "");

        // ShowInMapSearchPriority is stored as an index into the list, not as an entry value.
        _prefShowInMapPriority.setValueIndex((_userSettings.ShowInMapSearchPriority));
        _prefEnableFullLoggingMainScreen.setChecked(client.EnableFullLogging);
        _prefEnableFullLoggingSettingsScreen.setChecked(_userSettings.EnableFullLogging);
        _prefEnableLocationTracking.setChecked(_userSettings.TrackLocation);
        _deviceIdentifier.setText(client.DeviceIdentifier);

        // Without a stored default category, the first entry of the sorted category list is
        // selected.
        if (_userSettings.DefaultCategory != null) {
            _prefCategory.setValue(_userSettings.DefaultCategory);
        }else {
            _prefCategory.setValueIndex(0);
        }
        // Navigator type and colours are ints in storage and strings in the list, so each is
        // converted with Integer.toString to match an entry value.
        _prefNavigatorType.setValue(Integer.toString(_userSettings.NavigatorType));
        _prefPlottedColor.setValue(Integer.toString(_userSettings.PlottedColor));
        _prefSelectionColor.setValue(Integer.toString(_userSettings.SelectionColor));
        _prefCompletionColor.setValue(Integer.toString(_userSettings.CompletionColor));

        // Only dashboard launches get a title naming the user and client.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("fromDashboard")) {
            setTitle(_userSettings.UserName + " Settings for " + client.Name);
        }
    }

    /**
     * Returns true and shows "<fieldName> required" when the text is null or empty;
     * whitespace-only text passes this check.
     */
    private boolean FieldMissingValue(EditTextPreference field, String fieldName) {
        if (field.getText() == null || field.getText().isEmpty())
        {
            _feedback.InformUser(fieldName + " required");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates, checks that the name is unique, applies tracking changes, copies the widgets into
     * _client and _userSettings, persists both, syncs the session, and closes.
     */
    private void SaveSettings() {
        _clientSettingsRepository.RemoveEvalClient();
        // The non-short-circuit | runs all four checks, so a user who left both Name and Host
        // empty sees both messages before the save stops.
        if (FieldMissingValue(_prefName, "Name") | FieldMissingValue(_prefHost, "Host") | FieldMissingValue(_prefPageSize, "Page Size") | FieldMissingValue(_prefScheme, "Scheme")) return;
        final String name = _prefName.getText().trim();

        // The client's own AutoNumber is excluded, so saving without a rename, or keeping the same
        // name, is never seen as a duplicate.
        ArrayList<RestClientSettings> dups = _clientSettingsRepository.GetAllFor(r -> r != null && r.Name != null && !r.Name.isEmpty() && r.Name.equals(name) && r.AutoNumber != _client.AutoNumber);
        if (dups != null && dups.size() > 0) {
            _feedback.InformUser("A client with the name '" + name + "' already exists.");
            return;
        }

        // Must run before TrackLocation is overwritten below, because it compares the stored value
        // with the checkbox to decide whether tracking changes.
        HandleTrackingChanges();

        _client.Name = _prefName.getText().trim();
        _client.Host = _prefHost.getText().trim();
        _client.Scheme = _prefScheme.getText().trim();
        // ApplicationPath is stored untrimmed, unlike the other connection fields.
        _client.ApplicationPath = _prefRestApplicationPath.getText();
        String deviceIdentifierText = _deviceIdentifier.getText();
        if (deviceIdentifierText != null) {
            deviceIdentifierText = deviceIdentifierText.trim();
        }
        _client.DeviceIdentifier = deviceIdentifierText;

        // onPreferenceChange has already rejected non-numeric page sizes, and FieldMissingValue
        // has rejected empty ones.
        _userSettings.DefaultPageSize = Integer.parseInt(_prefPageSize.getText().trim());
        // Only the logging checkbox shown on this screen is saved: the per-user one on dashboard
        // launches, the per-client one otherwise.
        if (_fromDashboard) {
            _userSettings.EnableFullLogging = _prefEnableFullLoggingSettingsScreen.isChecked();
        }else {
            _client.EnableFullLogging = _prefEnableFullLoggingMainScreen.isChecked();
        }
        _userSettings.TrackLocation = _prefEnableLocationTracking.isChecked();
        // Stored as the selected entry's index, matching setValueIndex in loadPreferences.
        _userSettings.ShowInMapSearchPriority = _prefShowInMapPriority.findIndexOfValue((_prefShowInMapPriority.getValue()));
        _userSettings.DefaultCategory = _prefCategory.getValue();
        _userSettings.NavigatorType = Integer.parseInt(_prefNavigatorType.getValue());
        _userSettings.PlottedColor = Integer.parseInt(_prefPlottedColor.getValue());
        _userSettings.SelectionColor = Integer.parseInt(_prefSelectionColor.getValue());
        _userSettings.CompletionColor = Integer.parseInt(_prefCompletionColor.getValue());

        // Update or add is chosen by whether a stored client has this AutoNumber, so a client
        // created from the injector is added.
        ArrayList<RestClientSettings> clients = Linq.Where(_clientSettingsRepository.GetAll(), client -> client.AutoNumber == _client.AutoNumber);

        if (clients.size() > 0) {
            _clientSettingsRepository.Update(_client);
        }else {
            _clientSettingsRepository.Add(_client);
        }

        // Only user settings that already carry a stored AutoNumber above zero are updated; no new
        // user-settings row is added here.
        if (_userSettings != null && _userSettings.AutoNumber > 0) {
            _userSettingsSQLRepository.Update(_userSettings);
        }

        // Keeps the session's current client in step with the saved copy when the two match by
        // AutoNumber.
        if (_sessionVariables.getCurrentRestClient() != null && _client.AutoNumber == _sessionVariables.getCurrentRestClient().AutoNumber) {
            _sessionVariables.setCurrentRestClient(_client);
        }

        // RESULT_OK is set for a rename or for a new client (no original name); an unchanged name
        // sets no result here.
        if (_originalName != null && !_originalName.equals(name)) { //Name has changed so return to refresh
            setResult(Activity.RESULT_OK);
        }else if (_originalName == null) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Starts or stops the tracking service only when the checkbox differs from the stored
     * TrackLocation flag, so saving without toggling has no effect on tracking.
     */
    private void HandleTrackingChanges() {
        boolean enabled = _userSettings.TrackLocation;
        boolean selected = _prefEnableLocationTracking.isChecked();
        if (enabled == selected) return;
        if (selected) {
            TrackingService.EnableTracking(this);
        }else {
            TrackingService.DisableTracking();
        }
    }

    /**
     * Opens the help page in whatever app handles ACTION_VIEW for the URI.
     */
    private void ShowHelp() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.vendor.example/webhelp/mobile/android/mobile/latest/full/#27099.htm"));
        startActivity(browserIntent);
    }

    /**
     * Asks for first name, last name and agency in three nested prompts. Each prompt opens only
     * after the previous one got a non-empty answer, and a cancel or empty answer at any step ends
     * the chain with a message.
     */
    private void EmailSettings() {
        AndroidHelperMethods.PromptForText(this, "Send Current Settings", "To send current settings to support, please enter your first name. (Required)", (canceled1, firstName) -> {
            if (canceled1 || firstName.equals("")){
                _feedback.InformUser("First Name is required to send current settings.");
            }else {
                AndroidHelperMethods.PromptForText(this, "Last Name", "Please enter your last name. (Required)", (canceled2, lastName) -> {
                    if (canceled2 || lastName.equals("")){
                        _feedback.InformUser("Last Name is required to send current settings.");
                    }else {
                        AndroidHelperMethods.PromptForText(this, "Agency", "Please enter the name of your agency. (Required)", (canceled3, agency) -> {
                            if (canceled3 || agency.equals("")){
                                _feedback.InformUser("Agency is required to send current settings.");
                            }else {
                                SendSettingsToSupport(lastName, firstName, agency);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Returning false rejects the edit and leaves the stored value as it was. Branches are tried
     * in order, with list and checkbox preferences matched before the text fallback.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        _hasChanges = true;
        // The logging checkboxes need no summary or check, so they are accepted at once.
        if (_prefEnableFullLoggingSettingsScreen == preference || _prefEnableFullLoggingMainScreen == preference) {
            return true;
        }else if (preference.getKey().equals("clientShowInMapPriority")) {
            ListPreference listPreference = (ListPreference) preference;
            // Entry values for map priority are read as list indexes. For example, a newValue of
            // "2" shows the label at entries[2].
            listPreference.setSummary(_prefShowInMapPriority.getEntries()[Integer.parseInt(newValue.toString())]);
        }else if (preference.getKey().equals("clientCategory")) {
            ListPreference listPreference = (ListPreference) preference;
            // Category values are codes, so the index is found by value lookup before the label is
            // read.
            listPreference.setSummary(_prefCategory.getEntries()[_prefCategory.findIndexOfValue(newValue.toString())]);
        }else if(_prefEnableLocationTracking == preference) {
            // The listener runs before the new value is stored, so an unchecked box here means the
            // user is turning tracking on.
            if(!_prefEnableLocationTracking.isChecked()) {
                LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                // If the GPS provider is off, the user is offered the location settings screen and
                // the check is refused, so the box stays off until GPS is on and the user taps it
                // again.
                if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setMessage("Gps is not enabled, please enable to use Tracking");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok", (dialog, tracking) -> {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
                        dialog.dismiss();
                    });

                    builder.show();

                    return false;
                }
            }
        }else if(_prefNavigatorType == preference){
            ListPreference listPreference = (ListPreference) preference;
            // Like map priority, the navigator value is read as an index into the entries.
            listPreference.setSummary(_prefNavigatorType.getEntries()[Integer.parseInt(newValue.toString())]);
        }else if(_prefPlottedColor == preference){
            ListPreference listPreference = (ListPreference) preference;
            // Colour values are Color constants as strings. Picking Red's value finds index 0 in
            // the table from PopulateGraphicColors and shows "Red".
            listPreference.setSummary(_prefPlottedColor.getEntries()[_prefPlottedColor.findIndexOfValue(newValue.toString())]);
        }else if(_prefCompletionColor == preference){
            ListPreference listPreference = (ListPreference) preference;
            listPreference.setSummary(_prefCompletionColor.getEntries()[_prefCompletionColor.findIndexOfValue(newValue.toString())]);
        }else if(_prefSelectionColor == preference){
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setSummary(_prefSelectionColor.getEntries()[_prefSelectionColor.findIndexOfValue(newValue.toString())]);
        }else {
            // Only text preferences reach this branch, because every list and checkbox given this
            // listener is matched above.
            EditTextPreference textPreference = (EditTextPreference) preference;
            if (preference == _prefPageSize) {
                // A page size that does not parse as an int, such as "12a", brings up an alert and
                // is refused; "25" is accepted.
                try {
                    Integer.parseInt(newValue.toString());
                }catch (NumberFormatException e) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setMessage("Enter a valid number");
                    builder.setPositiveButton("Ok", (dialog, tracking) -> dialog.dismiss());
                    builder.show(); // Create and show the dialog.
                    return false;
                }
            }

            // The summary shows the trimmed text.
            textPreference.setSummary(newValue.toString().trim());
        }
        return true;
    }

    /**
     * Text summaries show their trimmed text, and list summaries show the label of the selected
     * entry.
     */
    @SuppressWarnings("deprecation")
    private void setSettingsSummary(){

        setEditTextSummary(_prefName);
        setEditTextSummary(_prefHost);
        setEditTextSummary(_prefPageSize);
        setEditTextSummary(_prefScheme);
        setEditTextSummary(_prefRestApplicationPath);
        setEditTextSummary(_deviceIdentifier);

        _prefShowInMapPriority.setSummary(_prefShowInMapPriority.getEntry());
        _prefCategory.setSummary(_prefCategory.getEntry());
        _prefNavigatorType.setSummary(_prefNavigatorType.getEntry());
        _prefPlottedColor.setSummary(_prefPlottedColor.getEntry());
        _prefSelectionColor.setSummary(_prefSelectionColor.getEntry());
        _prefCompletionColor.setSummary(_prefCompletionColor.getEntry());
    }

    /**
     * A null text sets a null summary. The click listener places the cursor at the end of the
     * existing text when the edit dialog opens.
     */
    private void setEditTextSummary(final EditTextPreference preference) {
        if (preference.getText() != null) {
            preference.setSummary(preference.getText().trim());
        }else {
            preference.setSummary(preference.getText());
        }

        preference.setOnPreferenceClickListener(preference1 -> {
            // Move cursor to end of title string
            String oldtitle = ((EditTextPreference)preference1).getText();
            if (!TextUtils.isEmpty(oldtitle)) {
                ((EditTextPreference)preference1).getEditText().setSelection(oldtitle.length());
            }

            return true;
        });
    }

    @Override
    public void onBackPressed() {
        // Any change, even one that was rejected, triggers the confirmation; with no changes the
        // back press goes through at once.
        if (_hasChanges) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle("Unsaved Changes");
            builder.setMessage("There are unsaved changes, are you sure you want to exit?");
            builder.setPositiveButton("Yes", (dialog, which) -> {
                super.onBackPressed();
                RESTClientSettingsActivity.this.finish();
            });
            builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());

            builder.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // Sets result code 200 just before each call to finish from this class, including those
        // from save, delete, back and a cancelled load.
        setResult(200);
        super.finish();
    }

    /**
     * Builds a CRLF-separated text summary of the current widget values, not the stored ones, and
     * hands a mailto URI with encoded subject and body to a chooser. When no app can take it, the
     * user is told it was canceled.
     */
    private void SendSettingsToSupport(String lastName, String firstName, String agency) {

        String message = "Name: " + getStringValueOf(_prefName) + "\r\n"
                + "Host: " + getStringValueOf(_prefHost) + "\r\n"
                + "Page Size: " + getStringValueOf(_prefPageSize) + "\r\n"
                + "Scheme: " + getStringValueOf(_prefScheme) + "\r\n"
                + "Rest Application Path: " + getStringValueOf(_prefRestApplicationPath) + "\r\n"
                + "Show In Map Search Priority: "
                + (_prefShowInMapPriority.getValue() == null ? NullValue : _prefShowInMapPriority.getValue()) + "\r\n"
                + "Default Category: " + (_prefCategory.getEntry() == null ? NullValue : _prefCategory.getEntry().toString());

        // Reports the logging checkbox that belongs to this screen, the same choice SaveSettings
        // makes.
        if (_fromDashboard) {
            message = message + "\r\nEnable Full Logging: " + _prefEnableFullLoggingSettingsScreen.isChecked();
        }else {
            message = message + "\r\nEnable Full Logging: " + _prefEnableFullLoggingMainScreen.isChecked();
        }
        message = message + "\r\nEnable Tracking Location: "+ _prefEnableLocationTracking.isChecked();

        Uri uri = Uri.parse("mailto:?subject=" + Uri.encode("Client Settings for " + firstName + " " + lastName) + "&body=" + Uri.encode("Current Client Settings:" + "\r\n" + "\r\n" + message + "\r\n" + "\r\n" + "Name: " + firstName + " " + lastName + "\r\n" +"Agency: " + agency));

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
        try{
            startActivity(Intent.createChooser(intent, "Send mail..."));
        }catch (ActivityNotFoundException ex){
            _feedback.InformUser("Send Canceled");
        }
    }
    /**
     * Written in place of values that are missing, so the e-mail shows the text "null".
     */
    private static String NullValue = "null";
    /**
     * Returns NullValue for a null preference or null text, and the trimmed text otherwise.
     */
    private String getStringValueOf(EditTextPreference preference) {
        if (preference == null) return NullValue;
        String value = preference.getText();
        if (value == null) return NullValue;
        return value.trim();
    }

    /**
     * Most values are keyed by preference title. The logging checkboxes are keyed by preference
     * key, and only the one used on this screen is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);

        savedInstance.putString(_prefName.getTitle().toString(), _prefName.getText());
        savedInstance.putString(_prefHost.getTitle().toString(), _prefHost.getText());
        savedInstance.putString(_prefPageSize.getTitle().toString(), _prefPageSize.getText());
        savedInstance.putString(_prefScheme.getTitle().toString(), _prefScheme.getText());
        savedInstance.putString(_prefRestApplicationPath.getTitle().toString(), _prefRestApplicationPath.getText());
        savedInstance.putString(_prefShowInMapPriority.getTitle().toString(), _prefShowInMapPriority.getValue());
        savedInstance.putString(_prefCategory.getTitle().toString(), _prefCategory.getValue());

        if (_fromDashboard) {
            savedInstance.putBoolean(_prefEnableFullLoggingSettingsScreen.getKey(), _prefEnableFullLoggingSettingsScreen.isChecked());
        }else {
            savedInstance.putBoolean(_prefEnableFullLoggingMainScreen.getKey(), _prefEnableFullLoggingMainScreen.isChecked());
        }

        savedInstance.putBoolean(_prefEnableLocationTracking.getTitle().toString(), _prefEnableLocationTracking.isChecked());

        savedInstance.putString(_prefNavigatorType.getTitle().toString(), _prefNavigatorType.getValue());
        savedInstance.putString(_deviceIdentifier.getTitle().toString(), _deviceIdentifier.getText());
        savedInstance.putString(_prefPlottedColor.getTitle().toString(), _prefPlottedColor.getValue());
        savedInstance.putString(_prefSelectionColor.getTitle().toString(), _prefSelectionColor.getValue());
        savedInstance.putString(_prefCompletionColor.getTitle().toString(), _prefCompletionColor.getValue());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);

        _prefName.setText(savedInstance.getString(_prefName.getTitle().toString()));
        _prefHost.setText(savedInstance.getString(_prefHost.getTitle().toString()));
        _prefPageSize.setText(savedInstance.getString(_prefPageSize.getTitle().toString()));
        _prefScheme.setText(savedInstance.getString(_prefScheme.getTitle().toString()));
        _prefRestApplicationPath.setText(savedInstance.getString(_prefRestApplicationPath.getTitle().toString()));
        // Reads back the stored value string and uses it as an index, the same value-as-index
        // reading that onPreferenceChange uses for this list.
        _prefShowInMapPriority.setValueIndex(Integer.parseInt(savedInstance.get( _prefShowInMapPriority.getTitle().toString()).toString()));
        _prefCategory.setValue(savedInstance.getString(_prefCategory.getTitle().toString()));
        // Both logging checkboxes are restored, but only the one saved for this screen has an
        // entry; getBoolean gives false for the other.
        _prefEnableFullLoggingSettingsScreen.setChecked(savedInstance.getBoolean(_prefEnableFullLoggingSettingsScreen.getKey()));
        _prefEnableFullLoggingMainScreen.setChecked(savedInstance.getBoolean(_prefEnableFullLoggingMainScreen.getKey()));
        _prefEnableLocationTracking.setChecked(savedInstance.getBoolean(_prefEnableLocationTracking.getTitle().toString()));
        _deviceIdentifier.setText(savedInstance.getString(_deviceIdentifier.getTitle().toString()));
        _prefNavigatorType.setValue(savedInstance.getString(_prefNavigatorType.getTitle().toString()));
        _prefPlottedColor.setValue(savedInstance.getString(_prefPlottedColor.getTitle().toString()));
        _prefSelectionColor.setValue(savedInstance.getString(_prefSelectionColor.getTitle().toString()));
        _prefCompletionColor.setValue(savedInstance.getString(_prefCompletionColor.getTitle().toString()));
    }
}
