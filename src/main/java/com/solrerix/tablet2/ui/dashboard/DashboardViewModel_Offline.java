/*
 * Runs the dashboard screen while working offline. It loads dashboards and pending-record counts
 * from local repositories, and tracks the upload issues returned by GoOnlineDialog in
 * InvalidItems. GoOnline confirms the switch, ensures a connection, re-prompts for login if the
 * token was cleared, then ContinueGoOnline uploads. Remaining issues open the issues popup;
 * otherwise ExitOfflineMode clears offline data and starts a live DashboardActivity. The
 * OnIssuesResolvedContinueGoOnline flag is read by the popup's dismiss handler and by
 * OnReturnFromExternalIssueResolution, and decides whether clearing the last issue resumes going
 * online or only uploads.
 */
package com.solrerix.tablet2.ui.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.google.inject.Inject;
import com.solrerix.android.core.binding.BindableActivity;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.android.core.providers.ConfirmProvider;
import com.solrerix.android.core.providers.InternetConnectivityCheckProvider;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.caches.BusinessObjectCache;
import com.solrerix.tablet2.offline.GoOnlineDialog;
import com.solrerix.tablet2.offline.IssuesPopup;
import com.solrerix.tablet2.offline.OfflineDataFacilitator;
import com.solrerix.tablet2.offline.OfflineIssue;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineDashboardRepository;
import com.solrerix.tablet2.repositories.OfflineDocumentsSQLRepository;
import com.solrerix.tablet2.repositories.OfflineModuleViewRepository;
import com.solrerix.tablet2.repositories.OfflinePropertySetRepository;
import com.solrerix.tablet2.repositories.OfflineReportSQLRepository;
import com.solrerix.tablet2.repositories.OfflineSignatureSQLRepository;
import com.solrerix.tablet2.repositories.OfflineValueLookupManualEntryRepository;
import com.solrerix.tablet2.services.TrackingService;
import com.solrerix.tablet2.ui.login2.LoginPrompt;

import java.util.ArrayList;

public class DashboardViewModel_Offline extends DashboardViewModel {
	/**
	 * Issues from the last upload. Both RefreshRecordCounts and
	 * OnReturnFromExternalIssueResolution remove entries from this list in place, without storing
	 * a new list. getCountOfItemsRequiringAttention calls size() on it, so a null value would
	 * throw.
	 */
	public static final PropertyDef<ArrayList<OfflineIssue>> InvalidItemsProperty = new PropertyDef<ArrayList<OfflineIssue>>("InvalidItems", new ArrayList<>());
	public static final PropertyDef<Boolean> HasDefaultModulesProperty = new PropertyDef<Boolean>("HasDefaultModules", false);
	public static final PropertyDef<Boolean> ReOpenIssuesPopupOnReturnProperty = new PropertyDef<Boolean>("ReOpenIssuesPopupOnReturn", false);
	/**
	 * The issue an external activity is currently resolving; OnReturnFromExternalIssueResolution
	 * reads it, then resets it to null.
	 */
	public static final PropertyDef<OfflineIssue> IssueBeingResolvedByActivityProperty = new PropertyDef<OfflineIssue>("IssueBeingResolvedByActivity");
	public static final PropertyDef<Integer> UnsavedItemCountProperty = new PropertyDef<Integer>("UnsavedItemCount", 0);
	public static final PropertyDef<Integer> CountOfItemsReadyForSaveProperty = new PropertyDef<Integer>("CountOfItemsReadyForSave");
	public static final PropertyDef<Integer> CountOfItemsRequiringAttentionProperty = new PropertyDef<Integer>("CountOfItemsRequiringAttention");
	public static final PropertyDef<Boolean> HasItemsRequiringAttentionProperty = new PropertyDef<Boolean>("HasItemsRequiringAttention");
	/**
	 * Set to true by ContinueGoOnline and to false by ResolveIssues, so resolving issues from a
	 * go-online attempt resumes going online, while resolving them from ResolveIssues only
	 * uploads.
	 */
	public static final PropertyDef<Boolean> OnIssuesResolvedContinueGoOnlineProperty = new PropertyDef<Boolean>("OnIssuesResolvedContinueGoOnline", false);
	
	@Inject
	protected transient BusinessObjectCache _businessObjectCache;
	@Inject
	protected transient ConfirmProvider _confirmProvider;
	@Inject
	protected transient OfflineDashboardRepository _dashboardRepo;
	@Inject
	protected transient OfflineDocumentsSQLRepository _docRepo;
	@Inject
	protected transient InternetConnectivityCheckProvider _internetConnectivityCheckProvider;
	@Inject
	protected transient OfflineValueLookupManualEntryRepository _manualEntryRepo;
	@Inject
	protected transient OfflinePropertySetRepository _offlinePropertySetRepository;
	@Inject
	protected transient OfflineReportSQLRepository _reportRepo;
	@Inject
	protected transient OfflineDataFacilitator _sessionDataClearer;
	@Inject
	protected transient SessionVariablesProvider _sessionVariables;
	@Inject
	protected transient OfflineSignatureSQLRepository _signatureRepo;
	@Inject
	protected transient OfflineModuleViewRepository _viewRepo;
	
