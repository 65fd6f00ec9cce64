/*
 * Drives a login dialog. Creating the object first fetches the server's version information. Only
 * when that succeeds does it inflate the credentials layout, pre-fill the last user, optionally
 * check for SAML sign-in and show an AlertDialog. Password login sends the username, password, a
 * device identifier and the version info to the validation service. SAML login swaps the dialog
 * for a web view dialog whose callback delivers a token. Both paths end in
 * UpdateSessionVariablesAfterAuthentication, which stores the user and token in session variables
 * and persists client settings, and each path reports its outcome through the success or failure
 * action given to the constructor.
 */
package com.solrerix.tablet2.ui.login2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.data.IRepository;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.rest.communication.SystemInformation;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.AuthorizationToken;
import com.solrerix.rest.core.CurrentUser;
import com.solrerix.rest.core.CurrentUserProvider;
import com.solrerix.rest.core.SystemSettingProvider;
import com.solrerix.rest.services.ValidationService;
import com.solrerix.rest.views.UserLogonResultView;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoginPrompt {

    @Inject
    ILoggingService _logging;

    @Inject
    FeedbackService _feedback;

    @Inject
    CurrentUserProvider _currentUserProvider;

    /**
     * Lets the show listener bind the button handlers only once, even if the dialog is shown more
     * than once.
     */
    private boolean _alertReady = false;

    private AlertDialog _alertDialog;
    private EditText _userNameInput;
    private EditText _passwordInput;
    private Button _SAMLButton;
    /**
     * The username shared by both login paths. On the SAML path it holds the placeholder "SAML
     * User" until the current-user lookup replaces it with the user's initials.
     */
    private String _currentUser;
    private View _rootLayout;

    private LoadingIndicator _loadingIndicator;
    /**
     * The pending password validation, or null when none is running. The dismiss listener, the
     * timeout and CancelPrompt all cancel it.
     */
    private FetchTask<RESTCallResult<UserLogonResultView>> _userLogonResultViewTask;
    private IAction _onSuccessfulAuthentication;
    private IAction _onFailedAuthentication;

    @Inject
    private ValidationService _validationService;

    @Inject
    private IRepository<RestClientSettings> _clientSettingsRepository;

    @Inject
    private SessionVariablesProvider _sessionVariables;

    @Inject
    private UserSettingsSQLRepository _userSettingsSQLRepository;

    @Inject
    private SystemSettingProvider _systemSettingsProvider;

    @Inject
    private RESTVersionProvider _restVersionProvider;

    /**
     * Set by GetVersionInfo before Initialize runs and later passed to ValidateUser, so
     * Authenticate relies on it being non-null.
     */
    private VersionInfo _versionInfo;

    private Context _context;
    private Dialog _samlDialog;
    private SAMLLoginView _SAMLLoginView;
    /**
     * Assigned only when the server offers a SAML IdP lookup URL, which is also the only case in
     * which the SAML button is made visible.
     */
    private SystemInformation _systemInformation;

    private View.OnClickListener onLoginClicked = new android.view.View.OnClickListener(){

        @Override
        public void onClick(View view) {
            // The username is trimmed but the password is taken as typed, so spaces around a
            // password are kept. Empty input shows a message and leaves the dialog open.
            _currentUser = _userNameInput.getText().toString().trim();
            String password = _passwordInput.getText().toString();
            if (_currentUser == null || _currentUser.isEmpty() || password == null || password.isEmpty()) {
                _logging.Log("Authentication", "Login Failed", "Username and Password Required.", "No Details");
                _feedback.InformUser("Username and Password Required.");
            }
            else {
                Authenticate(password);
            }
        }
    };

    /**
     * Cancel goes through CancelPrompt, so a pending request is stopped and the failure action
     * fires.
     */
    private View.OnClickListener onCancelClicked = (view) -> { CancelPrompt(); };

    // EVENT HANDLERS

    public LoginPrompt(Context context, IAction onSuccessfulAuthentication, IAction onFailedAuthentication) {

        // Construction alone starts the whole flow. RoboInject must fill the injected fields
        // before GetVersionInfo runs, because its task uses the version provider, logging and
        // feedback.
        _context = context;
        _onSuccessfulAuthentication = onSuccessfulAuthentication;
        _onFailedAuthentication = onFailedAuthentication;
        AndroidHelperMethods.RoboInject(this);

        GetVersionInfo();
    }

    public static void Show(Context context,  IAction onSuccessfulAuthentication, IAction onFailedAuthentication) {
        // The instance is not returned, so the caller cannot cancel a prompt opened here.
        // LoginPrompter keeps its own reference for that purpose.
        LoginPrompt loginPrompt = new LoginPrompt(context,onSuccessfulAuthentication,onFailedAuthentication);
    }

    private void GetVersionInfo(){
        new RESTTask<VersionInfo>(_context) {

            @Override
            protected RESTCallResult<VersionInfo> Get() throws Exception {
                return _restVersionProvider.Get(true);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
                // Any error, null result or empty content ends the flow here: the failure action
                // fires and no dialog is ever shown.
                if (result.Error != null || result.Value == null || result.Value.Content == null) {
                    if (result.Error != null) _logging.Log("Login", "Version Check Error", result.Error);
                    else _logging.Log("Login", "Version Check Error", "No version information returned.", "See REST Log");
                    _feedback.InformUser("A problem occurred while attempting to reach the server.");
                    if (_onFailedAuthentication != null) _onFailedAuthentication.Do();
                    return;
                }
                _versionInfo = result.Value.Content;
                Initialize();
            }
        }.executeInParallel();
    }

    /**
     * Called on completion of GetVersionInfo.
     */
    private void Initialize(){
        LayoutInflater layoutInflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = layoutInflater.inflate(R.layout.login_prompt, null);
        _userNameInput = _rootLayout.findViewById(R.id.credentials_username);
        _passwordInput = _rootLayout.findViewById(R.id.credentials_password);
        _loadingIndicator = _rootLayout.findViewById(R.id.login_loadingIndicator);
        _SAMLButton = _rootLayout.findViewById(R.id.credentials_SAML_button);

        SetTitle();

        _userNameInput.setText(_sessionVariables.getCurrentUser());

        // The SAML check runs only when the server reports a LatestVersion above 16; for example,
        // 17 runs it and 16 does not. It completes asynchronously, so the SAML button may appear
        // after the dialog is already visible.
        if (_versionInfo.LatestVersion > 16) ShowSAML();

        Show();
    }

    private void ShowSAML(){

        new FetchTask<RESTCallResult<SystemInformation>>(_context) {
            @Override
            protected RESTCallResult<SystemInformation> Get() throws Exception {

                return _systemSettingsProvider.GetSystemInformation();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<SystemInformation>> result) {
                // A failed check only informs the user; the credentials dialog stays usable for
                // password login.
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while checking available ways to login. See log for details.");
                    _logging.Log("Login", "SAML Login Check Error", result.Error);
                    return;
                }

                if (result.Value.isSuccess()) {
                    SystemInformation systemInformation = result.Value.Content;

                    // Without an IdP lookup URL, the button and divider stay hidden and
                    // _systemInformation stays unset.
                    if (systemInformation.URLtoGetSAMLIdpUrl != null){
                        _systemInformation = result.Value.Content;
                        _rootLayout.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                        _SAMLButton.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    _feedback.InformUser("A problem occurred while attempting to reach the server.");
                    _logging.Log("Login", "General Error", result.Error);
                }
            }
        }.executeInParallel();
    }

    private void SetTitle() {
        if (_sessionVariables != null) {
            RestClientSettings currentClient = _sessionVariables.getCurrentRestClient();
            // The header becomes "Enter Credentials - <name>" only for a client with a non-empty
            // Name; otherwise the layout's own header text stays.
            if (currentClient != null && !TextUtils.isEmpty(currentClient.Name))
                ((TextView) _rootLayout.findViewById(R.id.credentials_header)).setText("Enter Credentials - " + currentClient.Name);
        }
    }

    private void Show() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_context);
        alertBuilder.setView(_rootLayout);
        // The empty listeners make the builder create both buttons. The real handlers are attached
        // after show, because the default button handling dismisses the dialog, which would close
        // it on a missing password.
        alertBuilder.setPositiveButton("Login", (dialog, which) -> {});
        alertBuilder.setNegativeButton("Cancel", (dialog, which) -> {});

        _alertReady = false;
        _alertDialog = alertBuilder.create();
        // The dialog's buttons exist only once it is shown, so the handlers are bound here.
        _alertDialog.setOnShowListener(dialog -> {
           if (!_alertReady) {
               _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(onLoginClicked);
               _alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(onCancelClicked);
               _SAMLButton.setOnClickListener(onSAMLLoginClicked);
               _alertReady = true;
           }
        });

        // We don't want the user LoginPrompt to be dismissed by a touch event, stray or otherwise.
        _alertDialog.setCanceledOnTouchOutside(false);

        TimerTask timeOutTask;
        // Dismiss the prompt after ten minutes; the timer is stopped when the dialog is dismissed.
        final Timer loginPromptTimer = new Timer();
        timeOutTask = new TimerTask() {
            @Override
            public void run() {
                // Cancels any pending validation and posts the failure action to the UI thread
                // through the root view. It then dismisses the dialog, which also runs the dismiss
                // listener.
                if (_userLogonResultViewTask != null) _userLogonResultViewTask.cancel(true);
                _rootLayout.post(() -> { if (_onFailedAuthentication != null) _onFailedAuthentication.Do(); });
                _alertDialog.dismiss();
            }
        };
        // 1000 ms × 60 × 10 = 600,000 ms after the current time.
        loginPromptTimer.schedule(timeOutTask, new Date(new Date().getTime() + (1000) * 60 * 10));

        final TimerTask timeOutTaskWatcher = timeOutTask;
        // Every dismissal (login result, cancel, timeout or the switch to SAML) cancels the
        // pending validation and stops the timer, so the timeout cannot fire for a closed prompt.
        _alertDialog.setOnDismissListener((dialog) -> {
            if (_userLogonResultViewTask != null) _userLogonResultViewTask.cancel(true);
            timeOutTaskWatcher.cancel();
            loginPromptTimer.cancel();
            loginPromptTimer.purge();
        });

        _alertDialog.show();
    }

    public void CancelPrompt() {
        // Requires that Show has run, since _alertDialog is assigned only there. EndLoad
        // re-enables the inputs before the dialog is dismissed.
        if (_userLogonResultViewTask != null) _userLogonResultViewTask.cancel(true);
        if (_onFailedAuthentication != null) _onFailedAuthentication.Do();
        EndLoad();
        _alertDialog.dismiss();
    }

    private android.view.View.OnClickListener onSAMLLoginClicked = new android.view.View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // The device identifier comes from the current client settings and is URL-encoded
            // before it is sent with the IdP lookup.
            RestClientSettings _currentRestClient = _sessionVariables.getCurrentRestClient();
            OpenSAMLLogin(_currentRestClient.DeviceIdentifier);
        }
    };

    private void OpenSAMLLogin(final String deviceID){

        new FetchTask<RESTCallResult<String>>(_context) {
            @Override
            protected RESTCallResult<String> Get() throws Exception {
                RESTCallResult<String> idpUrl = _systemSettingsProvider.GetSAMLLoginPageUrl(_systemInformation.URLtoGetSAMLIdpUrl, HelperMethods.EncodeURLUnsafeCharacters(deviceID));
                return idpUrl;
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<String>> result) {
                if (result.Error != null) {
                    _feedback.InformUser("A problem occurred while checking available ways to login. See log for details.");
                    _logging.Log("Login", "SAML Login Check Error", result.Error);
                    return;
                }

                // A non-success response or empty content leaves the credentials dialog open with
                // no message.
                if (result.Value.isSuccess())
                {
                    if (result.Value.Content != null) {
                        BuildSAMLLoginView(result.Value.Content);
                    }
                }
            }
        }.executeInParallel();
    }

    private IActionT<Boolean> onSAMLAuth =  new IActionT<Boolean>() {
        @Override
        public void Do(Boolean parameter) {
        // A false result only closes the web view and the SAML dialog.
        boolean isSuccess = parameter;
        if (!isSuccess){
            _SAMLLoginView.CloseWebView();
            _samlDialog.dismiss();
        }
        else{
            // The token is stored with decoding enabled, and the user is first recorded under the
            // placeholder "SAML User"; GetCurrentUserWithSAMLToken later replaces it with the real
            // initials.
            String token = _SAMLLoginView.GetSAMLToken();
            AuthorizationToken authToken = new AuthorizationToken(token, true);
            _sessionVariables.setToken(authToken);
            _currentUser = "SAML User";

            UpdateSessionVariablesAfterAuthentication(authToken);
            _SAMLLoginView.CloseWebView();

            _samlDialog.dismiss();

            // The success action fires before the user lookup completes, so listeners may still
            // see the placeholder user name.
            if (_onSuccessfulAuthentication != null) _onSuccessfulAuthentication.Do();
            GetCurrentUserWithSAMLToken(authToken);
        }
        }
    };

    private void GetCurrentUserWithSAMLToken(AuthorizationToken authToken){

        new RESTTask<CurrentUser>(_context) {

            @Override
            protected RESTCallResult<CurrentUser> Get() throws Exception {
                return _currentUserProvider.Get();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<CurrentUser>> result) {
                // On failure the session keeps the placeholder user name. A non-success result
                // without an Error is reported to the user but not logged.
                if (result.Error != null || !result.Value.isSuccess())
                {
                    if (result.Error != null) _logging.Log("Login", "SAML Login Check Error", result.Error);
                    _feedback.InformUser("There was a problem logging in with SAML. See the log for more information.");
                    return;
                }
                CurrentUser currentUser = result.Value.Content;
                _currentUser = currentUser.UserInitials;
                // Running the update again rewrites LastUserForClient and the user settings under
                // the real initials.
                UpdateSessionVariablesAfterAuthentication(authToken);
            }
        }.executeInParallel();
    }

    private void BuildSAMLLoginView(String url){
        // Dismissing the credentials dialog triggers its dismiss listener, which stops the
        // ten-minute timer; the SAML dialog has no timeout of its own.
        _alertDialog.dismiss();

        _samlDialog = new Dialog(_context);
        _SAMLLoginView = new SAMLLoginView(_samlDialog.getContext(), url, onSAMLAuth);
        _samlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        _samlDialog.setContentView(_SAMLLoginView.GetMainView());
        _samlDialog.show();
    }

    // AUTHENTICATION

    private void Authenticate(final String password) {
        // Disables the login button and both fields so a second request cannot start while this
        // one runs.
        BeginLoad();
        _userLogonResultViewTask = new FetchTask<RESTCallResult<UserLogonResultView>>(_context) {
            @Override
            protected RESTCallResult<UserLogonResultView> Get() throws Exception {
                // Assumes a current REST client is set in the session variables.
                String _deviceIdentifier = _sessionVariables.getCurrentRestClient().DeviceIdentifier;

                // Without a stored device identifier, build one from the user and the device model
                if (_deviceIdentifier == null) {
                     // For example, user "abc" on model "XYZ" gives "abc XYZ".
                     // UpdateSessionVariablesAfterAuthentication stores the same form on the
                     // client if it still has none.
                     _deviceIdentifier = _currentUser + " " + Build.MODEL;
                }

                return _validationService.ValidateUser(_currentUser, password, _deviceIdentifier, _versionInfo);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<UserLogonResultView>> result) {
                EndLoad();
                // Clearing the field first means the dismiss below, and any later CancelPrompt,
                // find no task to cancel.
                _userLogonResultViewTask = null;
                if (result.Error != null) {
                    // A network failure gets its own message; any other exception is logged with
                    // its details. Both cases fire the failure action and close the dialog.
                    if (result.Error instanceof NoNetworkException) {
                        _logging.Log("Authentication", "Login Failed", "Unable to acquire network access.", "No Details");
                        _feedback.InformUser("Unable to acquire network access.", false, true);
                    }
                    else {
                        _logging.Log("Validation", "There was an error attempting to validate that user.", result.Error);
                        _feedback.InformUser("There was an error attempting to validate. See log for details.");
                    }
                    if (_onFailedAuthentication != null) _onFailedAuthentication.Do();
                    _alertDialog.dismiss();
                    return;
                }

                if (result.Value.isSuccess()) {
                    // With DecodeToken set, the JWT goes through the decoding constructor.
                    // Otherwise the raw string is stored in Encoded with decoding turned off.
                    boolean decode = result.Value.Content.DecodeToken;
                    AuthorizationToken token;
                    if (decode)
                        token = new AuthorizationToken(result.Value.Content.AuthorizationJWTToken, decode);
                    else {
                        token = new AuthorizationToken();
                        token.Encoded = result.Value.Content.AuthorizationJWTToken;
                        token.DecodeToken = decode;
                    }

                    UpdateSessionVariablesAfterAuthentication(token);

                    ArrayList<String> messages = result.Value.Content.MessagesToDisplay;
                    // Server messages are shown as one message joined with CRLF; for example, two
                    // messages become "first\r\nsecond".
                    if (messages != null && messages.size() > 0) _feedback.InformUser(TextUtils.join("\r\n", messages));

                    // Clear the password
                    _passwordInput.setText(null);

                    if (_onSuccessfulAuthentication != null) _onSuccessfulAuthentication.Do();
                } else {

                    // The failure action fires before the message is chosen. CustomError takes
                    // priority over status codes, then 403 and 404 get specific hints, and any
                    // other status gets a generic one.
                    if (_onFailedAuthentication != null) _onFailedAuthentication.Do();
                    _logging.Log("Authentication", "Validation Failed", result.Value.reasonPhrase, "See REST Log");

                    if (result.Value.CustomError != null) {
                        _feedback.InformUser(result.Value.CustomError.Description);
                    }
                    else if (result.Value.statusCode == 403) {

                        _feedback.InformUser("Unable to validate user. This may be due to an invalid username or activation code.\r\nYour device may have been remotely deactivated. If so, please try again.");
                    }
                    else if (result.Value.statusCode == 404) {
                        _feedback.InformUser("Unable to validate user. This may be due to an invalid username or password.\r\n\r\nIf you are certain these are correct, please ensure the client settings are accurate.");
                    }
                    else {
                        _feedback.InformUser("Unable to validate user. See log for more details.");
                    }
                }
                // Success and rejection both close the dialog, so a rejected login needs a new
                // prompt to try again.
                _alertDialog.dismiss();
            }
        };
        _userLogonResultViewTask.executeInParallel();
    }

    /**
     * The Cancel button stays enabled, so the user can still abort a running request through
     * CancelPrompt.
     */
    private void BeginLoad() {
        _loadingIndicator.setVisibility(View.VISIBLE);
        _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        _userNameInput.setEnabled(false);
        _passwordInput.setEnabled(false);
    }

    private void EndLoad() {
        _loadingIndicator.setVisibility(View.GONE);
        _alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        _userNameInput.setEnabled(true);
        _passwordInput.setEnabled(true);
    }

    private void UpdateSessionVariablesAfterAuthentication(AuthorizationToken token) {
        RestClientSettings currentClient = _sessionVariables.getCurrentRestClient();
        // An empty but non-null user name falls back to the client's last user; a null name is
        // stored as it is.
        if ((_currentUser != null) && (_currentUser.isEmpty())) _currentUser = currentClient.LastUserForClient;
        currentClient.LastUserForClient = _currentUser;

        // Marks this client as the one last used.
        currentClient.IsLastClientSelected = true;

        // Uses the same identifier format that Authenticate builds when none is stored.
        if (currentClient.DeviceIdentifier == null)
            currentClient.DeviceIdentifier = _currentUser + " " + Build.MODEL;

        _sessionVariables.setCurrentUser(_currentUser);
        _sessionVariables.setToken(token);
        _sessionVariables.setTokenDecoder(token.DecodeToken);
        _sessionVariables.IsLoggedIn(true);
        // Persists the client settings, then makes sure user settings exist for this user under
        // the client's AutoNumber.
        _clientSettingsRepository.Update(currentClient);
        _userSettingsSQLRepository.EnsureUserSettingsForCurrentUser(_currentUser, currentClient.AutoNumber);
        _logging.Log("Authentication", "Login Successful", _currentUser, "No Details");
    }

}
