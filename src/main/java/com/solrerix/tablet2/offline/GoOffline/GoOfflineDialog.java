/*
 * Shows a progress dialog while five injected offline data providers download data one after
 * another. The constructor injects dependencies, registers one shared progress callback with every
 * provider and inflates the layout; Show builds and displays the dialog, then starts the chain of
 * providers, each passed the next one's start as its callback and the last passed OnComplete. Each
 * progress change recomputes a weighted overall percentage and a status line. The Cancel button
 * cancels all providers' tasks and dismisses the dialog, and the completion listener, if set, runs
 * after the final provider.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.core.IAction;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.services.LoggingService;

public class GoOfflineDialog {
    @Inject
    OfflineFormDataProvider _offlineFormDataProvider;
    @Inject
    OfflineViewDataProvider _offlineViewDataProvider;
    @Inject
    OfflineDashboardDataProvider _offlineDashboardDataProvider;
    @Inject
    OfflinePluginDataProvider _offlinePluginDataProvider;
    @Inject
    OfflineModuleDataProvider _offlineChunkProvider;
    @Inject
    LoggingService _logging;
    FetchTask<Void> _persistTask;

    private final Context _context;
    private View _rootLayout;
    private TextView _loadingText;
    private TextView _loadingPercent;
    private ProgressBar _progressBar;
    private AlertDialog _dialog;

    IAction _completeHandler;
    /**
     * A null task counts as not persisting.
     */
    private boolean isCurrentlyPersisting() { return _persistTask != null && _persistTask.isInProgress(); }

    public GoOfflineDialog(Context context) {
        _context = context;
        // Injection must happen before the provider fields are used just below, or they would
        // still be null.
        AndroidHelperMethods.RoboInject(_context, this);

        // All five providers share one callback, so a progress change in any of them triggers a
        // full recompute in UpdateUI.
        _offlineDashboardDataProvider.setOnProgressChangedHandler(OnProgressChanged);
        _offlineViewDataProvider.setOnProgressChangedHandler(OnProgressChanged);
        _offlineFormDataProvider.setOnProgressChangedHandler(OnProgressChanged);
        _offlineChunkProvider.setOnProgressChangedHandler(OnProgressChanged);
        _offlinePluginDataProvider.setOnProgressChangedHandler(OnProgressChanged);

        Initialize();
    }

    private IAction OnProgressChanged = () -> UpdateUI();

    private IAction OnComplete = new IAction() {
        @Override
        public void Do() {
            // The final UpdateUI runs before the listener so the dialog reflects the finished
            // state before the listener is notified.
            System.gc();
            UpdateUI();
            if(_completeHandler != null)
                _completeHandler.Do();
        }
    };

    private void Initialize() {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.dialog_goingoffline, null);
        _loadingText = (TextView)_rootLayout.findViewById(R.id.loadingText);
        _loadingPercent = (TextView)_rootLayout.findViewById(R.id.loadingPercent);
        _progressBar = (ProgressBar)_rootLayout.findViewById(R.id.progressBar);
    }

    private void UpdateUI() {
        // The weights sum to 1.0, so with each getProgress in 0..1 the result stays in 0..1; e.g.
        // dashboard and chunks done with the rest at 0 gives 0.10 + 0.20 = 0.30, shown as 30%.
        float overallProgress =
                (_offlineDashboardDataProvider.getProgress() * .10f)
                        + (_offlineChunkProvider.getProgress() * .20f)
                        + (_offlineViewDataProvider.getProgress() * .20f)
                        + (_offlineFormDataProvider.getProgress() * .20f)
                        + (_offlinePluginDataProvider.getProgress() * .30f);
        int percentage = Math.round(overallProgress * 100);
        // The label's current number is parsed back and used as a floor, so the shown percentage
        // never drops; e.g. label 45% and a new value of 0.42 still shows 45. The label text must
        // hold digits with an optional % sign, or parseInt throws.
        int nativePercentage = Integer.parseInt(_loadingPercent.getText().toString().replace("%", ""));

        percentage = Math.max(percentage, nativePercentage);

        _progressBar.setProgress(percentage);
        _loadingText.setText(getCurrentTask());
        _loadingPercent.setText(percentage + "%");
    }

    private String getCurrentTask(){
        // Checks run in a fixed priority order, and a provider flagged wasError keeps its task
        // text shown even when it is no longer in progress.
        if(_offlineDashboardDataProvider.isInProgress() || _offlineDashboardDataProvider.wasError) {
            return _offlineDashboardDataProvider.getCurrentTask();
        } else if(_offlineViewDataProvider.isInProgress() || _offlineViewDataProvider.wasError) {
            return _offlineViewDataProvider.getCurrentTask();
        } else if(_offlineFormDataProvider.isInProgress() || _offlineFormDataProvider.wasError) {
            return _offlineFormDataProvider.getCurrentTask();
        } else if(_offlineChunkProvider.isInProgress() || _offlineChunkProvider.wasError) {
            return _offlineChunkProvider.getCurrentTask();
        } else if(isCurrentlyPersisting()) {
            return "Download Complete, Persisting...";
        } else if(_offlinePluginDataProvider.isInProgress() || _offlinePluginDataProvider.wasError) {
            return _offlinePluginDataProvider.getCurrentTask();
        } else if(_offlineDashboardDataProvider.isDone() && _offlineChunkProvider.isDone() && _offlinePluginDataProvider.isDone() && _offlineViewDataProvider.isDone() && _offlineFormDataProvider.isDone()) {
            return "Done!";
        } else {
            return "Initializing...";
        }
    }

    public void setOnCompleteListener(IAction completeHandler) {
        _completeHandler = completeHandler;
    }

    public void Show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        builder.setView(_rootLayout);
        // With setCancelable(false), back presses and outside taps do not close the dialog, so
        // closing goes through the Cancel button, which also stops the downloads.
        builder.setCancelable(false);

        builder.setNegativeButton("Cancel", (dialog, which) -> {
            cancelTasks();
            dismiss();
        });

        _dialog = builder.create();
        _dialog.show();

        BeginDownload();
    }

    private void BeginDownload() {
        // The callbacks nest so the providers run in order: dashboard, chunks, plugins, views,
        // then forms, with OnComplete last; a provider starts only when its predecessor invokes
        // its callback.
        _offlineDashboardDataProvider.BeginPopulation(() ->
                _offlineChunkProvider.BeginPopulation(() ->
                        _offlinePluginDataProvider.BeginPopulation(() ->
                                _offlineViewDataProvider.BeginPopulation(() ->
                                        _offlineFormDataProvider.BeginPopulation(OnComplete)))));
    }

    public void dismiss() {
        // Guards against dismiss being called before Show has created the dialog.
        if(_dialog != null)
            _dialog.dismiss();
    }

    public void cancelTasks() {
        // All five providers are cancelled, not just the active one, since the chain may be at any
        // stage.
        _offlineDashboardDataProvider.cancelTasks();
        _offlineViewDataProvider.cancelTasks();
        _offlineFormDataProvider.cancelTasks();
        _offlineChunkProvider.cancelTasks();
        _offlinePluginDataProvider.cancelTasks();
    }
}