	public ArrayList<OfflineIssue> getInvalidItems() {
		return retrievePropertyValue(InvalidItemsProperty);
	}
	public void setInvalidItems(ArrayList<OfflineIssue> value) {
		storePropertyValue(InvalidItemsProperty, value);
	}
	
	public DependencyList getCanOpenDefaultModulesDependencies() {
		return new DependencyList(HasDefaultModulesProperty);
	}
	/**
	 * Always true, whatever the HasDefaultModules property holds.
	 */
	@Override
	public Boolean getCanOpenDefaultModules() {
		return true;
	}
	public Boolean getHasDefaultModules() {
		return retrievePropertyValue(HasDefaultModulesProperty);
	}
	public void setHasDefaultModules(Boolean value) {
		storePropertyValue(HasDefaultModulesProperty, value);
	}
	
	public Boolean getReOpenIssuesPopupOnReturn() {
		return retrievePropertyValue(ReOpenIssuesPopupOnReturnProperty);
	}
	public void setReOpenIssuesPopupOnReturn(Boolean value) {
		storePropertyValue(ReOpenIssuesPopupOnReturnProperty, value);
	}
	
	public OfflineIssue getIssueBeingResolvedByActivity() {
		return retrievePropertyValue(IssueBeingResolvedByActivityProperty);
	}
	public void setIssueBeingResolvedByActivity(OfflineIssue value) {
		storePropertyValue(IssueBeingResolvedByActivityProperty, value);
	}
	
	public Integer getUnsavedItemCount() {
		return retrievePropertyValue(UnsavedItemCountProperty);
	}
	public void setUnsavedItemCount(Integer value) {
		storePropertyValue(UnsavedItemCountProperty, value);
	}
	
	/**
	 * Lists both inputs of the subtraction below, so a change to either refreshes the bound value.
	 */
	public DependencyList getCountOfItemsReadyForSaveDependencies() {
		return new DependencyList(UnsavedItemCountProperty, CountOfItemsRequiringAttentionProperty);
	}
	/**
	 * Derived from the other two counts, for example 7 unsaved records minus 2 invalid issues
	 * gives 5 ready to save.
	 */
	public Integer getCountOfItemsReadyForSave() {
		return getUnsavedItemCount() - getCountOfItemsRequiringAttention();
	}
	
	public DependencyList getCountOfItemsRequiringAttentionDependencies() {
		return new DependencyList(InvalidItemsProperty);
	}
	public Integer getCountOfItemsRequiringAttention() {
		return getInvalidItems().size();
	}
	
	public DependencyList getHasItemsRequiringAttentionDependencies() {
		return new DependencyList(CountOfItemsRequiringAttentionProperty);
	}
	/**
	 * Goes through the issue count, which is why its only dependency is
	 * CountOfItemsRequiringAttention.
	 */
	public Boolean getHasItemsRequiringAttention() {
		return getCountOfItemsRequiringAttention() > 0;
	}
	
	public Boolean getOnIssuesResolvedContinueGoOnline() {
		return retrievePropertyValue(OnIssuesResolvedContinueGoOnlineProperty);
	}
	public void setOnIssuesResolvedContinueGoOnline(Boolean value) {
		storePropertyValue(OnIssuesResolvedContinueGoOnlineProperty, value);
	}
	
	/**
	 * Starts the default-view check before the base load; HasDefaultModules is filled in later,
	 * when the task delivers its result.
	 */
	@Override
	public void EnsureData() {
		UpdateCanOpenDefaultModules();
		super.EnsureData();
	}
	
	public void UpdateCanOpenDefaultModules() {
		// Get queries the module-view repository; resultReceived either reports the error and
		// leaves HasDefaultModules unchanged, or stores the result.
		FetchTask<Boolean> task = new FetchTask<Boolean>(this.getActivity()) {
			@Override
			protected Boolean Get() throws Exception {
				return _viewRepo.hasDefaultViews();
			}
			
			@Override
			protected void resultReceived(FetchTaskResult<Boolean> result) {
				if (result.Error != null) {
					_feedback.InformUser("There was a problem fetching the offline module views. See log for details.");
					_logging.Log("Dashboard", "Get Offline Module Views", result.Error);
					return;
				}
				
				setHasDefaultModules(result.Value);
			}
		};
		task.executeInParallel();
	}
	
