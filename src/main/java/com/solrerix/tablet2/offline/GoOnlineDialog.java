/*
 * Shows a progress dialog while UploadCallTracker runs its upload, and hands any collected issues
 * to a completion listener. The constructor injects the tracker, subscribes to its progress
 * changes and inflates the layout once. Show builds and displays the dialog, then starts the
 * upload. Each progress change refreshes the bar, the task label and the percentage. The cancel
 * button cancels the tracker's tasks and dismisses the dialog.
 */
package com.solrerix.tablet2.offline;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.core.IAction;
import com.solrerix.core.IActionT;
import com.solrerix.tablet2.R;

import java.util.ArrayList;

public class GoOnlineDialog
{
    @Inject UploadCallTracker _uploadTracker;
    private AlertDialog _dialog;
    private View _rootLayout;
    private ProgressBar _progressBar;
    private TextView _loadingText;
    private TextView _headerText;
    private TextView _loadingPercent;
    FetchTask<Void> _persistTask;
    IActionT<GoOnlineEventArgs> _completeHandler;
    private final Context _context;

    public void setHeaderText(String text) {
        _headerText.setText(text);
    }

    /**
     * Non-static inner class, so every instance is tied to a GoOnlineDialog.
     */
    public class GoOnlineEventArgs
    {
        public ArrayList<OfflineIssue> Issues = new ArrayList<OfflineIssue>();
    }

    public GoOnlineDialog(Context context)
    {
        _context = context;

        AndroidHelperMethods.RoboInject(context, this);
        _uploadTracker.setOnProgressChangedHandler(this.OnProgressChanged);

        Initialize();
    }

    private void Initialize()
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.dialog_goingonline, null);
        _loadingText = (TextView) _rootLayout.findViewById(R.id.loadingText);
        _loadingPercent = (TextView) _rootLayout.findViewById(R.id.loadingPercent);
        _headerText = (TextView) _rootLayout.findViewById(R.id.headerText);
        _progressBar = (ProgressBar) _rootLayout.findViewById(R.id.progressBar);

        Button cancelButton = (Button) _rootLayout.findViewById(R.id.cancelUpload);
        cancelButton.setOnClickListener(cancel_click);
    }

    /**
     * Java runs field initializers before the constructor body, so this is already non-null when
     * the constructor registers it with the tracker.
     */
    private IAction OnProgressChanged = ()->
    {
        UpdateUI();
    };

    View.OnClickListener cancel_click = (view)->
    {
        cancelTasks();
        dismiss();
    };

    private void UpdateUI()
    {
        // The tracker reports a fraction, which becomes a whole percentage; for example, 0.456
        // becomes 46.
        final int progressPercent = Math.round(_uploadTracker.getProgress() * 100);
        // The percentage currently shown is read back from the label with "%" stripped, so the
        // label must always hold a plain integer. If "60%" is shown and the tracker reports 0.4,
        // the display stays at 60.
        final int maxPercentPercieved = Integer.parseInt(_loadingPercent.getText().toString().replace("%", ""));
        final int percent = Math.max(progressPercent, maxPercentPercieved); //forces the shown progress to be cumulative

        _progressBar.setProgress(percent);
        _loadingText.setText(getCurrentTask());
        _loadingPercent.setText(percent + "%");
    }

    private String getCurrentTask()
    {
        // An in-progress tracker supplies its own task label, a finished one gives "Done!", and
        // any other state gives "Initializing...".
        if (_uploadTracker.isInProgress()) return _uploadTracker.getCurrentTask();
        else if (_uploadTracker.isDone()) return "Done!";
        else return "Initializing...";

    }

    public void setOnCompleteListener(IActionT<GoOnlineEventArgs> handler)
    {
        _completeHandler = handler;
    }

    public void Show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_context);
        // Not cancelable, so the back button does not close it. Only the cancel button or
        // dismiss() does.
        builder.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(_context);
        builder.setView(_rootLayout);

        _dialog = builder.create();
        _dialog.show();

        BeginUpload();
    }

    private void BeginUpload()
    {
        final GoOnlineDialog outer = this;
         // When population completes, the tracker's Issues are copied into fresh event args for
         // the listener. With no listener set, nothing happens, and the dialog is not dismissed
         // here in either case.
         _uploadTracker.BeginPopulation(() -> {

            if (outer._completeHandler != null)
            {
                GoOnlineEventArgs e = new GoOnlineEventArgs();
                e.Issues.addAll(outer._uploadTracker.Issues);

                outer._completeHandler.Do(e);
            }
        });
    }

    public void dismiss()
    {
        // The null check lets dismiss be called safely before Show has created the dialog.
        if (_dialog != null)
        {
            _dialog.dismiss();
        }
    }

    public void cancelTasks()
    {
        _uploadTracker.cancelTasks();
    }
}
