/*
 * Answers connectivity questions at two levels: synchronous checks on Android's
 * ConnectivityManager for an active or Wi-Fi network, and asynchronous round trips that fetch
 * VersionInfo from the server through RESTVersionProvider inside a RESTTask. EnsureConnection
 * shows a progress dialog, turns each outcome into user feedback and runs its callback only when
 * the server answers successfully with version 16.0 or later. CheckForConnection reports to a
 * handler instead, and CheckForNoConnection wraps it to act only on failure. As a Guice singleton,
 * one ConnectivityManager is shared by all callers.
 */
package com.solrerix.android.core.providers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.core.ILoggingService;
import com.solrerix.rest.communication.IConnectivityChecker;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.VersionInfo;

@Singleton
public class InternetConnectivityCheckProvider implements IConnectivityChecker {

    @Inject FeedbackService _feedback;
    @Inject ILoggingService _logging;
    @Inject
    RESTVersionProvider _restVersionProvider;

    ConnectivityManager _manager;

    @Inject
    public InternetConnectivityCheckProvider(Provider<Context> context) {
        // The context provider is read only once, here, so the manager stays bound to that first
        // Context.
        _manager = (ConnectivityManager)context.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isNetworkingAvailable() {
        NetworkInfo info = _manager.getActiveNetworkInfo();

        // A null NetworkInfo means no active network; a network still connecting already counts as
        // available.
        return info != null && info.isConnectedOrConnecting();
    }

    public boolean isWifiConnected() {
        // getNetworkInfo returns null when the device does not support that network type.
        NetworkInfo info = _manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (info == null) {
            return false;
        }

        // Unlike isNetworkingAvailable, a connection still being set up does not count here.
        return info.isConnected();
    }

    @Deprecated
    public void EnsureConnection(Activity activity, IAction onSuccess) {
        // The local check comes first, so with no network there is no dialog and no server call.
        if (!isNetworkingAvailable()) {
            _feedback.InformUser("A connection is required.\r\n\r\nPlease make sure you have an active internet connection and retry.");
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Ensuring Connection...");
        progressDialog.setMessage("Please wait.");
        // Cancelable so the user can back out; the listener set below then cancels the task.
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);

        progressDialog.show();


        RESTTask<VersionInfo> task = new RESTTask<VersionInfo>(activity) {
            @Override
            protected RESTCallResult<VersionInfo> Get() throws Exception {
                return _restVersionProvider.Get(true);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
                // The dialog is dismissed before any branch so feedback is not shown beneath the
                // spinner.
                progressDialog.dismiss();

                // Checked in order: transport error, then a non-success status, then the server
                // version.
                if (result.Error != null) {
                    _logging.Log("Connectivity", "Ensure Connection", result.Error);
                    _feedback.InformUser("The server was unreachable.\r\n\r\nSee log for more details.");
                } else if (!result.Value.isSuccess()) {
                    // For example, 503 gives the retry-later message, 303 points to Client
                    // Settings, and any other failing status shows the server's reason phrase.
                    switch (result.Value.statusCode) {
                        case 503:
                            _feedback.InformUser("Service is currently unavailable.\r\n\r\nPlease retry in a few minutes. If the problem persists contact the server's administrator.");
                            break;

                        case 303:
                            _feedback.InformUser("Unable to contact the server.\r\n\r\nPlease ensure your Client Settings are valid and retry. If the problem persists contact your administrator.");
                            break;

                        default:
                            _feedback.InformUser("A connection is required.\r\n\r\nThe server returned the following message '" + result.Value.reasonPhrase + "'. See log for more details.");
                            break;
                    }

                } else {
                    // For example, a server reporting 15.5 gets the incompatibility message and
                    // onSuccess is skipped; 16.0 passes.
                    if(result.Value.Content.LatestVersion < 16.0)
                    {
                        _feedback.InformUser("Solrerix Server Version: " + result.Value.Content.LatestVersion + " is not compatible with this application. Please download the client application from the app store that is compatible with this version");
                        return;
                    }

                    if(onSuccess != null) {
                        onSuccess.Do();
                    }
                }
            }
        };
        task.executeInParallel();

        // The listener is attached after the task starts; cancelling the dialog calls cancel(true)
        // on that task.
        progressDialog.setOnCancelListener((dialogInterface) ->
        {
                task.cancel(true);
        });
    }

    @Deprecated
    public void CheckForConnection(Activity activity, ConnectionCheckHandler connectionCheckHandler)
    {
        new RESTTask<VersionInfo>(activity) {
            @Override
            protected RESTCallResult<VersionInfo> Get() throws Exception {
                return _restVersionProvider.Get(true);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
                // A null Value counts as failure along with an error or non-success status;
                // nothing is shown to the user.
                if((result.Error != null || (result.Value == null || !result.Value.isSuccess())))
                {
                    if(connectionCheckHandler != null)
                        connectionCheckHandler.onFailure();
                }
                else
                {
                    if(connectionCheckHandler != null)
                        connectionCheckHandler.onSuccess();
                }
            }
        }.executeInParallel();
    }

    /**
     * onSuccess is left empty, so only a failed check has an effect.
     */
    public  void CheckForNoConnection(Activity activity, final IAction onNoConnection) {
        CheckForConnection(activity, new ConnectionCheckHandler() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure()
            {
                // onNoConnection is called without a null check.
                onNoConnection.Do();
            }
        });
    }

    public interface ConnectionCheckHandler
    {
        void onSuccess();
        void onFailure();
    }
}
