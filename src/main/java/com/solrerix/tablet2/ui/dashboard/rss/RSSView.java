/*
 * Shows an RSS dashboard plugin as a vertical list of RSSItemView rows. The constructor fetches
 * the feed settings from Plugin.Url in the background and stores them in _feedPlugin. Only on
 * success does it call Refresh, which removes the old rows and fetches the entries from
 * _feedPlugin.ItemsUrl. Refresh therefore depends on that first fetch having set _feedPlugin. The
 * loading indicator is shown while entries load and is hidden once any result arrives, good or
 * bad.
 */
package com.solrerix.tablet2.ui.dashboard.rss;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.dashboard.DashboardPlugin;
import com.solrerix.rest.dashboard.rss.RSSFrameItem;
import com.solrerix.rest.dashboard.rss.RSSFrameItemDetail;
import com.solrerix.rest.dashboard.rss.RSSFrameItemDetailProvider;
import com.solrerix.rest.dashboard.rss.RSSFrameItemProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.IDashboardPlugin;

import java.util.ArrayList;

public class RSSView extends LinearLayout implements IDashboardPlugin {
    @Inject
    RSSFrameItemProvider _dataProvider;
    @Inject RSSFrameItemDetailProvider _feedProvider;
    @Inject
    FeedbackService _feedback;
    public DashboardPlugin Plugin;

    private RSSFrameItem _feedPlugin;
    private LoadingIndicator _loading;
    @Inject
    LoggingService _logging;

    public RSSView(Context context, DashboardPlugin plugin) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);
        Plugin = plugin;

        // Fills the @Inject fields; this has to run before the fetch below, whose callbacks use
        // _dataProvider, _feedback and _logging.
        AndroidHelperMethods.RoboInject(context, this);
        LayoutInflater.from(context).inflate(R.layout.rssfeed, this, true);

        _loading = findViewById(R.id.rss_loading);

        new RESTTask<RSSFrameItem>(getContext()) { // fetch data
            @Override
            protected RESTCallResult<RSSFrameItem> Get() throws Exception {
                return _dataProvider.GetFor(Plugin.Url);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<RSSFrameItem>> result) {
                _loading.setVisibility(GONE);
                // An exception from the task is shown to the user and also logged, while a call
                // that completed but reported failure is only shown to the user.
                if (result.Error != null) {
                    _feedback.InformUser("There was a problem fetching RSS plugin. See log for details.");
                    _logging.Log("RSSView", "Fetching Plugin", result.Error);
                    return;
                }
                if (!result.Value.isSuccess()) {
                    _feedback.InformUser("There was a problem fetching RSS plugin. See log for details.");
                    return;
                }
                _feedPlugin = result.Value.Content;
                Refresh();
            }
        }.executeInParallel();
    }

    public void Refresh() {
        _loading.setVisibility(VISIBLE);
        // clear all RSSItemView in the view
        for (int i = 0; i < getChildCount(); i++) {
            if(getChildAt(i) instanceof RSSItemView) {
                this.removeViewAt(i);
                i--;
            }
        }

        new RESTTask<ArrayList<RSSFrameItemDetail>>(getContext()) { // fetch data
            @Override
            protected RESTCallResult<ArrayList<RSSFrameItemDetail>> Get() throws Exception {
                return _feedProvider.GetFor(_feedPlugin.ItemsUrl);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<RSSFrameItemDetail>>> result) {
                _loading.setVisibility(GONE);
                if (result.Error != null) {
                    _feedback.InformUser("There was a problem fetching RSS content. See log for details.");
                    _logging.Log("RSSView", "Fetching RSS Conent", result.Error);
                    return;
                }
                if (!result.Value.isSuccess()) {
                    _feedback.InformUser("There was a problem fetching RSS content. See log for details.");
                    return;
                }
                // Rows are counted from 1 so the count can be compared with MaxFeeds directly.
                // With MaxFeeds 3 and ten entries, rows 1 to 3 are added and then the loop stops;
                // a null MaxFeeds adds every entry.
                int resultIndex = 1;
                for (RSSFrameItemDetail detail : result.Value.Content) {
                    RSSItemView rssItemView = new RSSItemView(getContext(), _feedPlugin, detail); // needs context as for custom view creation
                    RSSView.this.addView(rssItemView);
                    if (_feedPlugin.MaxFeeds != null && resultIndex == _feedPlugin.MaxFeeds) {
                        break;
                    }
                    resultIndex++;
                }
            }
        }.executeInParallel();
    }
}
