package com.solrerix.tablet2.gis.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class ListAdapterIdentifyResultDetails extends ArrayAdapter<IdentifyResultDetail> {
	private Context _context;
	private IdentifyResultDetail[] _values;
	static int _textViewResourceId = com.solrerix.tablet2.R.layout.identify_results_details;
	private OpenURLHandler _openURLHandler;
	
	public interface OpenURLHandler {
	     public void OnOpenUrlNeeded(String url);
	}

	public ListAdapterIdentifyResultDetails(Context context, IdentifyResultDetail[] values, OpenURLHandler openURLHandler) {
		// Resource 0 is passed because getView inflates its own row layout.
		super(context, 0, values);
        _values = values;
        _context = context;
        _openURLHandler = openURLHandler;
	 }
	
	@Override 
	public View getView(int position, View convertView, ViewGroup parent) {
	     if (convertView == null) {
	         LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         convertView = inflater.inflate(_textViewResourceId, null);
	     }
	     
	     final ListAdapterIdentifyResultDetails self = this;
	     final TextView key = (TextView) convertView.findViewById(com.solrerix.tablet2.R.id.identifydetail_key);
	     final TextView value = (TextView) convertView.findViewById(com.solrerix.tablet2.R.id.identifydetail_value);
	     // Rows are read from the array given to the constructor, indexed by list position.
	     final IdentifyResultDetail detail = _values[position];
	     
	     key.setText(detail.Key);
	     value.setText(detail.Value);
	     // A recycled row may still carry a previous row's URL listener, so the listener is
	     // cleared before deciding again.
	     value.setOnClickListener(null);
	     
	     if ( value.getText().toString().startsWith("http://") || value.getText().toString().startsWith("https://") || value.getText().toString().startsWith("ftp://") ) {	    	 
	    	 SpannableString str = new SpannableString("Open"); // transform the visible text into something cleaner.
	    	 str.setSpan(new ForegroundColorSpan(Color.BLUE), 0, str.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	    	 value.setText(str);
	    	 
	    	 value.setOnClickListener(curView -> {
				if ( self._openURLHandler != null ) {
					// Passes detail.Value rather than the displayed text, which is now just Open.
					self._openURLHandler.OnOpenUrlNeeded(detail.Value); 
				}
			});
	     }
	     
	     return convertView;
	}
}
