/*
 * Activity that shows a ConflictCompareView for one offline record and lets the user save the
 * chosen resolutions. The record's offline key ID comes from an intent extra and is handed to the
 * view model before its data is loaded. The action-bar menu shows a save item and a loading item
 * according to the view model's CanSave and IsLoading properties. Saving is refused until the
 * compare view reports every conflict resolved; after a save the activity closes.
 */
package com.solrerix.tablet2.offline;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;
import com.solrerix.android.core.binding.BindableActivity;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.DashboardActivity;
import com.solrerix.tablet2.ui.log.LogActivity;

public class ConflictResolutionActivity extends BindableActivity<ConflictResolutionViewModel> {
    /**
     * Intent extra key under which callers pass the int offline key ID.
     */
    public final static String EXTRA_OFFLINEKEYID = "com.solrerix.ConflictResolutionActivity.offlineKeyID";
    @Inject
    FeedbackService _feedback;
    @Inject
    LoggingService  _logging;
    private ConflictCompareView _compareView;

    @Override
    protected Class<ConflictResolutionViewModel> getTypeForReflection() {
        return ConflictResolutionViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conflictresolution);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        _compareView = (ConflictCompareView) findViewById(R.id.conflictComparer);
        // Bind runs after setContentView, because findViewById needs the inflated layout.
        _compareView.Bind(ViewModel);
    }

    @Override
    protected void initializeNewViewModel(ConflictResolutionViewModel viewModel) {
        Bundle extras = getIntent().getExtras();

        // When extras exist but lack the key, no ID is set and loading still proceeds.
        if (extras != null) {
            if (extras.containsKey(EXTRA_OFFLINEKEYID)) {
                int offlineKeyID = extras.getInt(EXTRA_OFFLINEKEYID);
                viewModel.setOfflineKeyID(offlineKeyID);
            }
        } else {
            // Missing extras mean no record can be identified, so the user is told, the problem is
            // logged and the activity closes.
            _feedback.InformUser("Unable to open conflict resolution screen. See log for details.");
            _logging.Log("Offline", "Conflict Resolution", "Unable to view", "Extras Expected");
            finish();
        }

        // Loading is requested in both branches, after finish() as well.
        ViewModel.EnsureDataLoaded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conflictresolution, menu);

        // The save and loading items show or hide as CanSaveProperty and IsLoadingProperty change.
        bindVisibility(menu, R.id.save, ConflictResolutionViewModel.CanSaveProperty);
        bindVisibility(menu, R.id.loading, ConflictResolutionViewModel.IsLoadingProperty);
        LoadingIndicator li = (LoadingIndicator) menu.findItem(R.id.loading).getActionView();

        ViewModel.addPropertyChangedHandler(ConflictResolutionViewModel.IsLoadingProperty, (PropertyDef<Boolean> def, Boolean oldValue) -> {});

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Tells the caller that the user navigated back to the dashboard.
                setResult(DashboardActivity.RETURNING_TO_DASHBOARD);
                ConflictResolutionActivity.this.finish();
                break;
            case R.id.menu_log:
                Intent logViewerIntent = new Intent(this, LogActivity.class);
                startActivityForResult(logViewerIntent, 0);
                break;
            case R.id.save:
                // Guard checked in the view, not the model, because resolution state lives in the
                // row checkboxes.
                if (_compareView.areAllConflictsResolved()) {
                    final ConflictResolutionActivity self = this;
                    // The activity closes only when Save invokes this callback.
                    ViewModel.Save(() -> {
                        self.finish();
                    });
                } else {
                    _feedback.InformUser("Please resolve all outstanding conflicts before attempting save.");
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


}
