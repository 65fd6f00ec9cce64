/*
 * Builds the map callout that lists the selected graphics in a spinner and shows it at a given
 * point. Do inflates the callout layout, wires the spinner, the edit button and a tap-to-hide
 * handler, then shows the callout. Picking a spinner item hands control to CalloutSpinnerListener,
 * which selects that graphic and moves the callout to it.
 */
package com.solrerix.tablet2.gis.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.esri.android.map.Callout;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;
import com.solrerix.core.IActionTG;
import com.solrerix.tablet2.R;

import java.util.ArrayList;

class CalloutSetup implements IActionTG<Point,ArrayList <CustomToString<Graphic>>>
{
	final MapActivity mapActivity;

	CalloutSetup(MapActivity _mapActivity)
	{
		mapActivity = _mapActivity;
	}

	@Override
	public void Do(Point insertionPoint, ArrayList <CustomToString<Graphic>> selG)
	{
		Callout callout = mapActivity.map.getCallout();
		LayoutInflater vi = LayoutInflater.from(mapActivity);
		View calloutView = vi.inflate(R.layout.callout_redlining, null);

		LinearLayout layout = (LinearLayout)calloutView.findViewById(R.id.callout_redlining_view);
		Spinner spinner = (Spinner)layout.findViewById(R.id.callout_spinner);
		// The listener reads the chosen item back from this spinner, so it must be attached to the
		// same spinner that receives the adapter.
		spinner.setOnItemSelectedListener(new CalloutSpinnerListener(this, spinner, callout, layout));
		spinner.setAdapter(new ArrayAdapter<CustomToString<Graphic>>(mapActivity, android.R.layout.simple_list_item_1, selG));

		ImageView editButton = (ImageView)calloutView.findViewById(R.id.btn_callout);
		// The edit button shows information for whichever graphic the editing fragment currently
		// has selected.
		editButton.setOnClickListener(v -> mapActivity._editingFragment.ShowInformationForSelectedGraphic());

		callout.setContent(layout);

		calloutView.setOnClickListener(view -> mapActivity.map.getCallout().hide());

		callout.refresh();
		callout.show(insertionPoint);				
	}
}
