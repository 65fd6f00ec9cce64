/*
 * Shows a dashboard plugin as a tree that loads one level at a time. The root item and the
 * children of each node come from an offline repository when the session is offline, and from REST
 * providers otherwise. The constructor injects dependencies, inflates the layout, registers
 * tree_needData and then calls Refresh. The root level and the child levels each have their own
 * label, tap and need-data callbacks. The child callbacks are reused for every depth below the
 * root. Tapping a node opens a view through the injected view provider, and the view's title is
 * built from the node's path up to the root.
 */
package com.solrerix.tablet2.ui.dashboard.assettree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.concurrency.FetchTaskResult;
import com.solrerix.android.core.concurrency.RESTTask;
import com.solrerix.android.core.providers.IViewProvider;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.android.core.ui.LazyTreeView;
import com.solrerix.android.core.ui.LazyTreeViewItem;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.dashboard.DashboardPlugin;
import com.solrerix.rest.dashboard.DashboardPluginItem;
import com.solrerix.rest.dashboard.PluginChildItem;
import com.solrerix.rest.dashboard.plugins.DashboardPluginChildItemProvider;
import com.solrerix.rest.dashboard.plugins.DashboardPluginItemProvider;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.ui.OfflineAssetTreeFrameItem;
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineAssetTreeFrameItemRepository;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.IDashboardPlugin;

import java.util.ArrayList;

public class AssetTreeView extends LinearLayout implements IDashboardPlugin {
	@Inject
	OfflineAssetTreeFrameItemRepository _assetTreeRepo;
	@Inject
	DashboardPluginItemProvider _pluginProvider;
	@Inject
	DashboardPluginChildItemProvider _pluginChildProvider;
	@Inject
	FeedbackService _feedback;
	@Inject
	LoggingService _logging;
	@Inject
	SessionVariablesProvider _sessionVars;
	@Inject
	IViewProvider _viewProvider;
	/**
	 * Supplies Url, which is the key for fetching the root item, and AutoNumber, which identifies
	 * the plugin in log messages.
	 */
	public DashboardPlugin Plugin;
	private LazyTreeView _treeView;

    public AssetTreeView(Context context, DashboardPlugin plugin) {
		super(context);
		
		this.Plugin = plugin;
		// Injection has to happen before Refresh further down, because the need-data callbacks
		// read _sessionVars and the injected repositories and providers.
		AndroidHelperMethods.RoboInject(this.getContext(), this);
		
		//inflate the layout in here
		LayoutInflater inflator = LayoutInflater.from(context);
		// Passing true attaches the inflated layout to this LinearLayout, so the findViewById call
		// below can find drill_tree among this view's children.
		inflator.inflate(R.layout.datadrill, this, true);
		
		this._treeView = (LazyTreeView)this.findViewById(R.id.drill_tree);
		// The callback is registered before Refresh is called, so any root request that the
		// refresh triggers already has a handler.
		this._treeView.setOnNeedDataSource(this.tree_needData);
		
		this.Refresh();
    }
    
    /**
     * Checks the offline flag each time the callback fires rather than once at construction, so
     * each refresh uses the session's current mode.
     */
    LazyTreeView.INeedDataSource tree_needData = new LazyTreeView.INeedDataSource() {
		@Override
		public void onNeedData() {
			//fetch the first level of tree
			if (_sessionVars.getIsWorkingOffline()) FetchAssetsFromOfflineData();
			else LoadFromServer();
		}
	};
	
    private void FetchAssetsFromOfflineData() {
    	// The stored root is looked up by the plugin's Url. A null result means nothing is stored
    	// for it, so the user is told, the event is logged and nothing is bound.
    	OfflineAssetTreeFrameItem tree = this._assetTreeRepo.GetBy(this.Plugin.Url);
	if (tree == null) {
	    this._feedback.InformUser("There was a problem fetching the dashboard Asset Tree. See log for details.");
	    this._logging.Log("Informative", "Dashboard", "Get Offline Asset Tree", "Asset Tree was null for plugin " + this.Plugin.AutoNumber);
	    return;
    	}
    	this.BindToDrill(tree);
    }
    
