package com.solrerix.tablet2.gis.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.esri.android.map.Callout;
import com.esri.android.map.CalloutStyle;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.solrerix.tablet2.gis.MapHelper;

/**
 * Keeps the shared map callout on the graphic picked in the spinner. Each pick also selects that
 * graphic in the editing fragment, and then the callout is re-anchored and moved to the graphic.
 */
class CalloutSpinnerListener implements AdapterView.OnItemSelectedListener
{
	final CalloutSetup calloutSetup;
	final Spinner spinner;
	final Callout callout;
	final LinearLayout layout;

	CalloutSpinnerListener(CalloutSetup _calloutSetup, Spinner _spinner, Callout _callout, LinearLayout _layout)
	{
		calloutSetup = _calloutSetup;
		spinner = _spinner;
		callout = _callout;
		layout = _layout;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{			
		final Graphic selG = (Graphic) ((CustomToString) spinner.getSelectedItem()).getItem();						
		calloutSetup.mapActivity._editingFragment.SelectGraphic(selG);
		final Point insertionPoint = MapHelper.GetPointFromGometry(selG.getGeometry());

		CalloutStyle calloutStyle = callout.getStyle();
		// UNSPECIFIED measure specs let the layout report its full natural width, since it may not
		// be laid out yet.
		layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = layout.getMeasuredWidth();

		//flip the anchor point of the callout if it is too far to the right, and may go offscreen
		Point screenPt = calloutSetup.mapActivity.map.toScreenPoint(insertionPoint);
		// The callout's right edge lies one measured callout width to the right of the graphic on
		// screen; the anchor depends only on whether it falls past the map view's width.
		if(screenPt.getX() + width > calloutSetup.mapActivity.map.getWidth())
			calloutStyle.setAnchor(2);
		else
			calloutStyle.setAnchor(0);

		// The style is read, changed and set back before the move, so the new anchor is used at
		// the new position.
		callout.setStyle(calloutStyle);
		callout.move(insertionPoint);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
