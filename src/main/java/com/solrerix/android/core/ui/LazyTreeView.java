package com.solrerix.android.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.solrerix.android.core.R;

/**
 * Represents the top-level of a hierarchal data structure that can be expanded only when a node is selected by the user
 */
public class LazyTreeView extends LinearLayout {
	
	/**
	 * _loading is a child of this view and is added back by every Refresh. Callers can reach it
	 * directly because the field is public.
	 */
	public LoadingIndicator _loading;
	private boolean _showLoading;
	INeedDataSource _needDataSource;
	
	/**
	 * Turning loading off hides the indicator at once. Turning it on shows nothing until the next
	 * Refresh.
	 */
	public void setShowLoading(boolean value) { this._showLoading = value; if (this._showLoading == false && this._loading != null) { this._loading.setVisibility(GONE); } }
	
    /**
     * This is the only constructor, so the view is meant to be inflated from a layout with an
     * AttributeSet.
     */
    public LazyTreeView(Context context, AttributeSet set) {
    	
        super(context, set);
        LayoutInflater.from(context).inflate(R.layout.lazytree_view, this, true);
        this._loading = (LoadingIndicator)this.findViewById(R.id.drill_loading);
        this.setOrientation(LinearLayout.VERTICAL);
    }
    
    /**
     * Refreshes the root level nodes for this view
     */
    public void Refresh() {
    	
    	// The indicator is shown only when _showLoading is true. Otherwise it keeps whatever
    	// visibility it had.
    	if (this._showLoading == true) { this._loading.setVisibility(VISIBLE); } 
        this.removeAllViews();
        // removeAllViews also removes the loading indicator, so it is re-added as the first child
        // before data is requested.
        this.addView(this._loading);
        this.raiseOnNeedDataSource();
    }
    
    /**
     * Sets the callback for when LazyTreeView needs to retrieve data
     * @param value
     */
    public void setOnNeedDataSource(INeedDataSource value) { this._needDataSource = value; }
    /**
     * With no data source set, Refresh clears the tree and nothing fills it.
     */
    private void raiseOnNeedDataSource() { if (_needDataSource != null) { _needDataSource.onNeedData(); }}
    
    public interface INeedDataSource {
    	void onNeedData();
    }
    
    /**
     * The item that was expanded is passed back as sender, so the data source can answer by
     * calling that item's DataReceived.
     */
    public interface IChildNeedDataSource<ParentModelType> {
    	void onNeedData(LazyTreeViewItem<?, ParentModelType> sender, ParentModelType parentModel);
    }
    
    /**
     * Represents a piece of information that helps LazyTreeView translate properties held in child data objects to the information required to render them as part of the LazyTreeView hierarchy</br>
     * T Any data object added to this view or any of its children must provide these properties 
     */
    public interface ITranslate<T>{
    	/**
    	 * Specifies the text to use when generating a leaf or node in the hierarchy for a specified data node
    	 * @param item The data node to represent
    	 * @return
    	 */
    	String getUserFriendlyName(T item);
    	/**
    	 * Determines if the specified data node represents a leaf or a node in the hierarchy
    	 * If True, the specified data node will display an expand button when shown 
    	 * @param item The data node to represent
    	 * @return True if the data node can be expanded
    	 */
    	boolean getCanExpand(T item);

    	/**
    	 * Determines if the item should look like a hyperlink
    	 * @param item The data node to represent
    	 * @return True if the item should look like a hyperlink
    	 */
    	default boolean shouldStyleLink(T item) {
    		return false;
    	}
    }
    
    /**
     * Handles the scenario when the user clicks a node in the hierarchy
     * @param <ModelType> The type of item that will be generated as a node in the hierarchy
     * @param <ParentModelType> The type of item that contains a reference to the parent item
     */
    public interface ILazyTreeViewItemClickedHandler<ModelType, ParentModelType>{
    	public void itemClicked(LazyTreeViewItem<ModelType, ParentModelType> sender, ModelType value);
    }
    
    /**
     * Called from an override after the server return call returns its information
     * This method calls translate so that the raw object information can be translated into the information required to display it for the tree view
     * @param items The collection of data nodes to display underneath this node
     * @param translate Used to translate the specified data nodes into a user readable form
     * @param recClickHandler Used to hook up each generated item that represents a leaf in the hierarchy to both a click event and to its unbound data record
     * @param childDataSourceRequest Used as part of this method to get the next level of data for trivial nodes
     */
    public<RootNodeType> void DataReceived(final Iterable<RootNodeType> items, final ITranslate<RootNodeType> translate, final ILazyTreeViewItemClickedHandler<RootNodeType, Void> recClickHandler, final IChildNeedDataSource<RootNodeType> childDataSourceRequest)
    { 
    	// Root nodes are appended after the loading indicator. Calling this twice without a
    	// Refresh in between duplicates the roots.
    	_loading.setVisibility(GONE);
    	for(RootNodeType node : items) {
    		// Root items have no parent, which is why their parent model type is Void. Unlike
    		// child levels, shouldStyleLink is not applied here.
    		LazyTreeViewItem<RootNodeType, Void> v = new LazyTreeViewItem<RootNodeType, Void>(this.getContext(), node, null, recClickHandler, childDataSourceRequest);
    		v.setDisplayText(translate.getUserFriendlyName(node));
    		v.setCanExpand(translate.getCanExpand(node));
    		this.addView(v);
    	}
    }
}
