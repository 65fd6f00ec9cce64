/*
 * Shows a time summary dashboard plugin as a lazily expanded tree. The tree asks for its root
 * through tree_needData, which fetches the plugin item from Plugin.Url and binds it as the single
 * root node. Expanding the root, or any child with an ItemsUrl, fetches that URL's child items and
 * hands them to the node together with the translators and handlers declared as fields. Child
 * items with a DataUrl are styled as links and open a view when clicked. Every failed fetch hides
 * the tree's loading indicator and informs the user.
 */
package com.solrerix.tablet2.ui.dashboard.timesummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LazyTreeView;
import com.solrerix.android.core.ui.LazyTreeViewItem;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.dashboard.DashboardPlugin;
import com.solrerix.rest.dashboard.DashboardPluginItem;
import com.solrerix.rest.dashboard.PluginChildItem;
import com.solrerix.rest.dashboard.plugins.DashboardPluginChildItemProvider;
import com.solrerix.rest.dashboard.plugins.DashboardPluginItemProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.providers.ViewProvider;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.IDashboardPlugin;

import java.util.ArrayList;

public class TimeSummaryView extends LinearLayout implements IDashboardPlugin {
    @Inject
    private DashboardPluginItemProvider _pluginProvider;
    @Inject
    private DashboardPluginChildItemProvider _pluginChildProvider;
    @Inject
    private LoggingService _logging;
    @Inject
    private FeedbackService _feedback;
    @Inject
    private ViewProvider _viewProvider;

    public DashboardPlugin Plugin;

    private LazyTreeView           _treeView;
    private TextView               _text;

    public TimeSummaryView(Context context, DashboardPlugin plugin) {
        super(context);
        Plugin = plugin;

        // Populates the @Inject fields before any fetch can use them.
        AndroidHelperMethods.RoboInject(context, this);
        LayoutInflater.from(context).inflate(R.layout.timesummary, this, true);

        _treeView = findViewById(R.id.drill_tree);
        _text = findViewById(R.id.txt_time_summary_title);
        _text.setText(R.string.time_summary);

        // Field initializers, including tree_needData, run before this constructor body, so the
        // handler is already set here. Registering it before Refresh lets a data request from the
        // tree reach LoadFromServer.
        _treeView.setOnNeedDataSource(tree_needData);

        Refresh();
    }

    /**
     * Supplies the root level: when the tree asks for data, the plugin item is fetched and the
     * result arrives through BindToDrill.
     */
    LazyTreeView.INeedDataSource tree_needData = () -> LoadFromServer();

    private void LoadFromServer() {
        new RESTTask<DashboardPluginItem>(getContext()) {
            @Override
            protected RESTCallResult<DashboardPluginItem> Get() throws Exception {
                return _pluginProvider.GetFor(Plugin.Url);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<DashboardPluginItem>> result) {
                if (result.Error != null) {
                    _feedback.InformUser("There was an error fetching time summary plugin. See log for details.");
                    _logging.Log("Time Summary", "Fetch Plugin", result.Error);
                    _treeView._loading.setVisibility(GONE);
                    return;
                }
                if (!result.Value.isSuccess()) {
                    _feedback.InformUser("There was an error fetching time summary plugin. See log for details.");
                    _treeView._loading.setVisibility(GONE);
                    return;
                }
                BindToDrill(result.Value.Content);
            }
        }.executeInParallel();
    }

