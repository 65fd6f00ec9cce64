/*
 * Fetches the server version info and the maximum document upload size in parallel while an
 * offline session is prepared, and reports progress through the AsyncCallTracker base.
 * AddCallsToTrack registers one key per request, and BeginAsyncCalls starts both requests. Each
 * request marks its key out before its task runs and marks it in when the result arrives, then
 * refreshes progress. A successful version result goes into the offline version repository and the
 * size setting goes into the session variables. Only version failures set wasError.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.content.Context;

import com.google.inject.Inject;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.core.SystemSettingProvider;
import com.solrerix.tablet2.offline.AsyncCallTracker;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.OfflineVersionInfoRepository;
import com.solrerix.tablet2.services.LoggingService;

public class OfflineViewDataProvider extends AsyncCallTracker {

    @Inject
    RESTVersionProvider _versionProvider;

    @Inject
    Context _context;

    @Inject
    OfflineVersionInfoRepository _versionRepo;

    @Inject
    LoggingService _logging;

    @Inject
    DataLifeRepository _lifeRepo;

    @Inject
    SessionVariablesProvider _sessionVars;


    @Inject
    SystemSettingProvider _systemSettingsProvider;




    private int _lifeID;
    private static final String VERSIONKEY = "version";
    private static final String MAXFILEUPLOAD = "maxfileupload";



    /**
     * Cancels the two key tasks, passing false to cancel, before the base class handles its own
     * cancellation.
     */
    @Override
    public void cancelTasks() {
        if (_clearKeys != null) {
            _clearKeys.cancel(false);
        }
        if (_createKeys != null) {
            _createKeys.cancel(false);
        }
        super.cancelTasks();
    }

    @Override
    protected void AddCallsToTrack() {
        // These keys must match the ones later passed to NoteOutCallFor and NoteInCallFor, or the
        // tracker cannot pair a request with its result.
        AddCallToTrack(VERSIONKEY, "Version Info", 1f, 0);
        AddCallToTrack(MAXFILEUPLOAD, "Max File Upload", 1f, 0);
    }

    @Override
    protected void BeginAsyncCalls() {
        // The life ID is read before either request starts, so a null offline-session life throws
        // here before any call is marked out.
        _lifeID = _lifeRepo.GetLifeForOfflineSession().ID;

        DownloadVersionInfo();
        UpdateProgress();

        DownloadMaxFileUpload();
    }



    private void DownloadMaxFileUpload() {
        // The call is marked out before the task is created, so the tracker already counts it as
        // pending when its result comes back.
        NoteOutCallFor(MAXFILEUPLOAD);

        RESTTask<String> task = new RESTTask<String>(_context){
            @Override
            protected RESTCallResult<String> Get() throws Exception {
                return _systemSettingsProvider.GetSettingByName("MaxDocSizeForUploadInternal");
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<String>> result) {
                NoteInCallFor(MAXFILEUPLOAD);

                // A failed size lookup is only logged and does not set wasError, so it leaves the
                // session's upload limit unchanged without blocking the rest.
                if(result.Error != null){
                    _logging.Log("Going Offline", "Fetching Upload Size", result.Error);
                } else {
                    if(result.Value.isSuccess()) {
                        // Content must be a plain decimal integer string; any other text makes
                        // parseInt throw inside this callback.
                        _sessionVars.setMaxDocumentUploadSize(Integer.parseInt(result.Value.Content));
                    }
                }
                UpdateProgress();
            }
        };
        task.executeInParallel();

        tasksToCancel.add(task);

        UpdateProgress();
    }

    FetchTask<Void> _clearKeys, _createKeys;

    private void DownloadVersionInfo() {
        NoteOutCallFor(VERSIONKEY);
        RESTTask<VersionInfo> task = new RESTTask<VersionInfo>(_context){
                @Override
                protected RESTCallResult<VersionInfo> Get() throws Exception {
                    return _versionProvider.Get();
                }

                @Override
                protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
                    NoteInCallFor(VERSIONKEY);

                    // A thrown error and an unsuccessful REST result both set wasError, and each
                    // branch refreshes progress because NoteInCallFor has already counted the call
                    // as returned.
                    if(result.Error != null){
                        UpdateProgress();
                        _logging.Log("Going Offline", "Fetching Version", result.Error);
                        wasError = true;
                    } else if(!result.Value.isSuccess()){
                        UpdateProgress();
                        _logging.Log("Information", "Going Offline", "Fetching Version", "Rest call failed for version.");
                        wasError = true;

                    } else {
                        // Only a successful result reaches the repository, and it is stored before
                        // progress is refreshed.
                        _versionRepo.Add(result.Value.Content);
                        UpdateProgress();
                    }

                }
        };
        tasksToCancel.add(task);
        task.executeInParallel();
        UpdateProgress();

    }
}
