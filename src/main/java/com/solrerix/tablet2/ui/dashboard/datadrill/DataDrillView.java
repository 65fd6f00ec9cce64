/*
 * Shows a dashboard data-drill plugin as a tree that loads one level at a time. Levels are read
 * from an offline repository when the session is offline and from REST providers otherwise.
 * Offline children are looked up by the parent's DataUrl, and server children by its ItemsUrl. The
 * constructor injects dependencies, inflates the layout, registers tree_needData and calls
 * Refresh. A successful server fetch of the root stores its ModuleID in _moduleID, which child
 * taps use when a child has no positive module id of its own. Labels add a positive Count in
 * parentheses, and nodes without a ViewDefinitionUrl ignore taps.
 */
package com.solrerix.tablet2.ui.dashboard.datadrill;

import android.content.Context;
import android.text.TextUtils;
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
import com.solrerix.tablet2.providers.SessionVariablesProvider;
import com.solrerix.tablet2.repositories.OfflineDataDrillFrameItemRepository;
import com.solrerix.tablet2.repositories.dataobjects.OfflineDataDrillFrameItem;
import com.solrerix.tablet2.services.LoggingService;
import com.solrerix.tablet2.ui.dashboard.IDashboardPlugin;

import java.util.ArrayList;

public class DataDrillView extends LinearLayout implements IDashboardPlugin {
	@Inject
	OfflineDataDrillFrameItemRepository _drillRepo;
	@Inject
	DashboardPluginItemProvider _pluginProvider;
	@Inject
	FeedbackService _feedback;
	@Inject
	LoggingService _logging;
	@Inject
	SessionVariablesProvider _sessionVars;
	@Inject
	IViewProvider _viewProvider;
	@Inject
	private DashboardPluginChildItemProvider _pluginChildProvider;
	/**
	 * Set only when the root loads successfully from the server. It stays null until then, and on
	 * the offline path it is never set.
	 */
	private Integer _moduleID;
	
	public DashboardPlugin Plugin;
	private LazyTreeView _treeView;
    Integer ViewID;
	
    public DataDrillView(Context context, DashboardPlugin plugin) {
		super(context);
		
		this.Plugin = plugin;
		// Injection has to happen before Refresh at the end of the constructor, because the
		// need-data callbacks use _sessionVars, _drillRepo and the providers.
		AndroidHelperMethods.RoboInject(this.getContext(), this);
		
		//inflate the layout in here
		LayoutInflater inflator = LayoutInflater.from(context);
		inflator.inflate(R.layout.datadrill, this, true);
		
		// The tree is found in the layout inflated just above, so the inflate call has to come
		// first.
		this._treeView = (LazyTreeView)this.findViewById(R.id.drill_tree);
		this._treeView.setOnNeedDataSource(this.tree_needData);
		
		this.Refresh();
    }
    
    LazyTreeView.INeedDataSource tree_needData = new LazyTreeView.INeedDataSource() {
		@Override
		public void onNeedData() {
			//fetch the first level of tree
			if (_sessionVars.getIsWorkingOffline()) FetchDrillFromOfflineData();
			else LoadFromServer();
		}
	};
	
    private void FetchDrillFromOfflineData() {
    	OfflineDataDrillFrameItem tree = this._drillRepo.GetBy(this.Plugin.Url);
		// A null result means no drill is stored for the plugin's Url. The loading indicator is
		// hidden because nothing will be bound.
		if (tree == null) {
			this._feedback.InformUser("There was a problem fetching the dashboard data drill. See log for details.");
			this._logging.Log("Informative", "Dashboard", "Get Offline Dashboard Drill", "Drill was null for plugin " + this.Plugin.AutoNumber);
			this._treeView._loading.setVisibility(View.GONE);
			return;
    	}
    	this.BindToDrill(tree);
    }
    