    /**
     * Loads the children of node from itemsURL and passes them to node.DataReceived. It attaches
     * the child translator, the click handler and the child data source, so that each child can in
     * turn be expanded by this same method.
     */
    private void LoadChildrenFromServer(LazyTreeViewItem node, String itemsURL) {
        new RESTTask<ArrayList<PluginChildItem>>(getContext()) {
            @Override
            protected RESTCallResult<ArrayList<PluginChildItem>> Get() throws Exception {
                return _pluginChildProvider.GetFor(itemsURL);
            }

            @Override
            protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<PluginChildItem>>> result) {
                if (result.Error != null) {
                    _treeView._loading.setVisibility(GONE);
                    _feedback.InformUser("There was an error fetching data. See log for details.");
                    _logging.Log("Time Summary", "Get Time Summary", result.Error);
                    return;
                }
                if (!result.Value.isSuccess()) {
                    _treeView._loading.setVisibility(GONE);
                    _feedback.InformUser("There was an error fetching data. See log for details.");
                    return;
                }

                ArrayList<PluginChildItem> history = result.Value.Content;
                // Caps what the node receives at 500 entries: of 750 fetched, only the first 500
                // are kept. The sublist is copied into a new ArrayList so the node does not hold a
                // view into the full result.
                if (history.size() > 500)
                    history = new ArrayList<>(history.subList(0, 500));
                node.DataReceived((ArrayList) history,
                        (LazyTreeView.ITranslate) tree_childItemTranslation,
                        tree_childItemClicked,
                        (LazyTreeView.IChildNeedDataSource) tree_onChildNeedDataSource);
            }
        }.executeInParallel();
    }

    /**
     * Wraps the single plugin item in a list so it becomes the only root node. Roots get no click
     * handler, and expanding one goes through tree_onRootNeedDataSource.
     */
    private void BindToDrill(DashboardPluginItem item) {
        _treeView.DataReceived(Linq.ToList(item),
                               (LazyTreeView.ITranslate) tree_itemTranslation,
                               null,    // no clicked event
                               (LazyTreeView.IChildNeedDataSource) tree_onRootNeedDataSource);
    }

    LazyTreeView.IChildNeedDataSource<DashboardPluginItem> tree_onRootNeedDataSource = (node, pluginItem) -> {
        node.setDisplayText(" ");
        LoadChildrenFromServer(node, pluginItem.ItemsUrl);
    };

    LazyTreeView.IChildNeedDataSource<PluginChildItem> tree_onChildNeedDataSource = (node, childItem) ->
            LoadChildrenFromServer(node, childItem.ItemsUrl);

    /**
     * The root label shows the count in brackets only when it is positive: Name "Projects" with
     * Count 3 gives "Projects (3)", and Count 0 gives "Projects". A root can expand only when it
     * has an ItemsUrl.
     */
    LazyTreeView.ITranslate<DashboardPluginItem> tree_itemTranslation = new LazyTreeView.ITranslate<DashboardPluginItem>() {
        @Override
        public String getUserFriendlyName(DashboardPluginItem item) {
            if (item.Count > 0)
                return item.Name + " (" + item.Count + ")";
            return item.Name;
        }

        @Override
        public boolean getCanExpand(DashboardPluginItem item) {
            return item.ItemsUrl != null;
        }
    };

    LazyTreeView.ITranslate<PluginChildItem> tree_childItemTranslation = new LazyTreeView.ITranslate<PluginChildItem>() {
        @Override
        public String getUserFriendlyName(PluginChildItem item) {
            if (item.Count > 0)
                return item.DisplayText + " (" + item.Count + ")";
            return item.DisplayText;
        }

        @Override
        public boolean getCanExpand(PluginChildItem item) {
            return item.ItemsUrl != null;
        }

        // Children with a DataUrl are drawn as links, and the same field decides in
        // tree_childItemClicked whether a click opens anything.
        @Override
        public boolean shouldStyleLink(PluginChildItem item) {
            return item.DataUrl != null;
        }
    };

    LazyTreeView.ILazyTreeViewItemClickedHandler<PluginChildItem, DashboardPluginItem> tree_childItemClicked = (node, clickedItem) -> {
        if (clickedItem.DataUrl != null) {
            // Opens the item's DataUrl with its URLTitle through the view provider; items without
            // a DataUrl ignore the click.
            _viewProvider.ShowDefaultView(getContext(), clickedItem.DataUrl, 48, clickedItem.URLTitle, false);
        }
    };

    /**
     * This public entry point is also called once by the constructor, and it only delegates to the
     * tree view.
     */
    public void Refresh() {
        _treeView.Refresh();
    }
}
