package com.solrerix.android.core.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.R;
import com.solrerix.android.core.ui.LazyTreeView.IChildNeedDataSource;
import com.solrerix.android.core.ui.LazyTreeView.ILazyTreeViewItemClickedHandler;
import com.solrerix.android.core.ui.LazyTreeView.ITranslate;

/**
 * Represents a single item within a data tree hierarchy
 * @param <MyModelType> The type of the data object represented by this node
 * @param <ParentModelType> The type of the parent data object 
 */
public class LazyTreeViewItem<MyModelType, ParentModelType> extends RelativeLayout {
	
	private boolean _isExpanded = false;
	private ImageButton _expandCollapseButton;
	private IChildNeedDataSource<MyModelType> _childDataNeeded;	//used as part of this method to get the next level of data for trivial nodes
	private LinearLayout _children;
	private LoadingIndicator _loading;
	private TextView _text;
	public MyModelType DataModel;
	/**
	 * Parent is null for root-level items created by LazyTreeView.
	 */
	public LazyTreeViewItem<?, ParentModelType> Parent;
	
	/**
	 * Constructor
	 * @param context
	 * @param model The object this node represents
	 * @param parent The item representing this node's parent
	 * @param clickHandler Used to handle click events in the user interface for the node
	 * @param childDataNeeded 
	 */
	public LazyTreeViewItem(Context context, MyModelType model, LazyTreeViewItem parent, ILazyTreeViewItemClickedHandler<MyModelType, ParentModelType> clickHandler, IChildNeedDataSource<MyModelType> childDataNeeded) {
		super(context);
		
		this.Parent = parent;
		this.DataModel = model;
		this._childDataNeeded = childDataNeeded;
		
		LayoutInflater.from(context).inflate(R.layout.lazytree_viewitem, this, true);
		// Injection runs after inflation and before the child views are looked up.
		AndroidHelperMethods.RoboInject(context, this);
		this._expandCollapseButton = (ImageButton)this.findViewById(R.id.lazytree_expand);
		this._text = (TextView)this.findViewById(R.id.lazytree_text);
		this._children = (LinearLayout)this.findViewById(R.id.lazytree_children);
		this._loading = (LoadingIndicator)this.findViewById(R.id.lazytree_loading);
		// The loading indicator stays hidden until the node is expanded.
		this._loading.setVisibility(GONE);
		
		this._expandCollapseButton.setOnClickListener(expandCollapse_Click);
		// Without a click handler, the text is inert, while the expand button works either way.
		if (clickHandler != null) { 
			_text.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { clickHandler.itemClicked(LazyTreeViewItem.this, model); }	});
		}
		
	}
	
	/**
	 * Return the text this view currently exhibits
	 * @return
	 */
	public String getText()	{
		if (_text == null || _text.getText() == null) { return null; }
		return _text.getText().toString();
	}
		
	/**
	 * Determines if the expand button is shown
	 * @param value
	 */
	public void setCanExpand(boolean value)	{
		// INVISIBLE still keeps the button's layout space, unlike GONE, so leaf rows occupy the
		// same room as expandable ones.
		if(value)
			this._expandCollapseButton.setVisibility(VISIBLE);
		else
			this._expandCollapseButton.setVisibility(INVISIBLE);
	}

	/**
	 * Determines if the item should look like a hyperlink
	 * @param value
	 */
	public void shouldStyleLink(boolean value) {
		if(value) {
			// This is an ARGB value whose top byte 0xff makes the color fully opaque.
			final int SolrerixPrimaryBlue = 0xff4d74ba;
			_text.setTextColor(SolrerixPrimaryBlue);
			// This reads the current text, so it must run after setDisplayText. The text is
			// HTML-encoded before the underline tags are added, so characters like < or & in a
			// name show literally. Passing false leaves the text and color unchanged.
			_text.setText(Html.fromHtml("<u>"+TextUtils.htmlEncode(String.valueOf(_text.getText()))+"</u>"));
		}
	}
	
	/**
	 * Sets the text for this item
	 * @param value
	 */
	public void setDisplayText(String value) { this._text.setText(value); }
	
	OnClickListener expandCollapse_Click = new OnClickListener() {
		@Override
		public void onClick(View v) { ToggleExpand(); }
	};
	
	/**
	 *  Toggle the view state; if collapsed, require data source for children; if expanded, remove children view
	 */
	@SuppressWarnings("unchecked")
	public void ToggleExpand() {
		// Collapsing discards the child views. The next expansion asks the data source again
		// instead of reusing them.
		if (_isExpanded == true) {
			_isExpanded = false;
			//shrink
			_children.removeAllViews();
			_expandCollapseButton.setImageResource(R.drawable.plus);
			_loading.setVisibility(GONE);
			_children.setVisibility(GONE);
		}else{
			_isExpanded = true;
			_loading.setVisibility(VISIBLE);
			//grow
			_expandCollapseButton.setImageResource(R.drawable.minus);
			// _childDataNeeded must be non-null before a node can be expanded. The cast only
			// retypes this item for the data source and is unchecked.
			_childDataNeeded.onNeedData((LazyTreeViewItem<?, MyModelType>) this, DataModel);
		}
	}
	
	/**
	 * If this node is expanded, replaces its children with newly generated nodes for the specified items
	 * and animates them into view
	 * @param items
	 * @param translate
	 * @param recClickHandler
	 * @param childDataSourceRequest
	 */
	public<IncomingModelType> void DataReceived(final Iterable<IncomingModelType> items,
			final ITranslate<IncomingModelType> translate,
			final ILazyTreeViewItemClickedHandler<IncomingModelType, MyModelType> recClickHandler,
			final IChildNeedDataSource<IncomingModelType> childDataSourceRequest) {
		
		// A reply that arrives after the user has collapsed the node is dropped.
		if (_isExpanded) {
			_children.removeAllViews();
			// Children are hidden while the new rows are built, then shown together below.
			_children.setVisibility(GONE);
			int x=0;
			for(IncomingModelType node : items) {
				LazyTreeViewItem<IncomingModelType, MyModelType> v = new LazyTreeViewItem<IncomingModelType, MyModelType>(this.getContext(), node, this, recClickHandler, childDataSourceRequest);
				v.setDisplayText(translate.getUserFriendlyName(node));
				v.setCanExpand(translate.getCanExpand(node));
				v.shouldStyleLink(translate.shouldStyleLink(node));
				_children.addView(v);
				
				// Each row starts 50 px higher and transparent, then slides down and fades in.
				v.setTranslationY(-50);
				v.setAlpha(0f);
				// Rows are staggered 75 ms apart: the 10th row (x=9) starts at 675 ms. The delay
				// caps at 2000 ms, so from x=27 on, all rows start together.
				v.animate().setStartDelay(Math.min(x*75, 2000)).setDuration(375).translationY(0f).alpha(1f);
				x++;
			}
			
			_children.setVisibility(VISIBLE);
			_loading.setVisibility(GONE);
		}
	}
}
