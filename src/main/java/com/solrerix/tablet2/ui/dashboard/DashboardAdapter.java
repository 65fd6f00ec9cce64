/*
 * Adapts a list of dashboards into rows showing each dashboard's name and a selection indicator,
 * keeping one selected position that the activity sets explicitly.
 */
package com.solrerix.tablet2.ui.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrerix.rest.dashboard.Dashboard;
import com.solrerix.tablet2.R;

import java.util.ArrayList;

public class DashboardAdapter extends ArrayAdapter<Dashboard>
{
    /**
     * -1 means no row is selected; the constructor makes it 0 whenever the list has items.
     */
    int selectedIndex = -1;
    LayoutInflater _inflater;
    ArrayList<Dashboard> _dashboards;

    public DashboardAdapter(Context context, ArrayList<Dashboard> items)
    {
        super(context, R.layout.listitem_dashboard, R.id.text, items);
        _dashboards = items;

        if(_dashboards.size() > 0)
            selectedIndex = 0;

        _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if(view == null)
        {
            // Inflates a row only when the list does not supply a recycled one; recycled rows are
            // fully rewritten below.
            view = _inflater.inflate(R.layout.listitem_dashboard, null, false);
        }

        TextView text = (TextView)view.findViewById(R.id.text);
        text.setText(_dashboards.get(position).Name);

        if(isPositionChecked(position))
        {
            ImageView selectionIndicator = (ImageView)view.findViewById(R.id.selectionIndicator);
            // INVISIBLE rather than GONE keeps the indicator's space, so rows stay aligned whether
            // selected or not.
            selectionIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
            ImageView selectionIndicator = (ImageView)view.findViewById(R.id.selectionIndicator);
            selectionIndicator.setVisibility(View.INVISIBLE);
        }

        return view;
    }
    public void setNewSelection(int position)
    {
        selectedIndex = position;
        // Redraws the rows so the indicator moves to the new position.
        notifyDataSetChanged();
    }
    public boolean isPositionChecked(int position)
    {
        return selectedIndex == position;
    }
}
