/*
 * Loads the current user's dashboards from the REST DashboardProvider inside a FetchTask, stores
 * them on success and informs the user otherwise, while leaving token checking enabled.
 */
package com.solrerix.tablet2.ui.dashboard;

import com.google.inject.Inject;
import com.solrerix.android.core.concurrency.FetchTask;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.dashboard.Dashboard;
import com.solrerix.rest.dashboard.DashboardProvider;

import java.util.ArrayList;

public class DashboardViewModel_Online extends DashboardViewModel {
	@Inject
	private transient DashboardProvider _dashboardProvider;
	
	@Override
	public Boolean getCanOpenDefaultModules() {
		return true;
	}
	
	@Override
	protected void LoadDashboards() {
		// Get makes the REST call; resultReceived handles both a thrown error and an unsuccessful
		// call result.
		FetchTask<RESTCallResult<ArrayList<Dashboard>>> task = new FetchTask<RESTCallResult<ArrayList<Dashboard>>>(this.getActivity()) {
			@Override
			protected RESTCallResult<ArrayList<Dashboard>> Get() throws Exception {
				return _dashboardProvider.GetForCurrentUser();
			}
			
			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<Dashboard>>> result) {
				if (result.Error != null) {
					_feedback.InformUser("There was a problem fetching the dashboard for the current user. See log for details.");
					_logging.Log("Dashboard", "Get Dashboard for Current User", result.Error);
					return;
				}
				
				// The call completed but reported failure; the user is informed but nothing is
				// logged, since there is no exception.
				if (!result.Value.isSuccess()) {
					_feedback.InformUser("There was a problem fetching the dashboard for the current user. See log for details.");
					return;
				}
				
				// Stores the returned list as it is, without copying it.
				setDashboards(result.Value.Content);
			}
		};
		task.executeInParallel();
	}

	@Override
	protected boolean disableTokenChecking() {
        return false;
	}
}
