/*
 * Holds the dashboard screen's state: the dashboard list and the server's version info as bound
 * properties, plus flags derived from them and from the session's offline state. EnsureData
 * fetches only what is still null, loading version info through a background REST task here and
 * dashboards through the abstract LoadDashboards that subclasses supply. Derived flags name their
 * inputs through the Dependencies methods; for example, CanOpenMenu depends on VersionInfo.
 * Subclasses also decide CanOpenDefaultModules.
 */
package com.solrerix.tablet2.ui.dashboard;

import com.google.inject.Inject;
import com.solrerix.android.core.binding.AndroidViewModel;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.binding.DependencyList;
import com.solrerix.core.binding.PropertyDef;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.dashboard.Dashboard;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.services.LoggingService;

import java.util.ArrayList;

public abstract class DashboardViewModel extends AndroidViewModel {
    public static final PropertyDef<ArrayList<Dashboard>> DashboardsProperty = new PropertyDef<>("Dashboards");
    /**
     * The value lives in the base class's property store rather than a field; it stays null until
     * set, and EnsureData treats null as not yet loaded.
     */
    public ArrayList<Dashboard> getDashboards() { return retrievePropertyValue(DashboardsProperty); }
    public void setDashboards(ArrayList<Dashboard> value) { storePropertyValue(DashboardsProperty, value); }

    public static final PropertyDef<VersionInfo> VersionInfoProperty = new PropertyDef<>("VersionInfo");
    public VersionInfo getVersionInfo() { return retrievePropertyValue(VersionInfoProperty); }
    public void setVersionInfo(VersionInfo value) { storePropertyValue(VersionInfoProperty, value); }

    public static final PropertyDef<Boolean> CanGoOfflineProperty = new PropertyDef<>("CanGoOffline");
    /**
     * Names IsLiveProperty as the only input, matching getCanGoOffline, which reads nothing else.
     */
    public DependencyList getCanGoOfflineDependencies() { return new DependencyList(IsLiveProperty); }
    public Boolean getCanGoOffline() {
        // A null or false IsLive gives false, so only a live session reports that it can go
        // offline.
        Boolean isLive = getIsLive();
        if(isLive != null && isLive) { return true; }

        return false;
    }

    public static final PropertyDef<Boolean> CanOpenMapProperty = new PropertyDef<>("CanOpenMap");
    public Boolean getCanOpenMap() {
        return true;
    }

    public static final PropertyDef<Boolean> CanOpenMenuProperty = new PropertyDef<>("CanOpenMenu");
    public DependencyList getCanOpenMenuDependencies() { return new DependencyList(VersionInfoProperty); }
    /**
     * Returns false until version info has arrived; once LoadVersionInfo stores it, the result
     * follows SupportsMenu.
     */
    public Boolean getCanOpenMenu() {
        if(getVersionInfo() == null) { return false; }
        if(!getVersionInfo().SupportsMenu()) { return false; }

        return true;
    }

    public static final PropertyDef<Boolean> CanOpenDefaultModulesProperty = new PropertyDef<>("CanOpenDefaultModules");
    public abstract Boolean getCanOpenDefaultModules();

    public static final PropertyDef<Boolean> IsOfflineProperty = new PropertyDef<>("IsOffline");
    public Boolean getIsOffline() {
        // Read from session state on every call, with no stored property value or dependency list;
        // IsLive returns its negation.
        return _sessionVars.getIsWorkingOffline();
    }

    public static final PropertyDef<Boolean> IsLiveProperty = new PropertyDef<>("IsLive");
    public Boolean getIsLive() {
        return !_sessionVars.getIsWorkingOffline();
    }

    /**
     * transient keeps the injected services out of Java serialization of the view model.
     */
    @Inject protected transient FeedbackService _feedback;
    @Inject protected transient LoggingService _logging;
    @Inject protected transient SessionVariablesProvider _sessionVars;
    @Inject protected transient RESTVersionProvider _restVersionProvider;

    public void EnsureData() {
        // Each load runs only while its property is null; the values are set only when a fetch
        // completes, so a call made while a fetch is pending starts another one.
        if(getVersionInfo() == null) { LoadVersionInfo(); }
        if(getDashboards() == null) { LoadDashboards(); }
    }
    private void LoadVersionInfo() {
        new RESTTask<VersionInfo>(getActivity()) {
            @Override protected RESTCallResult<VersionInfo> Get() throws Exception {
                return _restVersionProvider.Get();
            }

            // A thrown error is only logged, which leaves VersionInfo null, keeps getCanOpenMenu
            // false and lets a later EnsureData retry; otherwise Content is stored as received.
            @Override protected void resultReceived(FetchTaskResult<RESTCallResult<VersionInfo>> result) {
                if(result.Error != null) {
                    _logging.Log("Dashboard", "Version Fetch", result.Error);
                } else {
                    setVersionInfo(result.Value.Content);
                }
            }
        }.executeInParallel();
    }

    /**
     * Called by EnsureData only while getDashboards is null; until an implementation calls
     * setDashboards, every EnsureData call invokes it again.
     */
    protected abstract void LoadDashboards();
}
