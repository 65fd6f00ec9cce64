/*
 * Lays out the rows of one SQLRepository as lists of column name and value pairs for a data
 * inspection list. The constructor picks how many columns each row uses from the screen width.
 * GetFreshView builds a row holding one NameValueView, tagged "nvv", and gives it headers from
 * headerProvider. BindView finds that view by tag and fills it by reading the item's public fields
 * through reflection. Headers and values are keyed by the column Property, in the order from
 * getOrderedHeaders.
 */
package com.solrerix.tablet2.ui.data.inspection;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.solrerix.android.core.data.SQLRepository;
import com.solrerix.android.core.data.SQLRepositoryColumn;
import com.solrerix.android.core.data.SQLRepositoryColumnDataType;
import com.solrerix.android.core.ui.CustomListAdapter;
import com.solrerix.android.core.ui.NameValueView;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SQLRepositoryEntryListAdapter<T> extends CustomListAdapter {
	public SQLRepositoryEntryListAdapter(Context c, SQLRepository<T> repository) {
		// Without an explicit list, every row the repository's GetAll returns is shown.
		this(c, repository, repository.GetAll());
	}

	public SQLRepositoryEntryListAdapter(Context c, SQLRepository<T> repository, ArrayList<T> items) {
		super(c, items);
		_repository = repository;
		_items = items;
		
		DisplayMetrics dm = new DisplayMetrics();
		
		WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
		
		Display defaultDisplay = wm.getDefaultDisplay();
		
		defaultDisplay.getMetrics(dm);
		
		// Columns follow the width divided by scaledDensity: 600 or less gives 2, up to 1100 gives
		// 3, wider gives 4. For example, 1280 px at a scaledDensity of 2.0 gives 640, so 3
		// columns.
		if((dm.widthPixels / dm.scaledDensity) <= 600) {
			COLUMNS = 2;
		} else if((dm.widthPixels / dm.scaledDensity) <= 1100) {
			COLUMNS = 3;
		} else
			COLUMNS = 4;
	}

	@Override
	public void MarkSelection(View view, int position, Object object, boolean selected) { }

	SQLRepository<T> _repository;
	private ArrayList<T> _items;
	private short COLUMNS;

	@Override
	public View GetFreshView() {
		RelativeLayout r = new RelativeLayout(_context);
		
		NameValueView nvv = new NameValueView(_context);
		nvv.MaxValueLength = 150;
		nvv.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT));
		nvv.setPadding(2, 7, 2, 7);
		nvv.setTag("nvv");

		nvv.setColumnCount(COLUMNS);
		
		nvv.setId(52);
		
		r.addView(nvv);
		
		nvv.CreateHeaders(headerProvider);
		
		return r;
	}
	
	/**
	 * Maps each column Property to its display Name, skipping Blob columns and columns with a
	 * removal version above zero; the map is built on first use and then reused.
	 */
	NameValueView.KeyValueProvider<String> headerProvider = new NameValueView.KeyValueProvider<String>() {
		HashMap<String, String> _headers;
		public HashMap<String, String> getValues() {
			if (_headers == null) {
				_headers = new HashMap<String, String>();

				for (SQLRepositoryColumn col : _repository.GetColumns()) {
					if (col.VersionColumnWasRemoved <= 0 && col.Type != SQLRepositoryColumnDataType.Blob)
						_headers.put(col.Property, col.Name);
				}
			}
			return _headers;
		}

		public ArrayList<String> getOrderedKeys() {
			return getOrderedHeaders();
		}
    };

	ArrayList<String> _orderedHeaders;
	/**
	 * Built once and cached: the Property of each non-Blob column whose VersionColumnWasRemoved is
	 * 0, in the repository's column order.
	 */
	public ArrayList<String> getOrderedHeaders()
	{
		if (_orderedHeaders == null) {
			_orderedHeaders = Linq.Select(
				Linq.Where(_repository.GetColumns(),
					item -> item.VersionColumnWasRemoved == 0 && item.Type != SQLRepositoryColumnDataType.Blob),
				item -> item.Property);
		}
		return _orderedHeaders;
	}
	
	@Override
	public void BindView(View view, int position, Object object) {
		NameValueView nvv = (NameValueView)view.findViewWithTag("nvv");
		
		// The row object comes from _items at this position, not from the object argument.
		final T currentObject = _items.get(position);
		final Class<T> typeOfT = _repository.getType();

		NameValueView.KeyValueProvider<String> dataProvider = new NameValueView.KeyValueProvider<String>() {
			public HashMap<String, String> getValues() {
				HashMap<String, String> values = new HashMap<String, String>();
				for (String key : getOrderedKeys()) {
					//assume it's a public field
					try {
						String property = key;
						// Each key must name a public field of the repository type; its value is
						// turned into a string, so a null field shows as "null".
						values.put(key, String.valueOf(typeOfT.getField(property).get(currentObject)));
					} catch (Exception exc) {
						// A missing or unreadable field shows as "FAILED LOAD" for that key alone,
						// so one bad column does not blank the whole row.
						values.put(key, "FAILED LOAD");
					}
				}
				return values;
			}

			public ArrayList<String> getOrderedKeys() {
				return getOrderedHeaders();
			}
	    };
	    
	    nvv.ProvideValues(dataProvider, Color.BLACK);
	    
	    view.setBackgroundResource(R.drawable.radialgreysunrise);
	}
}
