/*
 * A list fragment with three tabs (maps, layers, base maps), switched by three text buttons, each
 * tab putting its own adapter into the list. Setup must run after onCreateView, because it uses
 * the button views; it waits on view-model properties, builds each adapter when its data arrives,
 * and attaches it only if its tab is showing. Item clicks write back to the view model: the active
 * map setup, the active base map, or the deactivated-layer list kept on the last map state. Layer
 * toggles are also reported through onLayerVisiblityChanged.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.ListFragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.core.IActionTG;
import com.solrerix.core.ILoggingService;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.BaseMap;
import com.solrerix.tablet2.gis.MapInfo;
import com.solrerix.tablet2.gis.MapSetup;
import com.solrerix.tablet2.gis.MapSetupService;

import java.util.ArrayList;

public class MapListFragment extends ListFragment {
	/** Get the information for a event change change in visiblity of one of the mapsetupservice layer on the map
	*/
	public IActionTG<MapSetupService, Boolean> onLayerVisiblityChanged;
	private MapViewModel _mapViewModel;
	private MapLayerAdapter _layerAdapter;
	private BaseMapListAdapter _baseMapAdapter;
	private MapListAdapter _mapAdapter;
	@Inject FeedbackService _feedback;
	@Inject ILoggingService _logging;
	TextView _mapButton;
	TextView _layersButton;
	TextView _baseMapButton;
	private enum FragmentState {
		none,map,layer,baseMap	
	}
	/**
	 * Starts on the map tab, so the map adapter built in Setup is attached directly and the maps
	 * button does nothing until another tab is chosen.
	 */
	private FragmentState _currentState = FragmentState.map;

	/**
	 * Each tab listener returns early when its tab is already current; otherwise it marks its own
	 * button as pressed, resets the other two, and swaps the adapter.
	 */
	View.OnClickListener showMapsClicked = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if(getState() == FragmentState.map)
				return;
			Resources res = getResources();
			_mapButton.setBackgroundDrawable(res.getDrawable(R.drawable.leftbutton_pressed));
			_baseMapButton.setBackgroundDrawable(res.getDrawable(R.drawable.rightbutton));
			_layersButton.setBackgroundDrawable(res.getDrawable(R.drawable.middlebutton));
			PopulateAdapter(FragmentState.map);
		};
	};

	View.OnClickListener showLayersClicked = new View.OnClickListener(){

		@Override
		public void onClick(View v) {	
			if(getState() == FragmentState.layer)
				return;
			Resources res = getResources();
			_mapButton.setBackgroundDrawable(res.getDrawable(R.drawable.leftbutton));
			_baseMapButton.setBackgroundDrawable(res.getDrawable(R.drawable.rightbutton));
			_layersButton.setBackgroundDrawable(res.getDrawable(R.drawable.middlebutton_pressed));
			PopulateAdapter(FragmentState.layer);

		}
	};

	View.OnClickListener showBaseMapsClicked = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(getState() == FragmentState.baseMap)
				return;
			Resources res = getResources();
			_baseMapButton.setBackgroundDrawable(res.getDrawable(R.drawable.rightbutton_pressed));
			_mapButton.setBackgroundDrawable(res.getDrawable(R.drawable.leftbutton));
			_layersButton.setBackgroundDrawable(res.getDrawable(R.drawable.middlebutton));
			PopulateAdapter(FragmentState.baseMap);

		}};

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		AndroidHelperMethods.RoboInject(this);

		final View view = inflater.inflate(R.layout.maplist_fragment, null);		
		view.setBackgroundResource(R.drawable.border_background);
		_mapButton = (TextView)view.findViewById(R.id.maptype_map);
		_mapButton.setOnClickListener(showMapsClicked);
		_layersButton = (TextView)view.findViewById(R.id.maptype_layer);
		_layersButton.setOnClickListener(showLayersClicked);
		_baseMapButton = (TextView)view.findViewById(R.id.maptype_base);		
		// The base-map button has no click listener and shows a disabled drawable until Setup
		// enables it.
		_baseMapButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rightbutton_disabled));
		return view;
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {

		// The none state falls to default, so clicks are ignored.
		switch(getState())
		{
		case map:
			MapItemClicked(listView,view,position);
			break;

		case baseMap:
			BaseMapItemClicked(listView,view,position);
			break;

		case layer:
			LayerItemClick(listView,view,position);
			break;

		default:
			break;
		}
	}	

	/**
	 * Does nothing when the state is unchanged. The adapter for the new tab may still be null if
	 * its data has not arrived; the Setup callbacks attach it later if that tab is still current.
	 */
	private void PopulateAdapter(FragmentState state)
	{
		if(_currentState != state)
		{
			_currentState = state;
			switch(_currentState)
			{
			case map:
				this.setListAdapter(null);
				this.setListAdapter(_mapAdapter);
				break;

			case baseMap:
				this.setListAdapter(null);
				this.setListAdapter(_baseMapAdapter);
				break;

			case layer:
				this.setListAdapter(null);
				this.setListAdapter(_layerAdapter);
				break;
			}				
		}

	}
	private FragmentState getState()
	{
		return _currentState;
	}
	/**
	 * Enables the base-map tab and registers the callbacks that build all three adapters.
	 */
	public void Setup(MapViewModel viewModel)
	{
		_mapViewModel = viewModel;

		_baseMapButton.setOnClickListener(showBaseMapsClicked);
		_baseMapButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rightbutton));

		_mapViewModel.awaitValuesFor(MapViewModel.BaseMapListProperty).Then(() -> 
		{
			_baseMapAdapter = new BaseMapListAdapter(getActivity(),_mapViewModel.getBaseMapList());
			if(_currentState == FragmentState.baseMap)
			{
				setListAdapter(_baseMapAdapter);
			}
		});

		_mapViewModel.awaitValuesFor(MapViewModel.MapSetupListProperty).Then(() -> 
		{
			final ArrayList<MapSetup> list = _mapViewModel.getMapSetupList();
			_mapAdapter = new  MapListAdapter(getActivity(),list);
			if(_currentState == FragmentState.map)
			{
				setListAdapter(_mapAdapter);
			}
			// Without a last map state, records the active map setup as the last state once it is
			// known. This gives later layer toggles a MapInfo to write into.
			if(!_mapViewModel.getHasLastMapState())
			{
			_mapViewModel.awaitValuesFor(MapViewModel.ActiveMapSetupProperty).Then(() -> { SetLastMapState( _mapViewModel.getActiveMapSetup()); } );
			}
		});

		// Rebuilds the layer adapter each time the active service list changes; a null list leaves
		// the layer tab empty.
		_mapViewModel.addPropertyChangedHandler(MapViewModel.ActiveMapSetupServiceListProperty,(def,value) ->
		{

			final ArrayList<MapSetupService> list = (ArrayList<MapSetupService>)value;
			if(list == null)
				_layerAdapter = null;
			else
				_layerAdapter = new MapLayerAdapter(getActivity(),list);
			if(_currentState == FragmentState.layer)
			{
				setListAdapter(_layerAdapter);
			}
		});
	}	

	private class MapListAdapter extends ArrayAdapter<MapSetup>
	{
		private Context _context;

		public MapListAdapter(Context context, ArrayList<MapSetup> list) {
			super(context,android.R.layout.simple_list_item_single_choice  , list);

			_context = context;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view == null)
			{
				LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(android.R.layout.simple_list_item_single_choice , null);
			}			

			CheckedTextView textview = (CheckedTextView) view.findViewById(android.R.id.text1);

			MapSetup item = getItem(position);
			textview.setText(item.Name);
			// A row is checked when its AutoNumber matches the active map setup's AutoNumber.
			textview.setChecked((item.AutoNumber == _mapViewModel.getActiveMapSetup().AutoNumber));
			// Each row is 75 dp high, converted to pixels for the device.
			textview.setHeight(AndroidHelperMethods.GetPixelsFromDPI(_context, 75.0f));

			return view;
		}
	}

	private class MapLayerAdapter extends ArrayAdapter<MapSetupService>
	{
		private Context _context;		
		ArrayList<String> deactivatedLayers;

		public MapLayerAdapter(Context context, ArrayList<MapSetupService> list) {
			super(context,android.R.layout.simple_list_item_checked  , list);

			_context = context;
			// Hidden layers are taken from the last map state when one exists.
			final MapInfo lastMapState = _mapViewModel.getLastMapState();
			if(lastMapState!= null)
				deactivatedLayers = _mapViewModel.getLastMapState().getDeactivatedLayers();

			//ensure that all the new layers that are set to VisibleByDefault FALSE are included in the visiblity filter
			if(_mapViewModel.getVersionInfo().LatestVersion > 17){
				// When nothing is stored, the list is built from the services that are not visible
				// by default, excluding redlining layers. Example: services A (visible), B (not
				// visible) and R (redlining, not visible) give [B].
				if(deactivatedLayers==null){
					deactivatedLayers = new ArrayList<String>();
					for(MapSetupService service : list){
						if(!service.VisibleByDefault && !service.isRedliningLayer()){
							deactivatedLayers.add(service.Name);
						}
					}
				}
				// An empty list becomes null, meaning every layer is checked. A non-empty list is
				// written back to the last map state, but only if one exists.
				if(deactivatedLayers.size() == 0){
					deactivatedLayers = null;
				}
				else if(lastMapState != null){
					//store the deactivated layer list on the last map state
					lastMapState.setDeactivatedLayers(deactivatedLayers);
				}
			}
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if(view == null)
			{
				LayoutInflater vi = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(android.R.layout.simple_list_item_checked , null);
			}			

			CheckedTextView textview = (CheckedTextView) view.findViewById(android.R.id.text1);

			MapSetupService item = getItem(position);			
			textview.setText(item.Name);

			//default is true, only if it is in the list then it is hidden
			//this way new layers are always displayed
			if(deactivatedLayers==null){
				textview.setChecked(true);
			}
			else{
				if(deactivatedLayers.contains(item.Name))	
					textview.setChecked(false);
				else
					textview.setChecked(true);
			}
			return view;
		}

		@Override
		public void notifyDataSetChanged() {

			// Reloads the hidden-layer list from the last map state before redrawing, so changes
			// made through AddDeactivatedLayer or RemoveDeactivatedLayer appear as check marks.
			// The old list is kept if there is no state.
			MapInfo state = _mapViewModel.getLastMapState();
			if(state != null)
			{
				deactivatedLayers =  _mapViewModel.getLastMapState().getDeactivatedLayers();
			}
			super.notifyDataSetChanged();
		}
	}

	private class BaseMapListAdapter extends ArrayAdapter<BaseMap>
	{
		private ArrayList<BaseMap> _baseMaps;
		public BaseMapListAdapter(Context context, ArrayList<BaseMap> list) {
			super(context,android.R.layout.simple_list_item_single_choice  , list);
			_baseMaps = list;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			//getView is called A LOT, this method must be fast (and as short as possible)
			if(view == null) 
			{
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(android.R.layout.simple_list_item_single_choice, null);
			}			

			CheckedTextView textview = (CheckedTextView) view.findViewById(android.R.id.text1);

			BaseMap item = _baseMaps.get(position);
			textview.setText(item.Name);

			// Only the base map equal to the view model's active base map is checked.
			if(_mapViewModel.getActiveBaseMap().equals(item))
			{
				textview.setChecked(true);
			}
			else
			{
				textview.setChecked(false);
			}
			textview.setHeight(AndroidHelperMethods.GetPixelsFromDPI(getActivity(), 75.0f));
			return view;
		}
	}	

	private void MapItemClicked(ListView l, View v, int position)
	{
		// Stores the outgoing active setup as the last map state before the clicked setup becomes
		// active; redrawing then moves the check mark.
		SetLastMapState(_mapViewModel.getActiveMapSetup());

		MapSetup ms = (MapSetup)l.getItemAtPosition(position);
		_mapViewModel.setActiveMapSetup(ms);
		_mapAdapter.notifyDataSetChanged();
	}


	/**
	 * Reuses the existing MapInfo, or creates one, then sets its MapID to the given setup's
	 * AutoNumber. It clears the deactivated layers and stores the result back on the view model.
	 */
	private void SetLastMapState(MapSetup ms){
		MapInfo mapState = _mapViewModel.getLastMapState();

		if(mapState == null)
			mapState = new MapInfo();

		mapState.MapID = ms.AutoNumber;

		mapState.setDeactivatedLayers(null);

		_mapViewModel.setLastMapState(mapState);
	}



	private void LayerItemClick(ListView l, View v, int position)
	{
		CheckedTextView textview = (CheckedTextView) v.findViewById(android.R.id.text1);

		final MapSetupService serviceItem = (MapSetupService)l.getItemAtPosition(position);
		// The new visibility is the opposite of the row's current check mark. Example: a checked
		// row becomes hidden, so its name is added to the deactivated list.
		final boolean newVisability = !textview.isChecked();


		MapInfo mapState = _mapViewModel.getLastMapState();

		if(newVisability)
			mapState.RemoveDeactivatedLayer(serviceItem.Name);
		else
			mapState.AddDeactivatedLayer(serviceItem.Name);

		if(onLayerVisiblityChanged!=null)
			onLayerVisiblityChanged.Do(serviceItem, newVisability);
		// The redraw reloads the deactivated list from the map state, which flips this row's check
		// mark.
		_layerAdapter.notifyDataSetChanged();
	}
	private void BaseMapItemClicked(ListView l, View v, int position)
	{
		final BaseMap BaseMapItem = (BaseMap)l.getItemAtPosition(position);
		// Sets the clicked base map as active, then redraws so the check mark moves to it.
		_mapViewModel.setActiveBaseMap(BaseMapItem);
		_baseMapAdapter.notifyDataSetChanged();
	}

}
