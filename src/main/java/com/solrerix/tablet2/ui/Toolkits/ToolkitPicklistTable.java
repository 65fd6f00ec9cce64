/*
 * Shows a list of picklist records as a paged, filterable, sortable table with single or multiple
 * selection. Each record becomes a ToolkitPicklistRow whose selection callback adds it to or
 * removes it from _selectedRows, and each change to the selection is passed on through
 * OnSelectionChanged. Page changes, filtering and sorting all end in the private Sort, which takes
 * either all rows or the filtered ones, orders them, and re-adds only the current page's views.
 * UpdateRows swaps in new data while carrying earlier selections over by matching the value in the
 * server column, and Validate runs the validators added by MakeRequired.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.solrerix.android.core.ui.input.validation.IRequirable;
import com.solrerix.android.core.ui.input.validation.IValidate;
import com.solrerix.android.core.ui.input.validation.RequiredValidator;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.core.IActionT;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.ui.modules.SortDirection;

import java.util.ArrayList;

public class ToolkitPicklistTable extends TableLayout implements IRequirable
{
    /**
     * Currently selected rows; AddToSelected empties this first when multi-select is off.
     */
    private final ArrayList<ToolkitPicklistRow> _selectedRows = new ArrayList<>();
    /**
     * Every row object in data order, which paging and filtering draw from.
     */
    private final ArrayList<ToolkitPicklistRow> _allOriginalRows = new ArrayList<>();
    private final String _headerToUseForServer;
    private final ArrayList<ArrayList<String>> _originalRowInformation;
    private final ArrayList<String> _headers;
    public  IActionT<ArrayList<ToolkitPicklistRow>> OnSelectionChanged;
    /**
     * Rows matching the last filter text, or null when no filter is active, in which case paging
     * uses all rows.
     */
    private ArrayList<ToolkitPicklistRow> _filteredRows;
    private ArrayList<IValidate> Validators = new ArrayList<>();

    private boolean _isMultiSelect;
    private ArrayList<ToolkitPicklistRow> _sortedRows;

    private int _currentPage = 1;
    private int _maxPageCount = 1;
    private int _pageSize = 50;
    private final int _columnSize;


    public void FirstPage()
    {
        SetCurrentPage(1);
    }

    public void PreviousPage()
    {
        if (_currentPage > 1)
        {
            SetCurrentPage(_currentPage - 1);
        }
    }

    public  void NextPage()
    {
        if (_currentPage < _maxPageCount)
        {
            SetCurrentPage(_currentPage + 1);
        }
    }

    public void LastPage()
    {
        SetCurrentPage(_maxPageCount);
    }

    public void SetPage(int currentPage)
    {
        // Out-of-range pages are ignored rather than clamped.
        if (currentPage > 0 && currentPage <= _maxPageCount)
        {
            SetCurrentPage(currentPage);
        }
    }

    public int GetMaxPageCount()
    {
        return  _maxPageCount;
    }

    public void SetMaxPageCountBasedOnNumberOfRecords(int numberOfRecords)
    {
        // Rounds up so that a partial page counts; 120 records at 50 per page give 2.4, so 3
        // pages, and 0 records give 0 pages.
        double fractionalResult = numberOfRecords / (double) _pageSize;
        this._maxPageCount = (int) Math.ceil(fractionalResult);
    }

    private void SetCurrentPage(int pageNumber)
    {
        _currentPage = pageNumber;
        // Changing the page re-renders through Sort, which builds that page's views from the
        // current filter and sort order.
        this.Sort();
    }

    public  void SetIsMultiSelect(boolean isMultiSelect)
    {
        this._isMultiSelect = isMultiSelect;
    }

    public ArrayList<ToolkitPicklistRow> GetSelectedRows()
    {
        // Returns the live list, so changes made by the caller alter the table's selection.
        return _selectedRows;
    }

    private KeyValuePair<Integer, SortDirection> _sortInformation;
    public ToolkitPicklistTable(Context context, ArrayList<String> headers, ArrayList<ArrayList<String>> originalRowInformation, int columnSize, String headerToUseForServer)
    {
        super(context);
        this._headers = headers;
        this._headerToUseForServer = headerToUseForServer;
        this._originalRowInformation = originalRowInformation;
        this._columnSize = columnSize;

        // Column stretching is set before the rows are built; the page count then follows from the
        // record count, e.g. 75 records give 2 pages.
        SetupParamaters();
        Construct();

        double fractionalResult = this._originalRowInformation.size() / (double) _pageSize;
        this._maxPageCount = (int) Math.ceil(fractionalResult);

        this._sortedRows = new ArrayList<>(_allOriginalRows);
    }

    private void Construct()
    {

        for (ArrayList<String> rowInformation : this._originalRowInformation)
        {
            ToolkitPicklistRow row = new ToolkitPicklistRow(getContext(), this._headers, rowInformation);
            row.SetColumnSize(_columnSize);

            if (_selectedRows.size() > 0)
            {
                boolean found = false;
                for (ToolkitPicklistRow trackedRow : _selectedRows)
                {
                    for (int i = 0; i < _headers.size(); i ++)
                    {
                        String name = _headers.get(i);
                        if (_headerToUseForServer.equals(name))
                        {
                            String trackedValue = trackedRow.GetValue(i);
                            String currentValue = rowInformation.get(i);
                            if (trackedValue == currentValue)
                            {

                                found = true;
                                break;
                            }
                        }
                    }
                    if (found)
                    {
                        break;
                    }
                }
            }


            final ToolkitPicklistTable table = this;
            // Rows report their own toggles here, so the table's list follows each tap; in
            // single-select mode AddToSelected clears the others first.
            row.OnSelectionChanged = ()->{

                if (row.GetIsSelected())
                {
                    table.AddToSelected(row);
                }
                else
                {
                    table.RemoveFromSelected(row);
                }

            };

            _allOriginalRows.add(row);
        }

        // Only the first _pageSize rows get views at construction; rows on later pages are added
        // when the page changes.
        for (int i = 0; i < _allOriginalRows.size(); i ++)
        {
            if (i >= _pageSize)
            {
                break;
            }

            ToolkitPicklistRow row = _allOriginalRows.get(i);
            ArrayList<TableRow> rows = row.GetRows();
            for (TableRow item : rows)
            {
                this.addView(item, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }


    public  void  UpdateRows(ArrayList<ArrayList<String>> updatedRowInformation)
    {
        //need to remove any rows that are no longer there, and try to figure out if selected rows from the past still exist.
        this.removeAllViews();
        this._allOriginalRows.clear();
        this._originalRowInformation.clear();
        this._filteredRows = null;
        this._currentPage = 1;

        // Column whose value identifies a record across reloads; if no header matches the server
        // header, column 0 is used.
        int nameHeaderIndex = 0;
        for (int i = 0; i < _headers.size(); i ++)
        {
            String name = _headers.get(i);
            if (this._headerToUseForServer.equals(name))
            {
                nameHeaderIndex = i;
                break;
            }
        }

        // Earlier selections are copied before ClearSelected deselects and empties them, and
        // ClearSelected reports the now empty selection to OnSelectionChanged.
        ArrayList<ToolkitPicklistRow> itemsToSelect = new ArrayList<>(_selectedRows);
        this.ClearSelected();
        // With no new data, the earlier selections are shown again as rows, up to one page, so the
        // user keeps their choices.
        if (updatedRowInformation.size() <= 0 && itemsToSelect.size() > 0)
        {
            for (int i = 0; i < itemsToSelect.size(); i ++)
            {
                if (i >= _pageSize)
                {
                    break;
                }

                ToolkitPicklistRow row = itemsToSelect.get(i);
                CreateSelectedRow(row);
            }
            return;
        }

        // New rows are appended to _originalRowInformation as well, so a later empty filter counts
        // them when it recomputes the pages.
        for (ArrayList<String> row : updatedRowInformation)
        {
            _originalRowInformation.add(row);
            ToolkitPicklistRow rowItem = new ToolkitPicklistRow(getContext(), _headers, row);
            rowItem.SetColumnSize(_columnSize);

            final ToolkitPicklistTable table = this;
            rowItem.OnSelectionChanged = ()->{

                if (rowItem.GetIsSelected())
                {
                    table.AddToSelected(rowItem);
                }
                else
                {
                    table.RemoveFromSelected(rowItem);
                }
            };

            this._allOriginalRows.add(rowItem);
        }

        for (int i = 0; i < _allOriginalRows.size(); i ++)
        {
            ToolkitPicklistRow row = _allOriginalRows.get(i);
            ArrayList<TableRow> rows = row.GetRows();
            // Only the first page is put into views, but every row is still checked against the
            // earlier selections.
            if (i < _pageSize)
            {
                for (TableRow item : rows)
                {
                    this.addView(item, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                }
            }

            if (itemsToSelect.size() > 0)
            {
                for(ToolkitPicklistRow item : itemsToSelect)
                {
                    // TextUtils.equals treats two nulls as equal; each earlier selection matches
                    // at most one new row, because it is removed after its first match.
                    if (TextUtils.equals(item.GetValue(nameHeaderIndex), row.GetValue(nameHeaderIndex)))
                    {
                        if (i < _pageSize)
                        {
                            // Inserting each view at index 0 in reverse order keeps the record's
                            // rows in order at the top, e.g. A, B, divider is added as divider, B,
                            // A and ends up A, B, divider.
                            for (TableRow selectedRow : Linq.Reverse(rows))
                            {
                                ViewGroup group = (ViewGroup) selectedRow.getParent();
                                if (group != null)
                                {
                                    group.removeView(selectedRow);
                                }

                                this.addView(selectedRow, 0);

                            }
                        }
                        // Matched rows are selected even when they are off the first page; in
                        // single-select mode each match replaces the one before, so the last match
                        // stays selected.
                        row.SetIsSelected(true);
                        this.AddToSelected(row);
                        itemsToSelect.remove(item);
                        break;
                    }
                }
            }
        }

        // Earlier selections with no match in the new data are added back as extra rows, up to one
        // page, so they stay visible and selected.
        if (itemsToSelect.size() > 0)
        {
            for (int i = 0; i < itemsToSelect.size(); i ++)
            {
                if (i >= _pageSize)
                {
                    break;
                }
                CreateSelectedRow(itemsToSelect.get(i));
            }
        }
    }

    private void CreateSelectedRow(ToolkitPicklistRow row)
    {
        // The row joins the data lists too, so later paging and filtering treat it like a loaded
        // record.
        _originalRowInformation.add(row.GetContent());
        this._allOriginalRows.add(row);
        ArrayList<TableRow> rows = row.GetRows();
        for (TableRow item : rows)
        {
            this.addView(item, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        }
        row.SetIsSelected(true);
        this.AddToSelected(row);
    }

    public void MakeRequired(String message)
    {
        RequiredValidator validator = new RequiredValidator(this);
        validator.setFaultMessage(message);
        this.Validators.add(validator);
    }

    public void ClearSelected()
    {
        int lastCount = this._selectedRows.size();

        for (ToolkitPicklistRow row : _selectedRows)
        {
            row.SetIsSelected(false);
        }
        this._selectedRows.clear();

        // Listeners hear about a clear only when something was selected before it.
        if (lastCount > 0 && OnSelectionChanged != null)
        {
            OnSelectionChanged.Do(this._selectedRows);
        }
    }

    public  void  AddRows(ArrayList<ToolkitPicklistRow> rows, boolean isSelected)
    {
        for (ToolkitPicklistRow row : rows)
        {
            ArrayList<TableRow> tableRows = row.GetRows();
            // Same reverse insert at index 0 as in UpdateRows, so the given records appear at the
            // top with each record's views in order; selected rows go straight into the list,
            // without the single-select clearing or the OnSelectionChanged call that AddToSelected
            // makes.
            for (TableRow item : Linq.Reverse(tableRows))
            {
                 ViewGroup group = (ViewGroup) item.getParent();
                if (group != null)
                {
                    group.removeView(item);
                }
                this.addView(item, 0);
            }
            row.SetCanClick(true);

            if (isSelected)
            {
                row.SetIsSelected(true);
                _selectedRows.add(row);
            }
        }
    }

    public  void Filter(String filterText)
    {
        // An empty filter drops the filtered list and recounts the pages from all records before
        // returning to page 1.
        if  (TextUtils.isEmpty(filterText))
        {
            _filteredRows = null;

            double fractionalResult = this._originalRowInformation.size() / (double) _pageSize;
            this._maxPageCount = (int) Math.ceil(fractionalResult);

            FirstPage();
            return;
        }

        filterText = filterText.toUpperCase();
        _filteredRows = new ArrayList<>();
        for (int i = 0; i < _allOriginalRows.size(); i ++)
        {
            ToolkitPicklistRow row = _allOriginalRows.get(i);
            // Both sides are upper case, so matching ignores case; the row text is its values
            // joined without separators, so a match may span two adjacent values.
            boolean containsText = row.GetFilterableText().contains(filterText);

            if (containsText)
            {
                _filteredRows.add(row);
            }
        }

        double fractionalResult = this._filteredRows.size() / (double) _pageSize;
        this._maxPageCount = (int) Math.ceil(fractionalResult);

        FirstPage();
    }

    public  void Sort(KeyValuePair<Integer, SortDirection> sortInformation)
    {
        this._sortInformation = sortInformation;
        // A new sort order always restarts at page 1.
        FirstPage();
    }
    private void Sort()
    {
        // Sorting works on a copy of all rows, so their data order is kept, but when a filter is
        // active the filtered list itself is handed to the sort.
        ArrayList<ToolkitPicklistRow> originalRows = new ArrayList<>(this._allOriginalRows);

        if (_filteredRows != null)
        {
            originalRows = _filteredRows;
        }

        // With no sort information set, the rows keep their current order.
        if (this._sortInformation != null)
        {
            switch (this._sortInformation.Value)
            {
                case Ascending:
                    Linq.Sort(originalRows, ToolkitPicklistRow.Sort(this._sortInformation.Key));
                    break;
                case Descending:
                    Linq.SortDescending(originalRows, ToolkitPicklistRow.Sort(this._sortInformation.Key));
                    break;
                default:
                    break;

            }
        }
        _sortedRows = originalRows;
        this.removeAllViews();

        // Page n shows indices (n-1)*pageSize up to but not including n*pageSize, e.g. page 3
        // shows 100 to 149; a page 0 from LastPage on an empty table is lifted to index 0.
        int startIndex = Math.max(0, ((_currentPage - 1) * _pageSize));
        int endIndex = startIndex + _pageSize;
        for (int i = startIndex; i < originalRows.size(); i ++)
        {
            if (i >= endIndex)
            {
                break;
            }
            ArrayList<TableRow> rows = originalRows.get(i).GetRows();
            for (TableRow item : rows)
            {
                this.addView(item, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    private void SetupParamaters()
    {
        this.setStretchAllColumns(false);
        // Only the odd columns, which hold values, stretch; with a column size of 2 these are
        // columns 1 and 3, while header columns 0 and 2 keep their width.
        for (int i = 1; i < _columnSize * 2; i = i +2)
        {
            this.setColumnStretchable(i, true);
        }

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0));
        this.setScrollContainer(false);
    }

    private void AddToSelected(ToolkitPicklistRow row)
    {
        // In single-select mode every other row is deselected and forgotten before the new one is
        // added.
        if (this._isMultiSelect != true)
        {
            for(ToolkitPicklistRow theRow : _selectedRows)
            {
                theRow.SetIsSelected(false);
            }
            _selectedRows.clear();
        }
        _selectedRows.add(row);

        if (OnSelectionChanged != null)
        {
            OnSelectionChanged.Do(this._selectedRows);
        }
    }

    private void RemoveFromSelected(ToolkitPicklistRow row)
    {
        _selectedRows.remove(row);

        if (OnSelectionChanged != null)
        {
            OnSelectionChanged.Do(this._selectedRows);
        }
    }

    @Override
    public boolean hasValue() {
        // True once at least one row is selected.
        return GetSelectedRows().size() > 0 ;
    }

    public ArrayList<ValidationResult> Validate()
    {
        ArrayList<ValidationResult> results = new ArrayList<>();
        for(IValidate validateable : Validators)
        {
            // Only failing results are returned, so an empty list means every validator passed,
            // and also results when none were added.
            ValidationResult res = validateable.validate();
            if (!res.isValid())
            {
                results.add(res);
            }
        }
        return results;
    }
}