	private void LoadFromServer() {
		// Get performs the provider call. resultReceived then gets either an Error from a thrown
		// exception or a RESTCallResult whose isSuccess decides whether Content is used.
		RESTTask<DashboardPluginItem> task = new RESTTask<DashboardPluginItem>(getContext()){
			@Override
			protected RESTCallResult<DashboardPluginItem> Get() throws Exception {
				return _pluginProvider.GetSingleFor(Plugin.Url);
			}
					
			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<DashboardPluginItem>> result) {
				if (result.Error != null) {   
                    // No DataReceived call follows on this path, so the tree's loading indicator
                    // is hidden here.
                    _treeView._loading.setVisibility(View.GONE);
                    _feedback.InformUser("There was an error fetching Asset Tree plugin. See log for details.");
                    _logging.Log("Asset Tree View", "Fetch Plugin", result.Error);
                    return;
                }
                
                // A failed but non-throwing call has no exception to log, so only the user is
                // informed.
                if (!result.Value.isSuccess()) {
                    _treeView._loading.setVisibility(View.GONE);
					_feedback.InformUser("There was an error fetching Asset Tree plugin. See log for details.");
                    return;
                }
                
				BindToDrill(result.Value.Content);
			}
		};
		task.executeInParallel();
	}
	
	private void BindToDrill(DashboardPluginItem item) {
    	// Wraps the single root in a list so it binds as the tree's only top-level node, together
    	// with the root-level translation, tap and child-loading callbacks.
    	this._treeView.DataReceived(Linq.ToList(item), this.tree_itemTranslation, this.tree_NodeOnClick, this.tree_onRootNeedDataSource);
	}
	
	LazyTreeView.ITranslate<DashboardPluginItem> tree_itemTranslation = new LazyTreeView.ITranslate<DashboardPluginItem>() {
		@Override
		public String getUserFriendlyName(DashboardPluginItem item) {
			return item.DisplayText;
		}
		
		@Override
		public boolean getCanExpand(DashboardPluginItem dataModel) {
			// A node can expand only when it has an ItemsUrl, because that URL is the key both
			// child loaders use.
			return dataModel.ItemsUrl != null;
		}
	};	
	
	LazyTreeView.IChildNeedDataSource<DashboardPluginItem> tree_onRootNeedDataSource = new LazyTreeView.IChildNeedDataSource<DashboardPluginItem>() {
		@Override
		public void onNeedData(final LazyTreeViewItem<?, DashboardPluginItem> node, DashboardPluginItem item) {
		// Uses the same offline test as the root level and passes the item's ItemsUrl as the
		// lookup key.
		if (_sessionVars.getIsWorkingOffline()) LoadChildrenFromOfflineData(node, item.ItemsUrl);
			else LoadChildrenFromServer(node, item.ItemsUrl);
		}
	};

	private void LoadChildrenFromOfflineData(LazyTreeViewItem node, String itemURL) {
	    // Copies the repository result into a new ArrayList so that the size check and the cap
	    // below work on an ArrayList.
	    ArrayList<PluginChildItem> children = new ArrayList<PluginChildItem>(_assetTreeRepo.GetChildren(itemURL));
	    // With no stored children, the user is informed, the event is logged and the method
	    // returns, so the node receives no children.
	    if (children == null || children.size() <= 0)
	    {
		    _feedback.InformUser("There was a problem fetching the dashboard Asset Tree. See log for details.");
		_logging.Log("Informative", "Dashboard", "Get Offline Asset Tree", "Asset Tree was null for plugin " + Plugin.AutoNumber);
		return;
	    }

	    //limit the tree to 500 entries max
	    ArrayList<PluginChildItem> subList = children.size() > 500 ? new ArrayList<PluginChildItem>(children.subList(0,500)) : children;
	    // Binding with the child-level callbacks means grandchildren load through this same path
	    // at every depth.
	    node.DataReceived(subList, this.tree_childItemTranslation, this.tree_childNodeOnClick, this.tree_onChildNeedDataSource);
	}

	private void LoadChildrenFromServer(final LazyTreeViewItem node, final String itemsURL) {
		RESTTask<ArrayList<PluginChildItem>> task = new RESTTask<ArrayList<PluginChildItem>>(getContext())
		{
			@Override
			protected RESTCallResult<ArrayList<PluginChildItem>> Get() throws Exception {
				return _pluginChildProvider.GetFor(itemsURL);
			};
			
			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<PluginChildItem>>> result) {
				if (result.Error != null) {   
                    _treeView._loading.setVisibility(View.GONE);
                    _feedback.InformUser("There was an error fetching data. See log for details.");
                    _logging.Log("Asset Tree", "Get Asset Trees", result.Error);
                    return;
                }

                if (!result.Value.isSuccess()) {
                	_treeView._loading.setVisibility(View.GONE);
					_feedback.InformUser("There was an error fetching data. See log for details.");
                    return;
                }
                
                
                // The cap applied below is the same 500-entry limit the offline path uses.
                ArrayList<PluginChildItem> children = (ArrayList<PluginChildItem>)result.Value.Content;
                
                //limit the tree to 500 entries max
                ArrayList<PluginChildItem> subList = children.size() > 500 ? new ArrayList<PluginChildItem>(children.subList(0,500)) : children;
                node.DataReceived(subList, tree_childItemTranslation, tree_childNodeOnClick, tree_onChildNeedDataSource);
			}
		};
		task.executeInParallel();
	}
	
	LazyTreeView.ITranslate<PluginChildItem> tree_childItemTranslation = new LazyTreeView.ITranslate<PluginChildItem>() {
		@Override
		public String getUserFriendlyName(PluginChildItem item) {
			return item.DisplayText;
		}

		@Override
		public boolean getCanExpand(PluginChildItem item) {
			return item.ItemsUrl != null;
		}
	};
	
	/**
	 * Serves every level below the root and chooses the source again for each expansion.
	 */
	LazyTreeView.IChildNeedDataSource<PluginChildItem> tree_onChildNeedDataSource = new LazyTreeView.IChildNeedDataSource<PluginChildItem>() {
		@Override
		public void onNeedData(final LazyTreeViewItem<?, PluginChildItem> node, PluginChildItem item) {
			if (_sessionVars.getIsWorkingOffline()) LoadChildrenFromOfflineData(node, item.ItemsUrl);
			else LoadChildrenFromServer(node, item.ItemsUrl);
		}
	};
	
	LazyTreeView.ILazyTreeViewItemClickedHandler<DashboardPluginItem, Void> tree_NodeOnClick = new LazyTreeView.ILazyTreeViewItemClickedHandler<DashboardPluginItem, Void>() {
		@Override
		public void itemClicked(LazyTreeViewItem<DashboardPluginItem, Void> node, DashboardPluginItem item) {
			if (_sessionVars.getIsWorkingOffline())
			{
				// For an EntireDataset item, opens the module's default view. Otherwise it opens a
				// specific offline view using the view-definition path with its query parameters
				// cleared and the comma-delimited id list.
				if (item.EntireDataset)
				{
					_viewProvider.ShowDefaultView(getContext(), item.ModuleID, true);
				}
				else
				{
					RestPathBuilder path = new RestPathBuilder(item.ViewDefinitionUrl);
					path.ClearQueryParams();
					_viewProvider.ShowSpecificOfflineView(getContext(), item.DataUrl, item.ModuleID, getTitleFrom(node), false, path.getPath(), item.CommaDelimListofIds);
				}
			}
			else
				_viewProvider.ShowSpecificView(getContext(), item.DataUrl, item.ModuleID, getTitleFrom(node), false, item.ViewDefinitionUrl, _sessionVars.getIsWorkingOffline());
		}
	};
	
	LazyTreeView.ILazyTreeViewItemClickedHandler<PluginChildItem, DashboardPluginItem> tree_childNodeOnClick = new LazyTreeView.ILazyTreeViewItemClickedHandler<PluginChildItem, DashboardPluginItem>() {
		@Override
		public void itemClicked(LazyTreeViewItem<PluginChildItem, DashboardPluginItem> node, PluginChildItem item) {
			// Unlike the root, a child tapped offline passes ViewDefinitionUrl as is, without
			// clearing its query parameters.
			if (_sessionVars.getIsWorkingOffline())
				_viewProvider.ShowSpecificOfflineView(getContext(), item.DataUrl, item.ModuleID, getTitleFrom(node), false, item.ViewDefinitionUrl, item.CommaDelimListofIds);
			else
				_viewProvider.ShowSpecificView(getContext(), item.DataUrl, item.ModuleID, getTitleFrom(node), false, item.ViewDefinitionUrl, _sessionVars.getIsWorkingOffline());
		}
	};
	
	/**
	 * Builds the title from the node upward. For example, a child "Pump 3" under the root "Station
	 * A" gives "Pump 3 - Station A", and the recursion stops at the node whose Parent is null.
	 */
	private String getTitleFrom(LazyTreeViewItem n)
	{
		if (n.Parent != null)
			return n.getText() + " - " + getTitleFrom(n.Parent);
		else
			return n.getText();
	}

	/**
	 * Delegates to the tree, which owns the loading of data.
	 */
	@Override
	public void Refresh() {
		this._treeView.Refresh();
	}
}
