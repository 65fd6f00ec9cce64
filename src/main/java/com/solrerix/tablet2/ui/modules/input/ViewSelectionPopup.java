/*
 * Shows a dialog listing the names of the given views and reports a tapped view to a handler. The
 * constructor inflates the layout and fills the list right away, so the loading indicator is
 * already hidden before Show. Show creates and displays a new AlertDialog and Hide dismisses it,
 * so Hide needs a prior Show. A tap does nothing until SetOnViewSelected has set a handler, and
 * tapping does not close the dialog.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.LoadingIndicator;
import com.solrerix.rest.views.ViewOpenLink;
import com.solrerix.tablet2.R;

import java.util.ArrayList;

public class ViewSelectionPopup {
    public interface IViewSelectedHandler{
        void ViewSelected(Context context, ViewOpenLink selectedView);
    }

    AlertDialog _alertDialog;
    private Context _context;
    private ListView _viewSelectionList;
    private IViewSelectedHandler _handler;
    private ArrayList<ViewOpenLink> _availableViews;
    private View _rootLayout;
    private LoadingIndicator _progress;

    public ViewSelectionPopup(Context context, ArrayList<ViewOpenLink> availableViews) {
        _context = context;
        AndroidHelperMethods.RoboInject(context, this);

        _availableViews = availableViews;
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _rootLayout = inflater.inflate(R.layout.create_wo_or_req_view_selection, null);
        _viewSelectionList = ((ListView)_rootLayout.findViewById(R.id.view_selection_list));
        _viewSelectionList.setOnItemClickListener(listView_Click);
        _progress = (LoadingIndicator)_rootLayout.findViewById(R.id.progress);
        _progress.setVisibility(View.VISIBLE);
        CreateViewSelectionList();
    }

    private void CreateViewSelectionList() {
        ArrayList<String> viewNames = new ArrayList<>();
        // With a null list no adapter is set, so the dialog shows an empty list.
        if(_availableViews != null) {
            for (ViewOpenLink view : _availableViews) {
                viewNames.add(view.Name);
            }
        }

        if(_availableViews != null)
            _viewSelectionList.setAdapter(new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, viewNames));
        _progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the handler is stored; the handler is later called with the popup's own context.
     */
    public void SetOnViewSelected(Context context, IViewSelectedHandler handler) {
        _handler = handler;
    }
    public void Show() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(_context);
        dialogBuilder.setView(_rootLayout);

        _alertDialog = dialogBuilder.create();
        _alertDialog.show();
    }
    public void Hide() {
        _alertDialog.dismiss();
    }

    AdapterView.OnItemClickListener listView_Click = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The position indexes _availableViews directly, because the names were added to the
            // adapter in the same order.
            if(_handler != null && _viewSelectionList != null)
                _handler.ViewSelected(_context, _availableViews.get(position));
        }
    };
}
