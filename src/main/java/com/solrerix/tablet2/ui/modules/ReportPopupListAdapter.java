/*
 * Adapts a list of reports to rows with a name, an Email button and a View button, calling
 * OnEmailReport or OnViewReport with the row's report. Pressing either button disables the buttons
 * on every row the adapter has recorded until EnableAllButtons is called. In offline mode the View
 * button is hidden.
 */
package com.solrerix.tablet2.ui.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solrerix.core.IActionT;
import com.solrerix.rest.core.Report;
import com.solrerix.tablet2.R;

import java.util.ArrayList;

public class ReportPopupListAdapter extends ArrayAdapter<Report> {

    public IActionT<Report> OnEmailReport;
    public IActionT<Report> OnViewReport;

    /**
     * Each row holder that getView creates is added here, so DisableAllButtons and
     * EnableAllButtons reach every row built so far.
     */
    private ArrayList<ReportListItem> _items = new ArrayList<ReportListItem>();

    private Context _context;
    private ArrayList<Report> _reports;
    private boolean _isOffline;
    private LayoutInflater _inflater;

    public ReportPopupListAdapter(Context context, ArrayList<Report> objects, boolean isOffline) {
        super(context, R.layout.report_list_item, objects);
        _context = context;
        _reports = objects;
        _isOffline = isOffline;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.report_list_item, null);
        }

        // A new holder is made on every call, even for a recycled view, and added to _items.
        ReportListItem reportListItem = new ReportListItem();
        reportListItem.Label = (TextView) convertView.findViewById(R.id.report_label);
        reportListItem.EmailButton = (Button) convertView.findViewById(R.id.report_email_button);
        reportListItem.ViewButton = (Button) convertView.findViewById(R.id.report_view_button);

        _items.add(reportListItem);

        if (_isOffline) {
            reportListItem.ViewButton.setVisibility(View.GONE);
        }

        final Report report = _reports.get(position);
        reportListItem.Label.setText(report.ReportName);

        final ReportPopupListAdapter TG = this;
        // The callback is read at click time; if none is set, the press does nothing and the
        // buttons stay enabled.
        reportListItem.EmailButton.setOnClickListener((v) -> {
            if (TG.OnEmailReport != null) {
                TG.DisableAllButtons();
                TG.OnEmailReport.Do(report);
            }
        });

        reportListItem.ViewButton.setOnClickListener( (v) -> {
            if (TG.OnViewReport != null) {
                TG.DisableAllButtons();
                TG.OnViewReport.Do(report);
            }
        });

        return convertView;
    }

    public void DisableAllButtons() {
        for (ReportListItem reportListItem : _items) {
            reportListItem.EmailButton.setEnabled(false);
            reportListItem.ViewButton.setEnabled(false);
        }
    }

    public void EnableAllButtons() {
        for (ReportListItem reportListItem : _items) {
            reportListItem.EmailButton.setEnabled(true);
            reportListItem.ViewButton.setEnabled(true);
        }
    }

    /**
     * Holds the three views of one row so their enabled state can be changed after binding.
     */
    public class ReportListItem {
        Button EmailButton;
        Button ViewButton;
        TextView Label;
    }
}
