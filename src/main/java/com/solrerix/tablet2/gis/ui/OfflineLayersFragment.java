/*
 * Shows offline map layers as a checkable list where each row can toggle its layer's visibility
 * and, for most layers, refresh its data. AddLayer records each layer in _layerList and, once an
 * activity is attached, in a lazily created adapter. A row click flips the row's check mark, asks
 * the hosting OfflineMapActivity to toggle that layer by OfflinePath, then saves the new checked
 * state through the repository. The host activity must be an OfflineMapActivity, or the casts
 * fail.
 */
package com.solrerix.tablet2.gis.ui;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.FeedbackService;
import com.solrerix.tablet2.R;
import com.solrerix.tablet2.gis.OfflineLayer;
import com.solrerix.tablet2.gis.repositories.OfflineLayerSQLRepository;

import java.util.ArrayList;

public class OfflineLayersFragment extends ListFragment {
    @Inject FeedbackService _feedback;
    @Inject OfflineLayerSQLRepository _offlineLayerSQLRepository;
    private MapServiceAdapter _adapter;
    private ArrayList<OfflineLayer> _layerList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection runs here, before any click or refresh can use the injected fields.
        AndroidHelperMethods.RoboInject(this);
        final View rootView = inflater.inflate(R.layout.offline_layers_fragment, null);
        rootView.setBackgroundResource(R.drawable.border_background);

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CheckedTextView currentLayerText = (CheckedTextView)v.findViewById(android.R.id.text1);
        // The flipped view state is the source of truth; it is read back below as the value to
        // persist.
        currentLayerText.setChecked(!currentLayerText.isChecked());

        OfflineLayer o = (OfflineLayer)l.getItemAtPosition(position);
        ((OfflineMapActivity)getActivity()).ToggleLayerVisibility(o.OfflinePath);

        // save the updated layer
        for (OfflineLayer offlineLayer : _layerList) {
            // Matching is by ID rather than by reference; if no entry matches, nothing is saved.
            if (offlineLayer.ID == o.ID) {
                offlineLayer.CheckedState = currentLayerText.isChecked();
                _offlineLayerSQLRepository.Update(offlineLayer);
                break;
            }
        }
    }

    public void AddLayer(final OfflineLayer layer) {
        if (_layerList == null) {
            _layerList = new ArrayList<OfflineLayer>();
        }

        _layerList.add(layer);

        // With no attached activity, the layer goes into _layerList only and is never handed to
        // the adapter here.
        if (getActivity() != null) {
            if (_adapter == null) {
                // The adapter gets its own list, separate from _layerList, so the two lists can
                // hold different layers.
                _adapter = new MapServiceAdapter(getActivity(), new ArrayList<OfflineLayer>());
            }
            _adapter.add(layer);

            this.setListAdapter(_adapter);
        }
    }

    private class MapServiceAdapter extends ArrayAdapter<OfflineLayer> {
        private Context _context;
        private ArrayList<OfflineLayer> _offlineLayers;

        public MapServiceAdapter(Context context, ArrayList<OfflineLayer> items) {
            super(context, R.layout.offline_layer_list_item, items);
            _offlineLayers = items;
            _context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) _context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.offline_layer_list_item, null);
            }

            CheckedTextView itemText = (CheckedTextView)rowView.findViewById(android.R.id.text1);
            // _offlineLayers is the same list passed to super, so positions line up with the
            // adapter's items.
            final OfflineLayer layer = _offlineLayers.get(position);
            itemText.setText(layer.Name);
            itemText.setChecked(layer.CheckedState);

            ImageView refresh = (ImageView)rowView.findViewById(R.id.offline_layers_refresh);
            // Visibility is set in both branches, so a recycled row never keeps a stale button
            // from an earlier layer.
            if (layer.OfflineURL.startsWith("%root%")) {
                refresh.setVisibility(View.GONE);
            } else {
                refresh.setVisibility(View.VISIBLE);
                refresh.setOnClickListener(v -> {
                    ((OfflineMapActivity)getActivity()).RefreshData(layer);
                });
            }
            return rowView;
        }
    }
}
