/*
 * Adapts a list of RestClientSettings to rows that show each client's name, with single selection.
 * GetFreshView builds a row in code, BindView writes the name into it, and onItemClick passes the
 * tapped position to the base adapter's setSelection. MarkSelection shows the selection by tinting
 * the row background.
 */
package com.solrerix.tablet2.ui.login2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.rest.communication.RestClientSettings;
import com.solrerix.tablet2.R;

import java.util.List;

public class ClientListObjectAdapter extends CustomListAdapter<RestClientSettings> implements AdapterView.OnItemClickListener
{
	private Context _context;

	@Override
	public View GetFreshView()
	{
		RelativeLayout treeRoot = new RelativeLayout(_context);

		// BindView finds this view by its "name" tag instead of by an id.
		TextView descriptionText = new TextView(this.getContext());
		descriptionText.setTag("name");
		// 75 dp is converted to pixels so the row height scales with screen density. The text size
		// of 24 is in scaled pixels.
		descriptionText.setHeight(AndroidHelperMethods.GetPixelsFromDPI(_context, 75));
		descriptionText.setPadding(40, 0, 0,0);
		descriptionText.setGravity(Gravity.CENTER_VERTICAL);
		descriptionText.setTextSize(24);
		treeRoot.addView( descriptionText );

		CheckBox selectionIndicator = new CheckBox(_context);
		selectionIndicator.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		// The check box is hidden, not focusable and not clickable, so taps reach the list row and
		// onItemClick.
		selectionIndicator.setFocusable(false);
		selectionIndicator.setTag("SelectionIndicator");
		selectionIndicator.setClickable(false);
		selectionIndicator.setVisibility(View.GONE);

		treeRoot.addView(selectionIndicator);

		return treeRoot;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
	{
		// i is the tapped position and is passed straight to the base adapter.
		setSelection( i, true );
	}

	@Override
	public void BindView(final View view, final int position, final RestClientSettings item)
	{
		TextView nameTextBox = (TextView)view.findViewWithTag( "name" );
		
		nameTextBox.setText(item.Name);
	}
	
	public ClientListObjectAdapter(Context context, List<RestClientSettings> allItems)
	{
		super(context, allItems);
		_context = context;
		// The single-selection flag is set on the base adapter as part of construction.
		IsSingleSelection = true;
	}

	@Override
	public void MarkSelection(final View view, final int position, final RestClientSettings item, final boolean isSelected)
	{
        // Selected rows get the green tint color resource, and unselected rows are reset to
        // transparent, so a recycled view does not keep an old tint.
        if(isSelected)
        	view.setBackgroundColor(_context.getResources().getColor( R.color.barelyVisibleSolrerixGreen ));
        else
        	view.setBackgroundColor(Color.TRANSPARENT);
	}
}
