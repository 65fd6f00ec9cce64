/*
 * Shows a dialog that lists the view model's invalid offline items and lets the user resolve or
 * discard each one. The constructor inflates the layout and binds an IssueListAdapter over the
 * view model's list. Show builds and stores _alertDialog, so Show must run before any row is
 * tapped, because the click handlers and RemoveEntry dismiss that dialog. Tapping a row calls the
 * issue's ResolveIssue, and the remove icon asks for confirmation and then abandons the changes on
 * a background thread. Either path ends in RemoveEntry, which drops the issue and closes the
 * dialog once the list is empty.
 */
package com.solrerix.tablet2.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IAction;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.FormProvider;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.DashboardViewModel_Offline;

import java.util.ArrayList;

public class IssuesPopup {
    android.app.AlertDialog _alertDialog;
    Activity _activity;
    @Inject
    FeedbackService _feedback;
    @Inject
    LoggingService _logging;
    @Inject
    OfflineDocumentsSQLRepository _docRepo;
    @Inject
    FormProvider _formProvider;

    DashboardViewModel_Offline _viewModel;
    View _rootLayout;
    ListView _issuesList;
    Point _displaySize;
    IAction _retryListener;

    /**
     * Injects the annotated fields first, then inflates the layout without a parent, because the
     * AlertDialog hosts it later through setView.
     */
    public IssuesPopup(Activity activity, DashboardViewModel_Offline viewModel) {
        _viewModel = viewModel;
        _activity = activity;
        AndroidHelperMethods.RoboInject(activity, this);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.activity_issues, null);
        _issuesList = (ListView)_rootLayout.findViewById(R.id.issues_list);

        Display display = activity.getWindowManager().getDefaultDisplay();
        _displaySize = new Point();
        display.getSize(_displaySize);

        // The adapter is built over the view model's own list, so adapter removals change that
        // list as well.
        IssueListAdapter adapter = new IssueListAdapter(activity, _viewModel.getInvalidItems());
        _issuesList.setAdapter(adapter);
        _issuesList.setOnItemClickListener(List_OnClick);
    }

    /**
     * Each call builds a new dialog over the same root layout and replaces _alertDialog.
     */
    public AlertDialog Show() {
        AlertDialog.Builder dialogBuilder =  new AlertDialog.Builder(_activity);
        dialogBuilder.setView(_rootLayout);

        dialogBuilder.setNegativeButton("Cancel", (d, e) -> { });

        // The Retry button exists only if setOnRetryListener was called before this Show call.
        if (_retryListener != null) {
            dialogBuilder.setPositiveButton("Retry", (d, e) -> _retryListener.Do());
        }

        _alertDialog = dialogBuilder.create();
        _alertDialog.show();

        return _alertDialog;
    }

    public void setOnRetryListener(IAction listener) {
        _retryListener = listener;
    }

    /* includes logic for automatically closing the popup once no issues remain.
     */
    final void RemoveEntry(OfflineIssue issue) {
        // Removes the issue through the adapter so the list view refreshes. When the count reaches
        // zero, the dialog is dismissed and the view model recounts its records.
        ArrayAdapter adapter = ((ArrayAdapter)_issuesList.getAdapter());
        adapter.remove(issue);
        if (adapter.getCount() == 0) {
            _alertDialog.dismiss();
            _viewModel.RefreshRecordCounts();
        }
        // The adapter normally shares the view model's list, so its remove above already covered it.
        if (_viewModel.getInvalidItems() != ((IssueListAdapter) adapter)._arrayList) {
            _viewModel.getInvalidItems().remove(issue);
        }
    }

    /**
     * An issue whose resolution starts an activity closes this popup first and is recorded in the
     * view model, with a request to reopen the popup on return. Its row is kept, so only issues
     * resolved in place are removed in the completion callback.
     */
    AdapterView.OnItemClickListener List_OnClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            OfflineIssue itemAtPosition = (OfflineIssue) _issuesList.getItemAtPosition(i);
            if(itemAtPosition.doesResolutionStartAnActivity()){
                _alertDialog.dismiss();
                _viewModel.setReOpenIssuesPopupOnReturn(true);
                _viewModel.setIssueBeingResolvedByActivity(itemAtPosition);
            }

            itemAtPosition.ResolveIssue(_activity, () -> {
                if (!itemAtPosition.doesResolutionStartAnActivity()) {
                    RemoveEntry(itemAtPosition);
                }
            });
        }
    };

    private class IssueListAdapter extends ArrayAdapter<OfflineIssue> {
        private ArrayList<OfflineIssue> _arrayList;
        private Activity _activity;

        public IssueListAdapter(Activity context, ArrayList<OfflineIssue> list) {
            super(context, R.layout.multiselect_item, list);
            _activity = context;
            int y = _displaySize.x;
            _arrayList = list;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            IssueListAdapter adapter = this;
            View rowView = view;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.issues_listitem, null);
            }

            OfflineIssue item = _arrayList.get(i);
            TextView ix_module = (TextView) rowView.findViewById(R.id.issue_item_module);
            ix_module.setText(item.getErrorCategory());

            TextView ix_ID = (TextView) rowView.findViewById(R.id.issue_item_id);
            ix_ID.setText(item.getErrorText());

            ImageView ix_remove = (ImageView) rowView.findViewById(R.id.issue_remove);
            // Each bind sets a new click listener. The captured position i is resolved with
            // getItem only when the icon is clicked.
            ix_remove.setOnClickListener(v -> {
                OfflineIssue selectedItem = adapter.getItem(i);
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(_activity);
                dialog.setTitle("Discard Changes");
                String message = "Are you sure you want to discard changes?";
                // The extra note appears only for issue types whose discarded changes are logged,
                // and OfflineDocumentIssue reports false.
                if (selectedItem.areDiscardChangesLogged())
                    message += "\r\n" + "\r\n" + "Note: Discarded changes will be logged.";
                dialog.setMessage(message);
                // RemoveEntry runs only if AbandonChanges finishes without throwing, because the
                // background task skips onComplete on error.
                dialog.setPositiveButton("Yes", (dialog1, which) -> selectedItem.AbandonChangesOnBackgroundThread(() -> IssuesPopup.this.RemoveEntry(selectedItem)));
                dialog.setNegativeButton("No", (dialog12, which) -> dialog12.dismiss());
                dialog.show();
            });
            return rowView;
        }
    }
}
