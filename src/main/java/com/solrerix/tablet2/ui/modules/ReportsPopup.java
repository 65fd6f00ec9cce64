/*
 * Shows a dialog listing reports, loaded either from the server through ReportProvider or from an
 * OfflineModuleView, and lets the user view or email each report. Both constructors inflate the
 * same layout and keep the shown dialog in _alertDialog. FinishLoading then binds the list. The
 * adapter's view tap leads to LoadReportOnline, which downloads a PDF, saves it and opens it
 * through a chooser. The email tap leads to GatherEmailInformation, which sends the request now
 * or, offline, stores it in OfflineReportSQLRepository; the email paths finish in
 * CloseEmailDialog, which shares _emailDialog and _reportAdapter with the rest of the class.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.core.HelperMethods;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.core.Report;
import com.solrerix.rest.core.ReportProvider;
import com.solrerix.rest.core.ReportRun;
import com.solrerix.tablet2.FileProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.DataOwnerRepository;
import com.solrerix.tablet2.repositories.OfflineReportSQLRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineModuleView;
import com.solrerix.tablet2.services.LoggingService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class ReportsPopup {
	/**
	 * These injected services are filled by AndroidHelperMethods.RoboInject in each constructor
	 * and can only be used after that call.
	 */
	@Inject LoggingService _logging;
	@Inject FeedbackService _feedback;
	@Inject DataLifeRepository _lifeRepo;
	@Inject DataOwnerRepository _ownerRepo;
	@Inject OfflineReportSQLRepository _offlineReportSQLRepository;
	@Inject ReportProvider _reportProvider;

	/**
	 * _alertDialog holds the report list dialog and _emailDialog the dialog from
	 * ReportInformationCollector; CloseDialog dismisses both.
	 */
	AlertDialog _alertDialog;
	AlertDialog _emailDialog;
	private OfflineModuleView _offlineModuleView;

	private String _reportsURL;
	private ReportPopupListAdapter _reportAdapter;
	/**
	 * IDs the reports apply to; they are joined with commas, so [3, 7] becomes "3,7", when a
	 * report is downloaded or emailed.
	 */
	private ArrayList<Integer> _selectedIDs;
	private Context _context;
	private boolean _isOffline;

	private View _rootLayout;
	private LoadingIndicator _progress;
	private ListView _reportsList;
	/**
	 * Set only by the offline constructor and attached to queued email runs through
	 * setNewOfflineIDs.
	 */
	private ArrayList<Integer> _offlineNewObjectIDs;

	public ReportsPopup(Context context, String reportsURL, ArrayList<Integer> selectedIDs) {
		_context = context;
		_isOffline = false;
		_reportsURL = reportsURL;
		_selectedIDs = selectedIDs;

		// Injection comes before loading because the fetch task and its result handlers use the
		// injected provider, feedback and logging services.
		AndroidHelperMethods.RoboInject(_context, this);
		LayoutInflater layoutInflater = (LayoutInflater)_context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_rootLayout = layoutInflater.inflate(R.layout.reports_popup, null);
		_reportsList = (ListView)_rootLayout.findViewById(R.id.reports_listview);
		_progress = (LoadingIndicator)_rootLayout.findViewById(R.id.progress);

		_progress.setVisibility(View.VISIBLE);
		// LoadReportsOnline starts the fetch while its argument is evaluated; BeginLoading then
		// builds the dialog, whose Cancel button can stop that same task.
		BeginLoading(LoadReportsOnline());
	}

	/**
	 * Reports come from offlineModuleView, and its ReportsURL is still kept because emailed runs
	 * carry it as PostURL.
	 */
	public ReportsPopup(Context context, OfflineModuleView offlineModuleView, ArrayList<Integer> selectedIDs, ArrayList<Integer> offlineNewObjectIDs) {
		_context = context;
		_isOffline = true;
		_offlineModuleView = offlineModuleView;
		_reportsURL = offlineModuleView.ReportsURL;
		_selectedIDs = selectedIDs;
		_offlineNewObjectIDs = offlineNewObjectIDs;
		AndroidHelperMethods.RoboInject(_context, this);
		LayoutInflater layoutInflater = (LayoutInflater)_context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_rootLayout = layoutInflater.inflate(R.layout.reports_popup, null);
		_reportsList = (ListView)_rootLayout.findViewById(R.id.reports_listview);
		_progress = (LoadingIndicator)_rootLayout.findViewById(R.id.progress);

		_progress.setVisibility(View.VISIBLE);
		// Unlike the online path, this builds the dialog, shows it and binds the list in one call,
		// with no background task.
		LoadReportsOffline();
	}

	private void BeginLoading(final FetchTask<RESTCallResult<ArrayList<Report>>> task) {
		_progress.setVisibility(View.VISIBLE);
		Show(task);
	}

	/**
	 * The positive button starts as Cancel so the user can abort a running fetch, and
	 * FinishLoading relabels it Close once the list is bound. Touches outside the dialog are
	 * ignored, so only the button closes it.
	 */
	private void Show(final FetchTask<RESTCallResult<ArrayList<Report>>> task) {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(_rootLayout);
		builder.setPositiveButton("Cancel", (dialog, which) -> {
			if (task != null && task.isInProgress()) {
				task.cancel(true);
			}
		});
		_alertDialog = builder.create();
		_alertDialog.setCanceledOnTouchOutside(false);
		_alertDialog.show();
	}


	public void LoadReportsOffline() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setView(_rootLayout);
		// The listener is empty because an AlertDialog button already dismisses its dialog when
		// clicked.
		builder.setPositiveButton("Close", (dialog, which) -> {

		});
		_alertDialog = builder.create();
		_alertDialog.setCanceledOnTouchOutside(false);
		_alertDialog.show();
		// FinishLoading reads the positive button, and AlertDialog only returns it once the dialog
		// is shown, so this call must stay after show().
		FinishLoading(_offlineModuleView.getOfflineReports());
	}

	final boolean _isNougatOrGreater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

	private void HackOurWayOutOfUsingContentScheme() {
		if (Build.VERSION.SDK_INT > 23) {
			try {
				Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				method.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Chains two background tasks. The first downloads the report for the selected IDs. The second
	 * writes the bytes to a PDF file, turns it into a content URI and closes the list dialog
	 * before opening a viewer. A failure in the first step shows a message and closes the dialog
	 * without starting the second.
	 */
	public void LoadReportOnline(final Report selectedReport) {
		_progress.setVisibility(View.VISIBLE);
		new FetchTask<RESTCallResult<ByteArrayOutputStream>>(_context) {
			@Override
			protected RESTCallResult<ByteArrayOutputStream> Get()  throws Exception{
				ReportRun run = new ReportRun();
				// The report is identified by its AutoNumber, sent as a string.
				run.ReportId = String.valueOf(selectedReport.AutoNumber);
				run.SelectedIDs = TextUtils.join(",", _selectedIDs);
				return _reportProvider.DownloadReport(run,_reportsURL);
			}

			@Override
			protected void resultReceived(final FetchTaskResult<RESTCallResult<ByteArrayOutputStream>> result) {
				_progress.setVisibility(View.GONE);
				if (result.Error != null) {
					// A 403 shows the server's own error description; any other error gets a
					// generic message, and both are logged.
					if (result.Value != null && result.Value.statusCode == 403) {
						_feedback.InformUser(result.Value.CustomError.Description);
						_logging.Log("Reports", "Get Report", result.Error);
					} else {
						_feedback.InformUser("A problem occurred while attempting to get reports. See log for details.");
						_logging.Log("Reports", "Get Reports", result.Error);
					}

					CloseDialog();
					return;
				} else if (result.Value.isSuccess() == false) {
					if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
						_feedback.InformUser(result.Value.CustomError.Description);
						CloseDialog();
					} else {
						_feedback.InformUser("A problem occurred while attempting to get reports. See log for details.");
						CloseDialog();
					}
					return;
				}

				// The spinner was hidden above and is shown again for the file step.
				_progress.setVisibility(View.VISIBLE);
				new FetchTask<Uri>(_context) {
					@Override
					protected Uri Get() throws Exception {
						File parentDirectory = _context.getExternalFilesDir(null);
						// The file is named after the report, so viewing the same report again
						// writes to the same path.
						File reportFile = new File(parentDirectory,selectedReport.ReportName + ".pdf");
						// The parent directory and the empty file are only created when the file
						// is missing.
						if(!reportFile.exists()) {
							reportFile.getParentFile().mkdirs();
							reportFile.createNewFile();
						}
						HelperMethods.WriteByteArrayToFile(result.Value.Content.toByteArray(),reportFile);
						_logging.Log("Report Uri Path",reportFile.toURI().toString());
						// FileProvider with this authority turns the file into a content URI that
						// the viewer can open with the read permission granted below.
						return FileProvider.getUriForFile(_context,
								"com.solrerix.tablet2" + ".fileprovider",
								reportFile);
					}

					@Override
					protected void resultReceived(FetchTaskResult<Uri> uriResult) {
						_progress.setVisibility(View.GONE);
						CloseDialog();
						if (uriResult.Error != null) {
							_feedback.InformUser("A problem occurred while attempting to get the document. See log for details.");
							_logging.Log("Report", "Get Report", "Error while getting Report.", uriResult.Error);
						} else {
							try {
								Intent docIntent = new Intent();
								docIntent.setAction(Intent.ACTION_VIEW);
								docIntent.setDataAndType(uriResult.Value,"application/pdf");
								// NO_HISTORY asks that the viewer not stay in the history stack,
								// and the read grant lets the chosen app open the content URI.
								docIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								docIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								// Starting for a result needs an Activity, so a non-Activity
								// context lands in the ClassCastException branch; request code 200
								// tags the result returned to that activity.
								ActivityCompat.startActivityForResult((Activity)_context, Intent.createChooser(docIntent, "View or Sign Report"), 200, null);


							} catch (ActivityNotFoundException e) {
								_feedback.InformUser("No application could be found to open this file.");
							} catch (ClassCastException e) {
								_feedback.InformUser("Failed to External Application.");
								_logging.Log("Failed Cast", "Failed to Cast Context to Activity", e);
							}
						}
					}
				}.executeInParallel();
			}
		}.executeInParallel();
	}

	/**
	 * Returns the started task so the Cancel button set up in Show can cancel it.
	 */
	public FetchTask<RESTCallResult<ArrayList<Report>>> LoadReportsOnline() {
		FetchTask<RESTCallResult<ArrayList<Report>>> task = new FetchTask<RESTCallResult<ArrayList<Report>>>(_context) {
			@Override
			protected RESTCallResult<ArrayList<Report>> Get() throws Exception {
				return _reportProvider.GetReports(_reportsURL);
			}

			@Override
			protected void resultReceived(final FetchTaskResult<RESTCallResult<ArrayList<Report>>> result) {

				if (result.Error != null) {
					if (result.Value != null && result.Value.statusCode == 403) {
						_feedback.InformUser(result.Value.CustomError.Description);
						_logging.Log("Reports", "Get Report", result.Error);
					} else {
						_feedback.InformUser("A problem occurred while attempting to get reports. See log for details.");
						_logging.Log("Reports", "Get Reports", result.Error);
					}

					CloseDialog();
					return;
				} else if (result.Value.isSuccess() == false) {
					if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
						_feedback.InformUser(result.Value.CustomError.Description);
						CloseDialog();
					} else {
						_feedback.InformUser("A problem occurred while attempting to get reports. See log for details.");
						CloseDialog();
					}
					return;
				}

				// On success the list goes to FinishLoading, which binds it, or closes the dialog
				// when the list is empty.
				FinishLoading(result.Value.Content);
			}
		};

		task.executeInParallel();

		return task;
	}

	/**
	 * Dismisses the list dialog and also runs CloseEmailDialog, so callers need not close both.
	 */
	public void CloseDialog() {
		_alertDialog.dismiss();
		CloseEmailDialog();
	}

	public void FinishLoading(ArrayList<Report> reports)
	{
		// An empty list closes the dialog with a message instead of showing nothing.
		if(reports.size() == 0)
		{
			_feedback.InformUser("There are no reports to load.");
			CloseDialog();
			return;
		}

		// Relabels the button that Show created as Cancel.
		_alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("Close");
		BindData(reports);

		_progress.setVisibility(View.GONE);
	}


	private void BindData(ArrayList<Report> reports) {
		// The offline flag is passed to the adapter, and its view and email taps are routed back
		// to this popup.
		_reportAdapter = new ReportPopupListAdapter(_context, reports,_isOffline);
		_reportAdapter.OnViewReport = report -> LoadReportOnline(report);
		_reportAdapter.OnEmailReport = report -> GatherEmailInformation(report);
		_reportsList.setAdapter(_reportAdapter);
	}

	/**
	 * Fields that do not depend on user input are set before the dialog opens. The callback fills
	 * in the email list and subject when the user confirms, then queues or sends the run.
	 */
	public void GatherEmailInformation(Report report) {
		ReportRun run = new ReportRun();
		run.AutoNumber = report.AutoNumber;
		run.PostURL = _reportsURL;
		run.ReportId = String.valueOf(report.AutoNumber);
		run.ReportName = report.ReportName;
		_emailDialog = ReportInformationCollector.ShowEmailInformationAlert(_context,report.ReportName,(emailList, subjectLine) -> {
			run.EmailList = emailList;
			run.SubjectLine = subjectLine;
			// SelectedIDs stays unset when there are no selected IDs.
			if (_selectedIDs != null) {
				run.SelectedIDs = TextUtils.join(",", _selectedIDs);
			}

			// Offline runs carry the IDs of objects created offline and are stored in the
			// repository rather than sent.
			if (_isOffline) {
				run.setNewOfflineIDs(_offlineNewObjectIDs);
			}

			// IsMobile is a string flag, not a boolean.
			run.IsMobile = "true";
			if (_isOffline) {
				QueueReport(run);
			}else {
				EmailReport(run);
			}
		});
		// The negative button is rewired, so cancelling goes through CloseEmailDialog and also
		// re-enables the adapter's buttons.
		_emailDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> {
			CloseEmailDialog();
		});
	}

	/**
	 * Stores the run in the offline SQL repository and closes the email dialog, with no message to
	 * the user.
	 */
	public void QueueReport(ReportRun run) {
		_offlineReportSQLRepository.Add(run);
		CloseEmailDialog();
	}


	/**
	 * Sends the email request in the background. Every outcome closes only the email dialog, so
	 * the report list stays open.
	 */
	public void EmailReport(final ReportRun run) {
		new FetchTask<RESTCallResult<Void>>(_context) {

			@Override
			protected RESTCallResult<Void> Get() throws Exception {
				return _reportProvider.SendEmail(run, _reportsURL);
			}

			@Override
			protected void resultReceived(final FetchTaskResult<RESTCallResult<Void>> result) {
				if (result.Error != null) {
					if (result.Value != null && result.Value.statusCode == 403) {
						_feedback.InformUser(result.Value.CustomError.Description);
						_logging.Log("Reports", "Get Report", result.Error);
					} else {
						_feedback.InformUser("A problem occurred while attempting to get reports. See log for details.");
						_logging.Log("Reports", "Get Reports", result.Error);
					}

					CloseEmailDialog();
					return;
				} else if (result.Value.isSuccess() == false) {
					if (result.Value.CustomError != null && result.Value.CustomError.Description != null && !result.Value.CustomError.Description.isEmpty()) {
						_feedback.InformUser(result.Value.CustomError.Description);
					} else {
						_feedback.InformUser("A problem occurred while attempting to get reports. See log for details.");
					}
					CloseEmailDialog();
					return;
				}

				// The server accepted the request, and the message says it was queued.
				_feedback.InformUser("The email has been queued.");
				CloseEmailDialog();
			}
		}.executeInParallel();
	}

	/**
	 * Leaves the email dialog alone when it was never created or is already hidden, and re-enables
	 * the adapter's buttons once a list is bound.
	 */
	public void CloseEmailDialog() {
		if (_emailDialog != null && _emailDialog.isShowing()) {
			_emailDialog.dismiss();
		}

		if (_reportAdapter != null) {
			_reportAdapter.EnableAllButtons();
		}
	}
}
