/*
 * On create, the activity gathers the injected repositories into one list and shows their table
 * names. A tap on a name starts a FetchTask that reads that table, then fills the right-hand list
 * with an SQLRepositoryEntryListAdapter and puts the row count in the title. Only one read is kept
 * in _rowsTask: a new tap or onDestroy calls cancel on it. The tapped position indexes
 * _repositories directly, so the name list and the repository list must keep the same order.
 */
package com.solrerix.tablet2.ui.data.inspection;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.ui.ContextTrackingActivity;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.repositories.MapServiceDetailLayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineInspectionTypeSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineLayerSQLRepository;
import com.solrerix.tablet2.gis.repositories.OfflineMapInfoSQLRepository;
import com.solrerix.tablet2.offline.OfflineDataFacilitator;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.LogEntryRepository;
import com.solrerix.tablet2.repositories.OfflineReportSQLRepository;
import com.solrerix.tablet2.repositories.OfflineURLPluginFrameItemRepository;
import com.solrerix.tablet2.repositories.OfflineVersionInfoRepository;
import com.solrerix.tablet2.repositories.RestClientSettingsSQLRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.modules.ModuleInfoSQLRepository;

import java.util.ArrayList;

import roboguice.inject.InjectView;

/**
 * The data inspector: the app's SQL repositories on the left, the rows of the chosen one on the
 * right. Read only; rows are read off the UI thread, without their blob columns.
 */
public class DataViewerActivity extends ContextTrackingActivity {

	/**
	 * GetRepositories reads these fields in onCreate, after super.onCreate, to build the fixed
	 * part of the list behind the facilitator's own repositories.
	 */
	@Inject
	OfflineDataFacilitator _offlineDataFacilitator;
	@Inject
	DataLifeRepository _lifeRepo;
	@Inject
	DataOwnerRepository _ownerRepo;
	@Inject
	LogEntryRepository _logRepo;
	@Inject
	RestClientSettingsSQLRepository _clientSettingsRepo;
	@Inject
	UserSettingsSQLRepository _userSettingsRepo;
	@Inject
	ModuleInfoSQLRepository _moduleInfoRepo;
	@Inject
	OfflineVersionInfoRepository _versionInfoRepo;
	@Inject
	OfflineReportSQLRepository _reportRepo;
	@Inject
	OfflineURLPluginFrameItemRepository _urlPluginRepo;
	@Inject
	OfflineInspectionTypeSQLRepository _offlineInspectionTypeRepo;
	@Inject
	OfflineMapInfoSQLRepository _offlineMapInfoRepo;
	@Inject
	OfflineLayerSQLRepository _offlineLayerRepo;
	@Inject
	MapServiceDetailLayerSQLRepository _mapServiceDetailLayerRepo;
	@Inject
	FeedbackService _feedback;
	@Inject
	LoggingService _logging;

	@InjectView(R.id.data_viewer_repositories)
	private ListView _repositoryList;
	@InjectView(R.id.data_viewer_title)
	private TextView _title;
	@InjectView(R.id.data_viewer_loading)
	private LoadingIndicator _loading;
	@InjectView(R.id.data_viewer_rows)
	private ListView _rowList;

	/**
	 * Built once in onCreate and in the same order as the table names in the adapter, so a clicked
	 * position maps straight to its repository.
	 */
	private ArrayList<SQLRepository> _repositories;
	/**
	 * The read most recently started. It is not cleared when that read finishes, so a later cancel
	 * may land on a task that is already done.
	 */
	private FetchTask<?> _rowsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_viewer);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle("Data Inspector");
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		_repositories = GetRepositories();

		ArrayList<String> tableNames = Linq.Select(_repositories, repository -> repository.get_tableName());
		// simple_list_item_activated_1 with single choice mode keeps the tapped table shown as
		// activated while its rows are on the right.
		_repositoryList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, tableNames));
		_repositoryList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_repositoryList.setOnItemClickListener((parent, view, position, id) -> ShowRowsOf(_repositories.get(position)));
	}

	/**
	 * The offline store's repositories first, in their own order, then the others the app keeps.
	 * Each repository is listed once.
	 */
	private ArrayList<SQLRepository> GetRepositories() {
		// Copied into a new list, so adding the other repositories leaves the facilitator's
		// collection as it was.
		ArrayList<SQLRepository> repositories = new ArrayList<>(_offlineDataFacilitator.GetRepositories());

		SQLRepository[] others = new SQLRepository[] { _lifeRepo, _ownerRepo, _logRepo, _clientSettingsRepo,
				_userSettingsRepo, _moduleInfoRepo, _versionInfoRepo, _reportRepo, _urlPluginRepo,
				_offlineInspectionTypeRepo, _offlineMapInfoRepo, _offlineLayerRepo, _mapServiceDetailLayerRepo };
		for (SQLRepository repository : others) {
			// Null fields are skipped, and contains uses equals, so a repository the facilitator
			// already gave keeps its first position. For example, if the facilitator returns the
			// log repository, _logRepo is passed over here and the table appears once.
			if (repository != null && !repositories.contains(repository))
				repositories.add(repository);
		}
		return repositories;
	}

	private <T> void ShowRowsOf(final SQLRepository<T> repository) {
		// Asks the previous read to stop before one starts for the newly chosen table.
		if (_rowsTask != null)
			_rowsTask.cancel(true);

		final String tableName = repository.get_tableName();
		_title.setText(tableName);
		// The old rows are removed and the indicator is shown at once, so the previous table's
		// rows never sit under the new title while loading.
		_rowList.setAdapter(null);
		_loading.setVisibility(View.VISIBLE);

		FetchTask<ArrayList<T>> task = new FetchTask<ArrayList<T>>(this) {
			@Override
			protected ArrayList<T> Get() throws Exception {
				// The table is read off the UI thread. A failure is expected back as result.Error,
				// which resultReceived checks.
				return repository.GetAllExceptBlobs();
			}

			@Override
			protected void resultReceived(FetchTaskResult<ArrayList<T>> result) {
				// Hidden on both outcomes, before the error check, so a failed read does not leave
				// the indicator spinning.
				_loading.setVisibility(View.GONE);
				if (result.Error != null) {
					// The user gets a short message, and the details go to the log under the Data
					// Inspector tag.
					_feedback.InformUser("Unable to read " + tableName + ". See log for details.");
					_logging.Log("Data Inspector", "Read " + tableName, result.Error);
					return;
				}

				// Example: 42 rows set the title to the table name followed by " (42 rows)".
				_title.setText(tableName + " (" + result.Value.size() + " rows)");
				_rowList.setAdapter(new SQLRepositoryEntryListAdapter<T>(DataViewerActivity.this, repository, result.Value));
			}
		};
		// Stored before the read starts, so a tap right after can still cancel it.
		_rowsTask = task;
		task.executeInParallel();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate just finishes this activity rather than navigating to a
		// parent screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// A read still in flight is cancelled along with the activity.
		if (_rowsTask != null)
			_rowsTask.cancel(true);
		super.onDestroy();
	}
}