	public void RefreshRecordCounts() {
		// The issues are checked on a copy taken here; stale ones are dropped from the live list
		// in resultReceived.
		final ArrayList<OfflineIssue> invalidItemsSnapshot = new ArrayList<>(getInvalidItems());
		// The unsaved total is the sum of five repository counts, for example 3 property sets + 1
		// document + 0 manual values + 2 signatures + 1 report = 7.
		FetchTask<Integer> task = new FetchTask<Integer>(this.getActivity()) {
			// Filled by Get and read by resultReceived, so the validity checks run inside the task
			// and the live list is only changed when the result is handled.
			private final ArrayList<OfflineIssue> staleIssues = new ArrayList<>();
			
			@Override
			protected Integer Get() throws Exception {
				// Find issues that no longer apply
				for (OfflineIssue issue : invalidItemsSnapshot) {
					if (!issue.isStillValid()) {
						staleIssues.add(issue);
					}
				}
				
				int propertySetCount = _offlinePropertySetRepository.getCountOfUnsavedRecords();
				int documentsAwaitingUpload = _docRepo.GetCountOfDocumentsReadyForUpload();
				int manualValCount = _manualEntryRepo.GetCountForStandAloneManualValues();
				int signatureCount = _signatureRepo.GetCountOfSignaturesReadyForUpload();
				int reportCount = _reportRepo.GetCountOfReportsReadyForUpload();
				
				return propertySetCount + documentsAwaitingUpload + manualValCount + signatureCount + reportCount;
			}
			
			@Override
			protected void resultReceived(FetchTaskResult<Integer> result) {
				// Drop issues that no longer apply
				getInvalidItems().removeAll(staleIssues);
				if (result.Error != null) {
					_feedback.InformUser("A problem occurred while attempting to fetch offline data counts. See log for details.");
					_logging.Log("Dashboard", "Fetching Offline Data Counts", result.Error);
					return;
				}
				
				setUnsavedItemCount(result.Value);
				// The issue list was pruned in place above without a property store, so
				// dependents of the attention count are notified here.
				raisePropertyChanged(CountOfItemsRequiringAttentionProperty);
			}
		};
		task.executeInParallel();		
	}
	
	@Override
	protected void LoadDashboards() {
		// Loads synchronously from the local repository and copies the result into a new list
		// before storing it.
		setDashboards(new ArrayList<>(_dashboardRepo.GetAllForCurrentUser()));
	}
	
	public void GoOnline() {
		DashboardViewModel_Offline offline = this;
		
		// Show a confirmation dialog followed by code to go online
		_confirmProvider.Confirm(this.getActivity(), 
			"You are about to go back online. Are you sure you want to continue?", 
			()-> {
				offline._internetConnectivityCheckProvider.EnsureConnection(offline.getActivity(), ()-> {
					// The token needs checking; ask for credentials if it is no longer valid
					if (offline._sessionVariables.getToken().DecodeToken) {
						((BindableActivity) offline.getActivity()).ClearTokenIfNotValidIgnoringOfflineStateFor(60);
						if (offline._sessionVariables.getToken().Payload == null) { //the token was cleared as no longer valid
							LoginPrompt.Show(offline.getActivity(),
									() -> {
										offline.ContinueGoOnline();
									},
									null);
						} else {
							offline.ContinueGoOnline();
						}
					} else { //token needs no checking, just proceed
						offline.ContinueGoOnline();
					}
				});
			});
	}
	
	/**
	 * Runs only after a connection is ensured. showIssues decides whether remaining issues open
	 * the popup once the upload completes.
	 */
	public void UploadChanges(boolean showIssues) {
		DashboardViewModel_Offline offline = this;
		_internetConnectivityCheckProvider.EnsureConnection(this.getActivity(), () -> {
			final GoOnlineDialog dialog;
			dialog = new GoOnlineDialog(offline.getActivity());
			dialog.setHeaderText("Uploading Changes");
			dialog.setOnCompleteListener(args -> {
				dialog.dismiss();
				
				// Replaces the whole issue list with the upload's result before the counts are
				// refreshed.
				offline.setInvalidItems(args.Issues);
				offline.RefreshRecordCounts();
				
				// Reads the size of the list just stored from args.Issues, so this decision does
				// not wait for the stale-issue pruning that RefreshRecordCounts starts.
				if (showIssues && offline.getCountOfItemsRequiringAttention() > 0) {
					offline.ShowIssuesPopup();
				}
			});
			dialog.Show();
		});
	}
	
