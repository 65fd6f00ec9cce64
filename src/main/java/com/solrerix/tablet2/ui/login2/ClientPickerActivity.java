/*
 * Lets the user pick a stored REST client configuration and log in through it. On creation it
 * first applies any client described by a "solrerixmobile:" link. If the session is already logged
 * in, it skips straight to preloading; otherwise it fills a single-choice list sorted by name, and
 * opens the settings screen when that list is empty. Connecting stores the selected client in the
 * session variables, checks connectivity and initializes the HTTP client provider on a background
 * task, then shows the login prompt, whose success action clears caches and starts preloading.
 */
package com.solrerix.tablet2.ui.login2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.providers.InternetConnectivityCheckProvider;
import com.solrerix.android.core.ui.ContextTrackingActivity;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.data.ClearableClientCache;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.HttpClientProvider;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.PreloadingActivity;
import com.solrerix.tablet2.ui.log.LogActivity;

import java.util.List;

import roboguice.inject.InjectView;

public class ClientPickerActivity extends ContextTrackingActivity {

    @Inject
    RestClientSettingsSQLRepository _RESTClientSettingsSQLRepository;

    @Inject
    HttpClientProvider _clientProvider;

    @Inject
    InternetConnectivityCheckProvider _internetConnectivityCheckProvider;

    @Inject
    SessionVariablesProvider _sessionVariables;

    @Inject
    FeedbackService _feedback;

    @Inject
    LoggingService _logging;

    @Inject
    Injector _injector;

    public static final int REQUEST_CODE_NEW_CLIENT = 17;
    public static final int REQUEST_CODE_EDITING_CLIENT = 18;
    /**
     * Result code that makes this picker close as well when a started activity returns it; see
     * onActivityResult.
     */
    public static int ACTIVITY_RESULT_EXIT = 20;

    @InjectView(R.id.client_list)
    private ListView _listClients = null;

    @InjectView(R.id.client_connect)
    private Button _connectButton;

    /**
     * Passed to PreloadingActivity; it stays false only when onCreate finds an existing login and
     * leaves early.
     */
    private Boolean _clearCache = false;

