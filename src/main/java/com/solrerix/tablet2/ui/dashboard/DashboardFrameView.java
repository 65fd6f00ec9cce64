/*
 * Builds one dashboard frame: a titled panel that fetches the frame's plugin descriptions and
 * turns each one into a plugin view inside its container. The descriptions come from the offline
 * repository or, when online, from the server through a background REST task. Every view created
 * is also kept in _createdPlugins, and the refresh button walks that list to call Refresh on each
 * plugin. Injection must run before the constructor reads _sessionVars, and the layout must be
 * inflated before any findViewById lookup.
 */
package com.solrerix.tablet2.ui.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.dashboard.DashboardFrame;
import com.solrerix.rest.dashboard.DashboardPlugin;
import com.solrerix.rest.dashboard.DashboardPluginProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineDashboardPluginRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.QuickLookup.QuickLookupView;
import com.solrerix.tablet2.ui.dashboard.URLPlugin.URLPluginView;
import com.solrerix.tablet2.ui.dashboard.assettree.AssetTreeView;
import com.solrerix.tablet2.ui.dashboard.datadrill.DataDrillView;
import com.solrerix.tablet2.ui.dashboard.rss.RSSView;
import com.solrerix.tablet2.ui.dashboard.timesummary.TimeSummaryView;

import java.util.ArrayList;

public class DashboardFrameView extends LinearLayout {
    @Inject LoggingService _logging;
    @Inject FeedbackService _feedback;
    @Inject DashboardPluginProvider _pluginProvider;
    @Inject SessionVariablesProvider _sessionVars;
    @Inject OfflineDashboardPluginRepository _pluginRepo;

    /**
     * Holds each plugin view that BindPlugins created, in creation order; the same objects are
     * also children of pluginContainer.
     */
    ArrayList<IDashboardPlugin> _createdPlugins = new ArrayList<>();

    private final LoadingIndicator _loading;
    DashboardFrame Frame;
    private ViewGroup pluginContainer;

    public DashboardFrameView(Context context, DashboardFrame frame) {
        super(context);
        // Fills the @Inject fields; this has to come before the _sessionVars check below, which
        // would otherwise read an unset field.
        AndroidHelperMethods.RoboInject(this);

        Frame = frame;
        setOrientation(VERTICAL);
        // Inflating with this view as the attached root makes the ids looked up below resolve
        // inside this frame's own layout.
        LayoutInflater.from(context).inflate(R.layout.dashboardframe, this, true);
        _loading = (LoadingIndicator)findViewById(R.id.frame_loading);

        ((TextView)findViewById(R.id.frame_name)).setText(Frame.UserFriendlyName);
        Button button = ((Button)findViewById(R.id.frame_refresh));

        pluginContainer = findViewById(R.id.frame_pluginContainer);

        // refresh_Clicked is already set here because Java runs field initializers right after
        // super() and before the rest of the constructor body.
        button.setOnClickListener(refresh_Clicked);

        // Offline, the refresh button and loading indicator are hidden and plugins are bound at
        // once on the calling thread; online, binding waits until the REST task reports back.
        if(_sessionVars.getIsWorkingOffline()) {
            button.setVisibility(GONE);
            _loading.setVisibility(GONE);
            FetchFrameFromOfflineData();
        } else {
            LoadPluginsFromServer();
        }
    }

    private void FetchFrameFromOfflineData() {
        ArrayList<? extends DashboardPlugin> plugins = _pluginRepo.GetBy(Frame.ItemsUrl);
        // The copy is needed because BindPlugins takes exactly ArrayList<DashboardPlugin>, and a
        // list of a wildcard subtype cannot be passed to it.
        BindPlugins(new ArrayList<>(plugins));
    }

    private void LoadPluginsFromServer() {
        new RESTTask<ArrayList<DashboardPlugin>>(getContext()) {

            @Override protected RESTCallResult<ArrayList<DashboardPlugin>> Get() throws Exception {
                return _pluginProvider.GetFor(Frame.ItemsUrl);
            }

            @Override protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<DashboardPlugin>>> pluginFetch) {
                // The indicator is hidden before the branches, so it goes away on failure, on an
                // unsuccessful result and on success alike.
                _loading.setVisibility(GONE);

                // A thrown error is logged and reported to the user; a completed call whose result
                // is not successful is only reported; only a successful result's Content is bound.
                if(pluginFetch.Error != null) {
                    _logging.Log("Dashboard Frame View", "Fetching Plugins", pluginFetch.Error);
                    _feedback.InformUser("There was a problem attempting to get your plugins for '" + Frame.UserFriendlyName + "'. See log for details.");
                } else if(!pluginFetch.Value.isSuccess()) {
                    _feedback.InformUser("There was a problem attempting to get your plugins for '" + Frame.UserFriendlyName + "'. See log for details.");
                } else {
                    BindPlugins(pluginFetch.Value.Content);
                }
            }
        }.executeInParallel();
    }

    private void BindPlugins( ArrayList<DashboardPlugin> plugins) {
        // Each known PluginType builds its matching view, records it for refresh and appends it to
        // the container in list order; for example, types [1, 5, 8] yield an RSSView and then a
        // QuickLookupView, and 5 produces nothing.
        for (DashboardPlugin plugin : plugins) {
            // Plugin type codes; unknown types are skipped
            switch(plugin.PluginType) {
                case 2:
                    AssetTreeView assetTPlug = new AssetTreeView(getContext(), plugin);
                    _createdPlugins.add(assetTPlug);
                    pluginContainer.addView(assetTPlug);
                    break;
                case 3:
                    DataDrillView dataDPlug = new DataDrillView(getContext(), plugin);
                    _createdPlugins.add(dataDPlug);
                    pluginContainer.addView(dataDPlug);
                    break;
                case 1:
                    RSSView rssPlug = new RSSView(getContext(), plugin);
                    _createdPlugins.add(rssPlug);
                    pluginContainer.addView(rssPlug);
                    break;
                case 7:
                    URLPluginView urlPlug = new URLPluginView(getContext(), plugin);
                    _createdPlugins.add(urlPlug);
                    pluginContainer.addView(urlPlug);
                    break;
                case 10:
                    TimeSummaryView timePlugin = new TimeSummaryView(getContext(), plugin);
                    _createdPlugins.add(timePlugin);
                    pluginContainer.addView(timePlugin);
                    break;
                case 8:
                    QuickLookupView qlPlug = new QuickLookupView(getContext(), plugin);
                    _createdPlugins.add(qlPlug);
                    pluginContainer.addView(qlPlug);
                    break;
            }
        }
    }


    View.OnClickListener refresh_Clicked = v -> RefreshFrameContents();

    /**
     * Plugins refresh in creation order; if none are bound yet, for example before the server
     * answers, a click does nothing.
     */
    private void RefreshFrameContents() {
        for (IDashboardPlugin plugin : _createdPlugins) {
            plugin.Refresh();
        }
    }
}
