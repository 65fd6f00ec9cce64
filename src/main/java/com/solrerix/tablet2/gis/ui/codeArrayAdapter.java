/*
 * Spinner adapter over key/value pairs that shows the values as items. getPosition looks a
 * position up by key, and GetKeyFromValue maps a shown value back to its key.
 */
package com.solrerix.tablet2.gis.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.core.enumeration.Linq;

import java.util.ArrayList;

public class codeArrayAdapter extends ArrayAdapter<String> {
	
	final ArrayList<KeyValuePair<String, String>> _adapterInformation;
	
	public codeArrayAdapter(Context context, int textViewResourceId, ArrayList<KeyValuePair<String, String>> adapterInfo) {
		// Items are the pair values in list order, so each item position matches its index in
		// _adapterInformation.
		super(context, textViewResourceId, Linq.Select(adapterInfo, a -> a.Value));
		_adapterInformation = adapterInfo;
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        if (view == null) {
	            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // Every row uses simple_list_item_1, whatever textViewResourceId was passed.
	            view = vi.inflate(android.R.layout.simple_list_item_1, null);
	        }
		((TextView) view.findViewById(android.R.id.text1)).setText((String)getItem(position));
	        return view;
	}
	
	@Override
	public int getPosition(String displayText){
		// Matches against keys, not shown text, and an unknown key returns 0; e.g. with keys [A,
		// B], "B" gives 1 and "C" gives 0.
		for(int i=0;i<_adapterInformation.size();i++) if(displayText.equals(_adapterInformation.get(i).Key)) return i; 
		return 0;
	}
	
	public String GetKeyFromValue(String value){
		// When values repeat, the first matching pair's key is returned; null when no pair
		// matches.
		for(KeyValuePair<String, String> pair : _adapterInformation) if(pair.Value.equals(value)) return pair.Key;
		return null;
	}
}
