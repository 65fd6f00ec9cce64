/*
 * Shows a dashboard as a list of frame views, and loads nothing until setDashboard stores a
 * dashboard and binds it. Offline, the frames come from the local repository keyed by the
 * dashboard's AutoNumber. Online, they come from the server by its ItemsUrl through a background
 * REST task. Either way BindFrames clears the list and adds one DashboardFrameView per frame, and
 * each of those then loads its own plugins.
 */
package com.solrerix.tablet2.ui.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.dashboard.Dashboard;
import com.solrerix.rest.dashboard.DashboardFrame;
import com.solrerix.rest.dashboard.DashboardFrameProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineDashboardFrameRepository;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;

public class DashboardView extends FrameLayout {

    @Inject LoggingService _logging;
    @Inject FeedbackService _feedback;
    @Inject SessionVariablesProvider _sessionVars;
    @Inject OfflineDashboardFrameRepository _frameRepo;
    @Inject DashboardFrameProvider _frameProvider;

    private ViewGroup _frameList;
    private LoadingIndicator _loading;

    /**
     * Every call rebinds, so setting the same dashboard again fetches its frames again.
     */
    public void setDashboard(Dashboard value) {
        _dashboard = value;
        Bind();
    }
    public Dashboard getDashboard() { return _dashboard; }
    private Dashboard _dashboard;

    public DashboardView(Context context) {
        super(context);
        // Injects the fields that Bind later depends on, such as _sessionVars and the frame
        // sources.
        AndroidHelperMethods.RoboInject(this);

        LayoutInflater.from(context).inflate(R.layout.view_dashboard, this, true);

        _frameList = findViewById(R.id.dashboard_frameList);
        _loading = findViewById(R.id.dashboard_loading);
    }

    private void Bind() {
        if(_sessionVars.getIsWorkingOffline()) {
            FetchFramesFromOfflineData();
        } else {
            FetchFramesFromServer();
        }
    }

    private void FetchFramesFromOfflineData() {
        // Runs synchronously on the calling thread, so the frames are in place before setDashboard
        // returns.
        ArrayList<? extends DashboardFrame> frames = _frameRepo.GetByDashboardAutoNumber(_dashboard.AutoNumber);
        // The copy turns the wildcard list into the exact ArrayList<DashboardFrame> type that
        // BindFrames requires.
        BindFrames(new ArrayList<>(frames));
    }

    private void FetchFramesFromServer() {
        // Skips the fetch when there is no dashboard. BindFrames replaces any frames already
        // shown, so a repeated setDashboard while online reloads without duplicating frames.
        if(_frameList == null || _dashboard == null) return;
        // Shown here and hidden in resultReceived whatever the outcome.
        _loading.setVisibility(VISIBLE);

        new RESTTask<ArrayList<DashboardFrame>>(getContext()) {
            @Override protected RESTCallResult<ArrayList<DashboardFrame>> Get() throws Exception {
                return _frameProvider.GetFor(_dashboard.ItemsUrl);
            }

            @Override protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<DashboardFrame>>> frameFetch) {
                _loading.setVisibility(GONE);

                // A thrown error is logged and reported; an unsuccessful result is only reported;
                // a successful result's Content is bound.
                if(frameFetch.Error != null){
                    _logging.Log("Dashboard Fragment", "Fetching Frames", frameFetch.Error);
                    _feedback.InformUser("There was a problem attempting to get your dashboard frames for '" + _dashboard.Name + "'. See log for details.");
                } else if(!frameFetch.Value.isSuccess()) {
                    _feedback.InformUser("There was a problem attempting to get your dashboard frames for '" + _dashboard.Name + "'. See log for details.");
                } else {
                    BindFrames(frameFetch.Value.Content);
                }
            }
        }.executeInParallel();
    }

    private void BindFrames(ArrayList<DashboardFrame> frames){
        // With 3 frames shown, binding a list of 2 leaves exactly those 2.
        _frameList.removeAllViews();
        for (DashboardFrame dashboardFrame : frames) {
            // Each frame view starts its own plugin load in its constructor, so when online,
            // binding N frames starts N plugin fetches.
            DashboardFrameView frameView = new DashboardFrameView(getContext(), dashboardFrame);
            _frameList.addView(frameView);
        }
    }
}
