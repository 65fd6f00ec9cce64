/*
 * Builds a picklist title bar in code: a bold, centered 28sp title on top, a selected-count box
 * pinned to its left and a separator filling the space to its right, all with the same border
 * drawable. The title is measured first so both side pieces take its height. The owning picklist
 * updates the text, color and count through the setters.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrerix.tablet2.R;

public class ToolkitPicklistHeader extends RelativeLayout {
	
	private TextView _header;
	private TextView _selectedCount;
	
	public ToolkitPicklistHeader(Context context) {
		super(context);
		Construct();
	}
	
	public ToolkitPicklistHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		Construct();
	}

	private void Construct() {
		
		this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	
		Resources resources = getResources();
		
		_header = new TextView(getContext());
		// Ids are set because the side pieces position themselves with LEFT_OF and RIGHT_OF
		// against the title's id.
		_header.setId(R.id.header_text);
		
		RelativeLayout.LayoutParams layoutParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParms.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		_header.setGravity(Gravity.CENTER);
		_header.setBackgroundDrawable(resources.getDrawable(R.drawable.orange_border));
		_header.setTextColor(Color.BLACK);
		_header.setText("title");
		_header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		_header.setFocusable(true);
		_header.setTypeface(null, Typeface.BOLD);
		
		_header.setLayoutParams(layoutParms);
		
		// Measuring with 0 specs, which is MeasureSpec.UNSPECIFIED, gives the title's natural
		// height for the two side pieces.
		_header.measure(0, 0);
		int headerHeight = _header.getMeasuredHeight();
		
		_selectedCount = new TextView(getContext());
		_selectedCount.setId(R.id.header_selected_count);
		
		layoutParms = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, headerHeight);
		layoutParms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParms.addRule(RelativeLayout.LEFT_OF, _header.getId());
		_selectedCount.setLayoutParams(layoutParms);
		
		_selectedCount.setBackgroundDrawable(resources.getDrawable(R.drawable.orange_border));
		_selectedCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		// Starts at "0 selected" until UpdateSelectedCount reports a count.
		_selectedCount.setText("0 selected");
		_selectedCount.setPadding(5, 0, 0, 0);
		_selectedCount.setGravity(Gravity.CENTER_VERTICAL);
		
		ImageView vertSeparator = new ImageView(getContext());
		
		// Matching the parent's width, together with RIGHT_OF and ALIGN_PARENT_RIGHT, stretches
		// the separator across the rest of the row.
		layoutParms = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		layoutParms.addRule(RelativeLayout.RIGHT_OF, _header.getId());
		layoutParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		vertSeparator.setBackgroundDrawable(resources.getDrawable(R.drawable.orange_border));
		vertSeparator.setLayoutParams(layoutParms);
		
		this.addView(_header);
		this.addView(_selectedCount);
		this.addView(vertSeparator);
	}
	
	public void SetHeaderText(String text) {
		_header.setText(text);
	}
	
	public String GetHeaderText() {
		return _header.getText().toString();
	}
	
	public void UpdateSelectedCount(int count) {
		// For example, 3 gives "3 selected".
		_selectedCount.setText(count + " selected");
	}
	
	public void SetHeaderColor(int color) {
		// Only the title's text color changes; the picklist uses this to mark required items.
		_header.setTextColor(color);
	}
}
