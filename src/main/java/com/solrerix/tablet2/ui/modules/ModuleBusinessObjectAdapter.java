/*
 * Renders each ModuleBusinessObject as a multi-column name/value card with an optional documents
 * icon. The constructor fixes the column count from screen width. GetFreshView builds a
 * RelativeLayout holding the icon, when a handler is set, and a NameValueView whose headers come
 * from headerProvider. BindView fills each row's values in the key order from getOrderedHeaders
 * and toggles the icon, and MarkSelection swaps the background for selected positions. Item ids
 * come from each object's auto number and are declared stable.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.android.core.ui.NameValueView;
import com.solrerix.core.IActionTG;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.views.ViewColumnDetail;
import com.solrerix.tablet2.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ModuleBusinessObjectAdapter extends CustomListAdapter<ModuleBusinessObject>
{
	private ArrayList<ViewColumnDetail> _columns;
	/**
	 * Built lazily from the columns' PropertyNames in column order and cached afterwards, so later
	 * changes to _columns are not reflected.
	 */
	ArrayList<String> _orderedKeys;
	private short COLUMNS;
	IActionTG<Serializable, AdapterAction> _actionHandler;
	public enum AdapterAction
	{
		Documents
	}
	
	public ModuleBusinessObjectAdapter(Context context, List<ModuleBusinessObject> objects, ArrayList<ViewColumnDetail> columns)
	{
		super(context, objects);
		_columns = columns;

        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) this._context.getSystemService(Context.WINDOW_SERVICE);
        // Example: 1600 px wide at scaledDensity 2.0 gives 800, which is above 600 and at most
        // 1100, so 3 columns are used; a width of exactly 600 still gives 2.
        wm.getDefaultDisplay().getMetrics(metrics);

        // Column count depends on the screen width in scaled pixels
        if (metrics.widthPixels / metrics.scaledDensity <= 600.0)
            this.COLUMNS = 2;
        else if (metrics.widthPixels / metrics.scaledDensity <= 1100.0)
            this.COLUMNS = 3;
        else
            this.COLUMNS = 4;
	}
	
	/**
	 * The handler must be set before rows are created, since GetFreshView adds the icon only when
	 * a handler exists. Clicks read the handler at click time, so replacing it later changes where
	 * clicks go.
	 */
	public void setActionHandler(IActionTG<Serializable, AdapterAction> handler)
	{
		_actionHandler = handler;
	}
	
	@Override
	public View GetFreshView()
	{
		RelativeLayout layout = new RelativeLayout(_context);

        ImageView iv_documents = null;
		if (_actionHandler != null)
		{
			iv_documents = new ImageView(_context);
			RelativeLayout.LayoutParams ivParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        ivParam.addRule(RelativeLayout.CENTER_VERTICAL);
	        ivParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        ivParam.setMargins(5, 5, 5, 5);
	        iv_documents.setLayoutParams(ivParam);
	        // The fixed ids let the NameValueView's LEFT_OF rule refer to the icon inside this
	        // layout; BindView finds both views by tag instead.
	        iv_documents.setId(51);
	        // Starts GONE; BindView then makes it VISIBLE or INVISIBLE, and INVISIBLE keeps the
	        // icon's space reserved.
	        iv_documents.setVisibility(View.GONE);
	        iv_documents.setTag("documents");
	        iv_documents.setImageResource(R.drawable.doc_attach_32);
	        iv_documents.setBackgroundResource(AndroidHelperMethods.GetSelectableItemBackground(_context));
	        layout.addView(iv_documents);
		}
        
        NameValueView nvv = new NameValueView(_context);
        nvv.MakeFirstRowBold = true;
        nvv.MaxValueLength = 150;
        RelativeLayout.LayoutParams nvvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (_actionHandler != null) {
            // Keeps the values from running under the icon.
            nvvParam.addRule(RelativeLayout.LEFT_OF, iv_documents.getId());
        }
        nvv.setLayoutParams(nvvParam);
        nvv.setPadding(2, 7, 2, 7);
        nvv.setTag("nvv");
        nvv.setColumnCount(COLUMNS);
        nvv.setId(52);
        layout.addView(nvv);
        // Headers are computed once per adapter, because headerProvider caches its map after the
        // first call.
        nvv.CreateHeaders(headerProvider);
        
        return layout;
	}
	
	/**
	 * Includes every column, even those that headerProvider leaves out of the header map.
	 */
	public ArrayList<String> getOrderedHeaders()
	{
		if (_orderedKeys == null)
			_orderedKeys = Linq.Select(_columns, x -> x.PropertyName);
		return _orderedKeys;
	}
	
	NameValueView.KeyValueProvider<String> headerProvider = new NameValueView.KeyValueProvider<String>() {

		HashMap<String, String> _headers;
		
		@Override
		public HashMap<String, String> getValues()
		{
			if (_headers == null)
			{
				_headers = new HashMap<String, String>();
				// Headers depend only on the first object, so Objects must be non-empty when the
				// first row view is created.
				ModuleBusinessObject sampleObject = Objects.get(0);
				
				for(ViewColumnDetail col : _columns)
				{
					String formattedValue = col.GetFormattedValue(sampleObject.getPropertyValue(col.PropertyName), col.PropertyName);
					// A Double column is left out of the headers when the first object's value
					// formats as exactly -99999.99; other rows are not consulted.
					if (formattedValue != null && formattedValue.equals("-99999.99") && col.FieldType.equals("Double"))
						continue;
					
					String friendlyName = col.ColumnName;
					// Falls back to the property name when ColumnName is null or empty.
					if (friendlyName == null || friendlyName.isEmpty())
						friendlyName = col.PropertyName;
					_headers.put(col.PropertyName, friendlyName);
				}
			}
			return _headers;
		}

		@Override
		public ArrayList<String> getOrderedKeys()
		{
			return getOrderedHeaders();
		}
	};

	@Override
	public void BindView(View view, int position, ModuleBusinessObject item) {
		NameValueView nvv = (NameValueView)view.findViewWithTag("nvv");
		// The object is read from Objects by position rather than from the item parameter.
		ModuleBusinessObject mo = Objects.get(position);

        // Final so that the click listener and value provider below can capture this row's object.
        final ModuleBusinessObject currentObject = mo;

		ImageView iv_documents = (ImageView)view.findViewWithTag("documents");
		if (iv_documents != null)
		{
			if (mo.hasDocuments())
			{
				iv_documents.setVisibility(View.VISIBLE);
				final ModuleBusinessObjectAdapter adapter = this;
				iv_documents.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						IActionTG<Serializable, AdapterAction> actionHandler = adapter._actionHandler;
						if (actionHandler != null)
							actionHandler.Do(currentObject, AdapterAction.Documents);
					}
				});
			}
			else
			{
				// Rows are recycled, so the listener is cleared to stop a row without documents
				// from keeping a previous row's click action.
				iv_documents.setOnClickListener(null);
				iv_documents.setVisibility(View.INVISIBLE);
			}

		}

		nvv.ProvideValues(new NameValueView.KeyValueProvider<String>() {

			@Override
			public HashMap<String, String> getValues()
			{
				HashMap<String, String> values = new HashMap<String, String>();
				for (String key : getOrderedKeys()) {
					final String localKey = key;
                    // Each key is looked up in _columns; if two columns share a PropertyName, the
                    // first one formats the value.
                    ViewColumnDetail vcd =  Linq.FirstOrNull(_columns, x -> x.PropertyName.equals(localKey));
					String val = vcd.GetFormattedValue(currentObject.getPropertyValue(vcd.PropertyName), vcd.PropertyName);
					values.put(key, val);
				}
				return values;
			}

			@Override
			public ArrayList<String> getOrderedKeys()
			{
				return getOrderedHeaders();
			}
			
		}, Color.BLACK);
		// Every bind resets the background to grey; MarkSelection turns selected positions orange.
		view.setBackgroundResource(R.drawable.radialgreysunrise);
	}
	
	@Override
	public void MarkSelection(View view, int position, ModuleBusinessObject item, boolean isSelected) {
		// Uses the adapter's own selection state rather than the isSelected argument.
		if (this.isPositionSelected(position)) {
			view.setBackgroundResource(R.drawable.radialorangesunrise);
		}
		else {
			view.setBackgroundResource(R.drawable.radialgreysunrise);
		}
	}

	@Override
	public long getItemId(int loc)
	{
		// Together with hasStableIds, the auto number lets the list track rows across data
		// changes.
		return Objects.get(loc).getAutoNumber();
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}
}