	private void LoadFromServer() {
		
		RESTTask<DashboardPluginItem> task = new RESTTask<DashboardPluginItem>(getContext()){
			@Override
			protected RESTCallResult<DashboardPluginItem> Get() throws Exception {
				return _pluginProvider.GetFor(Plugin.Url);
			}
					
			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<DashboardPluginItem>> result) {
				if (result.Error != null) {   
                    _feedback.InformUser("There was an error fetching data drill plugin. See log for details.");
                    _logging.Log("Data Drill View", "Fetch Plugin", result.Error);
					// Both failure branches hide the loading indicator, because no DataReceived
					// call follows them.
					_treeView._loading.setVisibility(View.GONE);
					return;
                }
                
                // A failed but non-throwing result has no exception to log, so only the user is
                // informed.
                if (!result.Value.isSuccess()) {
					_feedback.InformUser("There was an error fetching data drill plugin. See log for details.");
					_treeView._loading.setVisibility(View.GONE);
                    return;
                }
			     
                // children without a module of their own fall back to this one
				_moduleID = result.Value.Content.ModuleID;
				BindToDrill(result.Value.Content);
			}
		};
		task.executeInParallel();
	}
	
	private void BindToDrill(DashboardPluginItem drill) {
		// Wraps the single root in a list so it binds as the only top-level node with the
		// root-level callbacks.
		this._treeView.DataReceived(Linq.ToList(drill), this.tree_itemTranslation, this.tree_NodeOnClick, this.tree_onRootNeedDataSource);
	}
	
	LazyTreeView.ITranslate<DashboardPluginItem> tree_itemTranslation = new LazyTreeView.ITranslate<DashboardPluginItem>() {
		@Override
		public String getUserFriendlyName(DashboardPluginItem item) {
			// For example, Name "Open orders" with Count 12 becomes "Open orders (12)". A Count of
			// zero or less leaves just the Name.
			String label = item.Name;
			if (item.Count > 0)
				label += " (" + item.Count + ")";
			return label;
		}
		
		@Override
		public boolean getCanExpand(DashboardPluginItem dataModel) {
			return dataModel.ItemsUrl != null;
		}
	};	
	
	LazyTreeView.IChildNeedDataSource<DashboardPluginItem> tree_onRootNeedDataSource = new LazyTreeView.IChildNeedDataSource<DashboardPluginItem>() {
		@Override
		public void onNeedData(final LazyTreeViewItem<?, DashboardPluginItem> node, DashboardPluginItem item) {
			// Offline lookup needs the item's DataUrl, so the whole item is passed. The server
			// lookup uses only ItemsUrl.
			if (_sessionVars.getIsWorkingOffline()) LoadChildrenFromOfflineData(node, item);
			else LoadChildrenFromServer(node, item.ItemsUrl);
		}
	};

	private void LoadChildrenFromOfflineData(LazyTreeViewItem node, PluginChildItem item) {
	    // Children are keyed by the parent's DataUrl and copied into a new ArrayList for the size
	    // check and the cap.
	    ArrayList<PluginChildItem> children = new ArrayList<PluginChildItem>(_drillRepo.GetChildren(item.DataUrl));
	    // An empty result informs the user and logs the event, but execution continues, so the
	    // node is still handed an empty list.
	    if (children == null || children.size() <= 0)
	    {
		    this._feedback.InformUser("There was a problem fetching the dashboard data drill. See log for details.");
		    this._logging.Log("Informative", "Dashboard", "Get Offline Dashboard Drill", "Drill was null for plugin " + this.Plugin.AutoNumber);
		    if (children == null) return;
	    }
	    
	    //limit the tree to 500 entries max
	    ArrayList<PluginChildItem> subList = children.size() > 500 ? new ArrayList<PluginChildItem>(children.subList(0,500)) : children;
	    // Offline children are bound with tree_itemTranslation, the root-level translator, while
	    // server-loaded children use tree_childItemTranslation.
	    node.DataReceived(subList, this.tree_itemTranslation, this.tree_childNodeOnClick, this.tree_onChildNeedDataSource);
	}

	private void LoadChildrenFromServer(final LazyTreeViewItem node, final String itemsURL) {
		RESTTask<ArrayList<PluginChildItem>> task = new RESTTask<ArrayList<PluginChildItem>>(getContext())
		{
			@Override
			protected RESTCallResult<ArrayList<PluginChildItem>> Get() throws Exception {
				// The fetch is keyed by the parent's ItemsUrl, which is non-null here because
				// getCanExpand lets only such nodes expand.
				return _pluginChildProvider.GetFor(itemsURL);
			};
			
			@Override
			protected void resultReceived(FetchTaskResult<RESTCallResult<ArrayList<PluginChildItem>>> result) {
				if (result.Error != null) {   
                    _treeView._loading.setVisibility(View.GONE);
                    _feedback.InformUser("There was an error fetching data. See log for details.");
                    _logging.Log("Data Drill", "Get Drills", result.Error);
                    return;
                }

				if (!result.Value.isSuccess()) {
                	_treeView._loading.setVisibility(View.GONE);
					_feedback.InformUser("There was an error fetching data. See log for details.");
                    return;
                }
				
                // The same 500-entry cap as the offline path is applied next.
                ArrayList<PluginChildItem> children = result.Value.Content;
                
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
			// Child labels start from DisplayText, whereas root labels start from Name, and both
			// add a positive Count.
			String label = item.DisplayText;
			if (item.Count > 0)
				label += " (" + item.Count + ")";
			return label;
		}

		@Override
		public boolean getCanExpand(PluginChildItem item) {
			return item.ItemsUrl != null;
		}
	};
	
	LazyTreeView.IChildNeedDataSource<PluginChildItem> tree_onChildNeedDataSource = new LazyTreeView.IChildNeedDataSource<PluginChildItem>() {
		@Override
		public void onNeedData(final LazyTreeViewItem<?, PluginChildItem> node, PluginChildItem item) {
			// Runs for every depth below the root, choosing the source on each expansion.
			if (_sessionVars.getIsWorkingOffline()) LoadChildrenFromOfflineData(node, item);
			else LoadChildrenFromServer(node, item.ItemsUrl);
		}
	};
	
	LazyTreeView.ILazyTreeViewItemClickedHandler<DashboardPluginItem, Void> tree_NodeOnClick = new LazyTreeView.ILazyTreeViewItemClickedHandler<DashboardPluginItem, Void>() {
		@Override
		public void itemClicked(LazyTreeViewItem<DashboardPluginItem, Void> node, DashboardPluginItem item) {
			// A node with no view definition opens nothing when tapped, although it can still
			// expand.
			if (TextUtils.isEmpty(item.ViewDefinitionUrl)) return;
			
			if (_sessionVars.getIsWorkingOffline()) //we need to handle this differently for offline data
			{
				if (item.EntireDataset)
				{
					// For an EntireDataset item, opens the module's default view. Otherwise it
					// opens a specific offline view using the path with its query parameters
					// cleared and the comma-delimited ids.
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
			{
				_viewProvider.ShowSpecificView(getContext(), item.DataUrl, item.ModuleID, getTitleFrom(node), false, item.ViewDefinitionUrl, _sessionVars.getIsWorkingOffline());
			}
		}
	};
	
	LazyTreeView.ILazyTreeViewItemClickedHandler<PluginChildItem, DashboardPluginItem> tree_childNodeOnClick = new LazyTreeView.ILazyTreeViewItemClickedHandler<PluginChildItem, DashboardPluginItem>() {
		@Override
		public void itemClicked(LazyTreeViewItem<PluginChildItem, DashboardPluginItem> node, PluginChildItem item) {
			if (TextUtils.isEmpty(item.ViewDefinitionUrl)) return;

			// if the child has no module id of its own, use the one from the plugin
			Integer moduleID = item.ModuleID > 0 ? item.ModuleID : _moduleID;
			
			// For example, a child with ModuleID 0 opens under _moduleID, which may still be null
			// when the root was loaded offline.
			if (_sessionVars.getIsWorkingOffline()) //we need to handle this differently for offline data
			{
				// Offline child views also get the view-definition path with its query parameters
				// cleared, the same as the root.
				RestPathBuilder path = new RestPathBuilder(item.ViewDefinitionUrl);
				path.ClearQueryParams();
				_viewProvider.ShowSpecificOfflineView(getContext(), item.DataUrl, moduleID, getTitleFrom(node), false, path.getPath(), item.CommaDelimListofIds);
			}
			else 
			{
				_viewProvider.ShowSpecificView(getContext(), item.DataUrl, moduleID, getTitleFrom(node), false, item.ViewDefinitionUrl, _sessionVars.getIsWorkingOffline());
			}
		}
	};
	
	/**
	 * Takes each level's Name or DisplayText instead of the shown label, so counts are left out.
	 * For example, a child "Overdue (4)" under the root "Orders (10)" gives "Overdue - Orders".
	 */
	private String getTitleFrom(LazyTreeViewItem n)
	{
		String title = n.getText();
		if (n.DataModel instanceof DashboardPluginItem)
			title = ((DashboardPluginItem)n.DataModel).Name;
		else if (n.DataModel instanceof PluginChildItem)
			title = ((PluginChildItem)n.DataModel).DisplayText;
		
		if (n.Parent != null)
			return title + " - " + getTitleFrom(n.Parent);
		else
			return title;
	}

	/**
	 * Delegates to the tree, which calls tree_needData when it needs the root.
	 */
	@Override
	public void Refresh() {
		this._treeView.Refresh();
	}
}