    /**
     * Holds the client built or reused by ConfigureNewClient.
     */
    RestClientSettings _client = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientlist);

        // Launched through a "solrerixmobile:" link: create or update the client it describes
        if (getIntent() != null && getIntent().getData() != null && getIntent().getData().getScheme().toLowerCase().equals("solrerixmobile")) {
            ConfigureNewClient(getIntent().getData());
        }


        // An existing login bypasses the list entirely, and loginSuccessful runs while _clearCache
        // is still false.
        if (_sessionVariables.IsLoggedIn()) {
            loginSuccessful.Do();
            return;
        }

        // From here on, any login made through the list asks preloading to clear its cache.
        _clearCache = true;

        _listClients.setChoiceMode(ListView.CHOICE_MODE_SINGLE);


        _connectButton.setOnClickListener(connect_OnClick);

        loadClients();

        registerForContextMenu(_listClients);

        // With no stored clients, the settings screen opens at once; its result reloads the list
        // in onActivityResult.
        if (_listClients.getCount() <= 0) {
            firstTimeClientAddition();
            return;
        }

    }

    private void ConfigureNewClient(Uri data) {

        _RESTClientSettingsSQLRepository.RemoveEvalClient();

        // A fresh instance is used unless a stored client with the same name is found below.
        _client = _injector.getInstance(RestClientSettings.class);

        String name = data.getQueryParameter("name");
        // A link without a name targets the client named "Live", e.g. a link with only host set
        // updates or creates "Live".
        _client.Name = (name != null) ? name : "Live";

        // Reuse an existing client with the same name, if there is one
        List<RestClientSettings> existingClients = _RESTClientSettingsSQLRepository.GetAllFor(client -> {
            // Clients with null or empty names never match, so they are never reused.
            if (client == null || client.Name == null) return false;
            if (client.Name.isEmpty() || !client.Name.equals(_client.Name)) return false;
            return true;
        });

        if (existingClients != null && existingClients.size() > 0) {
            // When several clients share the name, the first one returned is reused and its fields
            // are overwritten below.
            _client = existingClients.get(0);
        }


        // Parameter names are case sensitive: name, scheme and host are lowercase, while Path and
        // EnableFullLogging are capitalized. Scheme, host and path fall back to defaults even when
        // an existing client is reused.
        String scheme = data.getQueryParameter("scheme");
        _client.Scheme = (scheme != null) ? scheme : "https";

        String host = data.getQueryParameter("host");
        _client.Host = (host != null) ? host : "";

        String path = data.getQueryParameter("Path");
        _client.ApplicationPath = (path != null) ? path : "SolrerixMobileServer";

        String enableLogging = data.getQueryParameter("EnableFullLogging");
        // The flag stays unchanged when the parameter is absent; any value other than "true" (in
        // any case) turns it off.
        if (enableLogging != null) {
            if (enableLogging.toLowerCase().equals("true")) {
                _client.EnableFullLogging = true;
            } else {
                _client.EnableFullLogging = false;
            }
        }

        // A reused client matches its own AutoNumber and is updated; otherwise the client is
        // added.
        List<RestClientSettings> check = Linq.Where(_RESTClientSettingsSQLRepository.GetAll(), client -> client.AutoNumber == _client.AutoNumber);
        if (check.size() > 0) {
            _RESTClientSettingsSQLRepository.Update(_client);
        } else {
            _RESTClientSettingsSQLRepository.Add(_client);
        }

        // If the edited client is the session's current one, the session receives the updated
        // object so later connects use the new values.
        if (_sessionVariables.getCurrentRestClient() != null
                && _client.AutoNumber == _sessionVariables.getCurrentRestClient().AutoNumber) {
            _sessionVariables.setCurrentRestClient(_client);
        }
    }


    /**
     * Rebuilds the adapter from the repository on every call, sorts it by name and restores the
     * session's current client as the selection.
     */
    private void loadClients() {
        _listClients.setAdapter(null);

        ClientListObjectAdapter adapter = new ClientListObjectAdapter(ClientPickerActivity.this,
                _RESTClientSettingsSQLRepository.GetAll());

        adapter.sort((o1, o2) -> o1.Name.compareTo(o2.Name));

        _listClients.setAdapter(adapter);


        RestClientSettings currentClient = _sessionVariables.getCurrentRestClient();
        // The match is by AutoNumber, since the session object and the list rows need not be the
        // same instances.
        if (currentClient != null)
            adapter.setSelection(record -> record.AutoNumber == currentClient.AutoNumber);

        // The adapter handles row clicks itself, which maintains the selection that
        // getSelectedClient reads.
        _listClients.setOnItemClickListener(adapter);


    }


    /**
     * Runs both when onCreate finds an existing login and after a successful LoginPrompt. It
     * finishes the picker so it is not left on the back stack behind preloading.
     */
    public IAction loginSuccessful = () -> {
        ClearableClientCache.ClearAllCaches();

        Intent intent = new Intent(ClientPickerActivity.this, PreloadingActivity.class);
        intent.putExtra("com.solrerix.PreloadingActivity.clearCache", _clearCache);
        startActivity(intent);
        finish();
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_login, menu);
        inflater.inflate(R.menu.menu_clientlist_actionbar, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        switch (id) {

            case R.id.menu_log:
                // Launched through startActivityForResult, so the list reloads on return and the
                // selection is copied to the session first.
                startActivityForResult(new Intent(this, LogActivity.class), 0);
                return true;

            case R.id.change_password:
                new ChangePasswordPrompt(this).Show();
                break;

            case R.id.menu_about:
                new AboutPopup(this);
                return true;

            case R.id.menu_Support:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.vendor.example")));
                return true;

            case R.id.menu_help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.vendor.example/webhelp/mobile/android/mobile/latest/full/#27099.htm")));
                return true;

            case R.id.menu_clientlist_add: {
                Intent intent = new Intent(this, RESTClientSettingsActivity.class);
                startActivityForResult(intent, ClientPickerActivity.REQUEST_CODE_NEW_CLIENT);
            }
            break;
            case R.id.settings: {
                // Without a selected row the settings item does nothing.
                RestClientSettings selected = this.getSelectedClient();
                if (selected == null)
                    break;
                Intent intent = new Intent(this, RESTClientSettingsActivity.class);
                int number = selected.AutoNumber;
                // Opens the settings screen on the selected record, with editing and deleting
                // enabled.
                intent.putExtra("AutoNumber", number);
                intent.putExtra("allowEdit", true);
                intent.putExtra("allowDelete", true);
                startActivityForResult(intent, ClientPickerActivity.REQUEST_CODE_EDITING_CLIENT);
            }
            break;

            case R.id.menu_exit:
                finish();
                return true;
        }

        return false;
    }

    /**
     * Every startActivityForResult from this activity, including the first-time add, first copies
     * the list selection into the session.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        RestClientSettings selected = getSelectedClient();
        if (selected != null)
            _sessionVariables.setCurrentRestClient(selected);


        super.startActivityForResult(intent, requestCode);
    }

    private void firstTimeClientAddition() {
        Intent intent = new Intent(this, RESTClientSettingsActivity.class);
        startActivityForResult(intent, ClientPickerActivity.REQUEST_CODE_NEW_CLIENT);
    }

    final RestClientSettings getSelectedClient() {


        // Returns null before loadClients has set an adapter or when no row is selected; otherwise
        // the first selected record, which is the only one in single-choice mode.
        ClientListObjectAdapter adapter = (ClientListObjectAdapter) _listClients.getAdapter();

        if (adapter == null)
            return null;

        List<RestClientSettings> selectedRecords = ((ClientListObjectAdapter) _listClients.getAdapter()).getSelectedRecords();

        if (selectedRecords.size() > 0)
            return selectedRecords.get(0);
        else
            return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The started screen may have added, edited or deleted clients, so the list is rebuilt. If
        // no selection survives and rows exist, the first row is selected.
        loadClients();
        if (getSelectedClient() == null && _listClients.getCount() > 0)
            ((ClientListObjectAdapter) _listClients.getAdapter()).setSelection(0, true);

        super.onActivityResult(requestCode, resultCode, data);
        // The exit code closes this picker too.
        if (resultCode == ACTIVITY_RESULT_EXIT) {
            super.onBackPressed();
            finish();
        }
    }

    View.OnClickListener connect_OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Connect does nothing without a selection.
            if (getSelectedClient() == null)
                return;
            _sessionVariables.setCurrentRestClient(getSelectedClient());
            // Once connectivity is ensured, a background task runs Initialize and then
            // InitializeLongRunning. Any exception is delivered in result.Error rather than
            // thrown.
            _internetConnectivityCheckProvider.EnsureConnection(ClientPickerActivity.this,
                    () -> new FetchTask<Void>(ClientPickerActivity.this) {
                        @Override
                        protected Void Get() throws Exception {
                            _clientProvider.Initialize();
                            _clientProvider.InitializeLongRunning();
                            return null;
                        }

                        @Override
                        protected void resultReceived(FetchTaskResult<Void> result) {
                            // An initialization error is logged and reported, but the login prompt
                            // is still shown.
                            if (result.Error != null) {
                                _logging.Log("Login", "Client Provider", result.Error);
                                _feedback.InformUser("Error on login, see log for more details.");
                            }

                            // The prompt receives loginSuccessful as its success action.
                            new LoginPrompt(ClientPickerActivity.this, loginSuccessful, null);
                        }
                    }.execute());
        }
    };
}