	/**
	 * Handles the return from an activity that resolved a single issue. It removes that issue,
	 * then either resumes going online, uploads, or reopens the popup when issues remain.
	 */
	public void OnReturnFromExternalIssueResolution() {
		setReOpenIssuesPopupOnReturn(false);
		
		// Remove the resolved issue from the list of invalid items
		OfflineIssue resolvedIssue = getIssueBeingResolvedByActivity();
		setIssueBeingResolvedByActivity(null);
		// Iterates over a copy, so removing from the live list does not disturb the loop. Only the
		// first equal entry is removed.
		for (OfflineIssue issue : Linq.ToList(getInvalidItems())) {
			if (issue.equals(resolvedIssue)) {
				getInvalidItems().remove(issue);
				break;
			}
		}
		
		RefreshRecordCounts();
		// With no issues left, a pending go-online continues. Otherwise an upload starts only if
		// at least one record is ready, for example 5 unsaved records minus 0 issues.
		if (getCountOfItemsRequiringAttention() == 0) {
			if (getOnIssuesResolvedContinueGoOnline()) {
				ContinueGoOnline();
			}
			else if (getCountOfItemsReadyForSave() > 0) {
				UploadChanges(true);
			}
		}
		else {
			ShowIssuesPopup();
		}
	}
	
	public void ResolveIssues() {
		DashboardViewModel_Offline offline = this;
		_internetConnectivityCheckProvider.EnsureConnection(this.getActivity(), () -> {
			// Cleared so that, once the popup's issues are resolved, the dismiss handler uploads
			// instead of going online.
			offline.setOnIssuesResolvedContinueGoOnline(false);
			offline.ShowIssuesPopup();
		});
	}
	
	@Override
	protected boolean disableTokenChecking() {
		return true;
	}
	
	/**
	 * Re-enables tracking and uploads through GoOnlineDialog. Offline mode is left only when the
	 * upload returns no issues.
	 */
	private void ContinueGoOnline() {
		TrackingService.EnableTracking(this.getActivity());
		
		// Once the outstanding issues are resolved, going online should continue
		setOnIssuesResolvedContinueGoOnline(true);
		
		final GoOnlineDialog dialog;
		dialog = new GoOnlineDialog(this.getActivity());
		dialog.setOnCompleteListener(args -> {
			dialog.dismiss();
			
			this.setInvalidItems(args.Issues);
			this.RefreshRecordCounts();
			// Based on the issue list just stored from args.Issues; any issue keeps the app
			// offline and shows the popup instead.
			if (this.getHasItemsRequiringAttention()) {
				this.ShowIssuesPopup();
			}
			else {
				this.ExitOfflineMode();
			}
		});
		dialog.Show();
	}
	
	private void ExitOfflineMode() {
		final ProgressDialog pd = new ProgressDialog(this.getActivity());
		pd.setTitle("Cleaning up offline data...");
		pd.setMessage("Please wait.");
		pd.setCancelable(true);
		pd.setIndeterminate(true);
		pd.show();

		DashboardViewModel_Offline offline = this;
		SimpleTask task = new SimpleTask(this.getActivity()) {
			@Override
			public void Run() throws Exception {
				// Session data is cleared before the cached offline records; a failure in either
				// skips the rest and reaches onComplete with the exception.
				offline._sessionDataClearer.ClearForCurrentOfflineSession();
				offline._businessObjectCache.ClearOfflineRecords(offline.getActivity());
			}
			
			@Override
			public void onComplete(Throwable exception) {
				pd.dismiss();
				// On failure the view stays offline, because IsWorkingOffline is only set to false
				// after a successful cleanup.
				if (exception != null) {
					offline._feedback.InformUser("A problem occurred while attempting to cleanup offline data. See log for details.");
					offline._logging.Log("Dashboard", "Cleanup offline data", exception);
					return;
				}
				
				// Switch over to a live dashboard
				Activity activity = offline.getActivity();
				Intent intent = new Intent(activity, DashboardActivity.class);
				// The offline flag is cleared before the live dashboard starts, and finish() then
				// closes this offline screen.
				offline._sessionVariables.setIsWorkingOffline(false);
				activity.startActivity(intent);
				activity.finish();
			}
		};
		task.executeInParallel();
	}
	
	/**
	 * Retry uploads again with showIssues set, which can reopen this popup. On dismiss with no
	 * issues left, the same choice as in OnReturnFromExternalIssueResolution is made, but
	 * remaining issues do nothing.
	 */
	private void ShowIssuesPopup() {
		IssuesPopup popup = new IssuesPopup(this.getActivity(), this);
		DashboardViewModel_Offline offline = this;
		popup.setOnRetryListener(() -> {
			offline.UploadChanges(true);
		});
		popup.Show().setOnDismissListener(di -> {
			if (!offline.getHasItemsRequiringAttention()) {
                if (offline.getOnIssuesResolvedContinueGoOnline()) {
                    offline.ContinueGoOnline();
                }
                else {
                    if (offline.getCountOfItemsReadyForSave() > 0) {
                        offline.UploadChanges(true);
                    }
                }
            }
		});
	}
}
