/*
 * Shows a dialog that cannot be dismissed from outside and downloads the offline data cache one
 * program at a time, with per-program state and overall progress. Show builds the dialog and
 * starts BeginDownload, which fetches the program list. BeginLoad then adds one row per program
 * and walks a queue, with LoadProgram running each download and calling back to start the next.
 * The single _task field holds the most recently started task, so CancelCurrentTask and the Cancel
 * button act on whichever request is running. When the queue empties, the list fetch fails or the
 * user skips the rest, ContinueOn closes the dialog and runs the complete handler, and failed
 * programs are left in failedDownloads.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.PermissionsHelper;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.IAction;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class RefreshOfflineCacheDialog {
    /**
     * Request code handed to the storage permission check each time a program download starts.
     */
    private static final int WRITE_OFFLINE_CACHE = 7000;
    @Inject private FeedbackService _feedback;
    @Inject private LoggingService _logging;
    @Inject private DataCacheStorageService _storageService;
    @Inject private DataLifeRepository _lifeRepo;
    @Inject private DataCacheStorageService _offlineCacheService;
    private FetchTask _task;

    private IAction _completeHandler;
    private ArrayList<ProgramAndUI> itemsToDownload = new ArrayList<>();
    /**
     * Programs whose download ended with an error are appended here in completion order. Skipped
     * programs are not added.
     */
    public ArrayList<DataCacheProgram> failedDownloads = new ArrayList<>();

    @Inject private Context _context;
    private final LayoutInflater _inflater;
    private ViewGroup _rootLayout;
    private final ViewGroup _programContainer;
    private final ProgressBar _progressBar;
    private AlertDialog _dialog;


    /**
     * Ties a program to the views of its row. Complete is set once its download task reports back,
     * and the progress bar reads it.
     */
    private class ProgramAndUI{
        DataCacheProgram program;
        ImageView completionMark;
        ImageView errorMark;
        Button skipButton;
        TextView programText;
        LoadingIndicator loadingIndicator;
        boolean Complete;
    }

    public RefreshOfflineCacheDialog(Context context){
        _context = context;
        // Fields are injected before the layout is inflated, so the services are available once
        // the constructor returns.
        AndroidHelperMethods.RoboInject(context, this);

        _inflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = (ViewGroup) _inflater.inflate(
                R.layout.dialog_refreshofflinecache, null);
        _programContainer = (ViewGroup) _rootLayout.findViewById(R.id.programsToLoad);
        _progressBar = (ProgressBar)_rootLayout.findViewById(R.id.progressBar);
    }

    public void setCompleteHandler(IAction onComplete) {
        _completeHandler = onComplete;
    }

    public void Show(){
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        // With cancelling turned off, the dialog closes only through its buttons or ContinueOn.
        builder.setCancelable(false);
        builder.setView(_rootLayout);
        builder.setPositiveButton("Skip Remaining", (dialog, which) -> {
            ContinueOn();
        });

        // Cancel stops the running task and closes the dialog without calling the complete
        // handler, unlike Skip Remaining.
        builder.setNeutralButton("Cancel", (dialog, which) -> {
            CancelCurrentTask();
            _dialog.dismiss();
        });
        _dialog = builder.create();
        _dialog.show();
        BeginDownload();
    }

    private void BeginDownload() {
        _task = new RESTTask<ArrayList<DataCacheProgram>>(_context){
            @Override
            protected RESTCallResult<ArrayList<DataCacheProgram>> Get() throws Exception {
                return _storageService.Get();
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<DataCacheProgram>>> result) {
                // Both kinds of list failure still call ContinueOn, so the complete handler runs
                // even though nothing was cached.
                if(result.Error != null){
                    _feedback.InformUser("Unable to fetch program inventory list. See log for details.");
                    _logging.Log("Going Offline", "Fetching Program Inventory List", result.Error);
                    ContinueOn();
                    return;
                }


                if(!result.Value.isSuccess()){
                    _feedback.InformUser("Unable to fetch program inventory list. See log for details.");
                    ContinueOn();
                    return;
                }

                BeginLoad(result.Value.Content);
            }
        };
        _task.executeInParallel();
    }

    private void BeginLoad(ArrayList<DataCacheProgram> toLoad) {
        _logging.Start("Download Offline Inventory");
        Queue<ProgramAndUI> queue = new LinkedList<ProgramAndUI>() ;
        // Every row is created before any download starts, so the progress bar's total covers all
        // programs from the first update.
        for (DataCacheProgram d : toLoad){
            ViewGroup cache = (ViewGroup)_inflater.inflate(R.layout.downloadinginventory, null);
            _programContainer.addView(cache);
            ProgramAndUI cacheAndUI = new ProgramAndUI();
            cacheAndUI.program = d;
            cacheAndUI.completionMark = (ImageView) cache.findViewById(R.id.complete);
            cacheAndUI.errorMark = (ImageView) cache.findViewById(R.id.error);
            cacheAndUI.programText = (TextView) cache.findViewById(R.id.programText);
            cacheAndUI.loadingIndicator = (LoadingIndicator) cache.findViewById(R.id.loadingIndicator);
            cacheAndUI.skipButton = (Button) cache.findViewById(R.id.skip);

            cacheAndUI.programText.setText(d.Name);
            itemsToDownload.add(cacheAndUI);
            queue.add(cacheAndUI);

        }
        // Loads the programs one at a time; each load calls this action again when it finishes
        new IAction() {
            @Override
            public void Do() {
                // With an empty program list this branch runs at once, ending the log section and
                // closing the dialog before any download.
                if(queue.size() == 0) {
                    _logging.End("Download Offline Inventory");
                    ContinueOn();
                }else{
                    // Passing this action as the callback makes each finished or skipped program
                    // trigger the next poll, so the next program starts only after the current one
                    // reports back or is skipped.
                    LoadProgram(queue.poll(),this);
                }
            }
        }.Do();
    }

    private void LoadProgram(ProgramAndUI programAndUI, IAction onComplete) {
        DataCacheProgram cache = programAndUI.program;
        programAndUI.loadingIndicator.setVisibility(View.VISIBLE);
        programAndUI.completionMark.setVisibility(View.GONE);
        programAndUI.errorMark.setVisibility(View.GONE);
        programAndUI.skipButton.setVisibility(View.VISIBLE);
        _task = new SimpleTask(_context) {
            @Override
            public void Run() throws Exception {

                // A missing write permission becomes an exception, so the program lands in the
                // failed branch of onComplete like any other download error.
                if (PermissionsHelper.CheckWriteExternalStoragePermissions(_context, WRITE_OFFLINE_CACHE, "Exampleco Offline")){
                    _offlineCacheService.GetFor(cache.Name, cache.Url);
                } else {
                    throw new Exception("Storage write permission not granted");
                }
            }
            @Override
            public void onComplete(Throwable e) {
                // Complete is also set on failure, so failed programs count as done in the
                // progress bar.
                programAndUI.Complete =true;
                UpdateProgressBar();
                if (e != null) {
                    _logging.Log("Offline Cache", "Failed to Download " + cache.Name ,e);
                    failedDownloads.add(programAndUI.program);
                    programAndUI.errorMark.setVisibility(View.VISIBLE);
                    programAndUI.completionMark.setVisibility(View.GONE);
                    programAndUI.loadingIndicator.setVisibility(View.GONE);
                    programAndUI.skipButton.setVisibility(View.GONE);
                }
                else{
                    programAndUI.completionMark.setVisibility(View.VISIBLE);
                    programAndUI.loadingIndicator.setVisibility(View.GONE);
                    programAndUI.errorMark.setVisibility(View.GONE);
                    programAndUI.skipButton.setVisibility(View.GONE);
                }
                // The next program is started only after this row has been updated, whether or not
                // the download failed.
                onComplete.Do();
            }
        };
        _task.executeInParallel();
        // Skipping does not set Complete, so the program's size is not added to completed
        // progress. It cancels the current task and moves straight on to the next program.
        programAndUI.skipButton.setOnClickListener(v -> {
            programAndUI.errorMark.setVisibility(View.GONE);
            programAndUI.completionMark.setVisibility(View.INVISIBLE);
            programAndUI.loadingIndicator.setVisibility(View.GONE);
            programAndUI.skipButton.setVisibility(View.GONE);
            CancelCurrentTask();
            onComplete.Do();
        });
    }
    private void UpdateProgressBar()
    {
        // Progress is weighted by program size. With sizes 30 and 70 and only the first complete,
        // 30 / 100 * 100 gives 30. If all sizes are zero the division yields NaN, which the int
        // cast turns into 0.
        float totalSize = 0f;
        float completedSize = 0f;
        for(ProgramAndUI p : itemsToDownload){
            totalSize += (float)p.program.Size;
            if(p.Complete) {
                completedSize += (float)p.program.Size;
            }
        }
        _progressBar.setProgress((int)((completedSize / totalSize) * 100f));
    }

    private void ContinueOn() {
        // Any running task is cancelled before the dialog is dismissed and the handler runs.
        CancelCurrentTask();
        _dialog.dismiss();
        if (_completeHandler != null) {
            _completeHandler.Do();
        }
    }

    private void CancelCurrentTask() {
        // Only a task that is still in progress is cancelled, passing true to cancel.
        if(_task != null && _task.isInProgress()) {
            _task.cancel(true);
        }
    }
}
