/*
 * Loads offline lookup rows for a DataDrivenPopup, applies the popup's filter and sort locally,
 * then updates the popup's empty-state labels and binds the list. It reads the owner's
 * package-visible fields directly (field detail, headers, filter text, sort settings) and writes
 * the result into the owner's _data. The popup starts it only after headers are set and cancels
 * any earlier one still in progress.
 */
package com.solrerix.tablet2.ui.modules.input.popups;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.solrerix.android.core.concurrency.SimpleTask;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.repositories.dataobjects.OfflineField;

import java.util.ArrayList;

class OfflineLookupTask extends SimpleTask {
    final DataDrivenPopup owner;

    OfflineLookupTask(DataDrivenPopup owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void Run() throws Exception {
        OfflineField field = (OfflineField) owner._fieldDetail;

        // Requests rows with as many columns as there are headers.
        owner._data = owner._offlineValueRepo.getValuesFor(field.ID, owner._headers.size());

        String filter = owner._filter.getQuery().toString().toLowerCase();
        if (!TextUtils.isEmpty(filter)) {
            // Filtering is a case-insensitive substring match on any non-null cell. For example,
            // filter "Ab" keeps a row containing "cab". Rows with no matching cell are removed
            // from _data.
            for (ArrayList<String> row : Linq.ToList(owner._data)) {
                boolean containsFilter = false;
                for (String value : row) {
                    if (value != null && value.toLowerCase().contains(filter)) {
                        containsFilter = true;
                        break;
                    }
                }

                if (!containsFilter) {
                    owner._data.remove(row);
                }
            }
        }

        // Sorts only once a column has been chosen. A null direction or "asc" sorts ascending; any
        // other value sorts descending.
        if (owner._sortByHeaderIndex != null) {
            if (owner._sortDirection == null || owner._sortDirection.equalsIgnoreCase("asc")) {
                final OfflineLookupTask task = this;
                Linq.Sort(owner._data, row -> row.get(task.owner._sortByHeaderIndex));
            } else {
                final OfflineLookupTask task = this;
                Linq.SortDescending(owner._data, row -> row.get(task.owner._sortByHeaderIndex));
            }
        }
    }

    @Override
    public void onComplete(Throwable error) {
        // Hidden first so that both the error path and the success path clear it.
        owner._loading.setVisibility(View.INVISIBLE);
        if (error != null) {
            owner._feedback.InformUser("There was an error fetching the offline data set. See log for details.");
            owner._logging.Log("Module Form", "Fetching Offline Value Lookup", error);
            return;
        }

        // Same empty-state rules as the online load: a filter message when the filter text is
        // non-empty, otherwise the plain no-records label.
        if (owner._data.size() == 0) {
            if (!owner._filter.getQuery().toString().isEmpty()) {
                owner._norecords.setVisibility(View.GONE);
                owner._noFilteredRecords.setText("No records for filter '" + owner._filter.getQuery() + "'");
                owner._noFilteredRecords.setVisibility(View.VISIBLE);
            } else {
                owner._norecords.setVisibility(View.VISIBLE);
            }
        } else {
            owner._norecords.setVisibility(View.GONE);
            owner._noFilteredRecords.setVisibility(View.GONE);
        }

        owner.Bind();
    }

}
