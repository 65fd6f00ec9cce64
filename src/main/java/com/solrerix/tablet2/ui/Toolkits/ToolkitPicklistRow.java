/*
 * Holds one picklist record, its header names and values, and builds the table rows that show it
 * as header and value cell pairs, a set number of pairs per row, followed by a gray divider. The
 * built rows are cached, so later calls detach and return the same views instead of making new
 * ones, and the selection state changes their backgrounds. Tapping any of the rows toggles the
 * selection when clicking is allowed and then runs OnSelectionChanged, which the table uses to
 * keep its own selected list. Filter text and a sort key selector are also derived from the
 * values.
 */
package com.solrerix.tablet2.ui.Toolkits;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TableRow;
import android.widget.TextView;

import com.solrerix.core.IAction;
import com.solrerix.core.ISelect;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.tablet2.R;

import java.util.ArrayList;

public class ToolkitPicklistRow
{
    public IAction OnSelectionChanged;
    private final ArrayList<String> _headers;
    private final ArrayList<String> _content;
    private final Context _context;
    /**
     * All values joined with no separator, built once in the constructor from the content at that
     * moment.
     */
    private final String _filterableText;
    /**
     * Number of header and value pairs per table row; it must be set before the first GetRows,
     * since the cached rows keep the layout they were built with.
     */
    private int _columnSize = 2;
    private boolean _isSelected;
    private ArrayList<TableRow> _myCachedRowCluster = null;
    private boolean _canClick = true;

    public ToolkitPicklistRow(Context context, ArrayList<String> headers, ArrayList<String> content)
    {
        this._headers = headers;
        this._content = content;
        this._context = context;
        this._filterableText =  Linq.Join(_content, "");
    }

    public void SetColumnSize(int columnSize)
    {
        this._columnSize = columnSize;
    }

    public boolean GetIsSelected()
    {
        return this._isSelected;
    }

    public void SetIsSelected(boolean isSelected)
    {
        this._isSelected = isSelected;
        int drawbleID = this._isSelected ? R.drawable.radialorangesunrise : R.drawable.radialgreysunrise;
        Resources res = this._context.getResources();
        // Walks the cached rows, so GetRows must have built them before the selection can change.
        for(TableRow row: this._myCachedRowCluster)
        {
            row.setBackgroundDrawable(res.getDrawable(drawbleID));
        }
    }

    public  void SetCanClick(boolean canClick)
    {
        this._canClick = canClick;
    }

    public String GetFilterableText()
    {
        // Upper-cased on each call so that an upper-cased filter matches regardless of case.
        return _filterableText.toUpperCase();
    }

    public ArrayList<TableRow> GetRows()
    {
        // Reusing the cache keeps the selection backgrounds and click listeners, and detaching
        // each row lets the caller add it to a new parent.
        if (_myCachedRowCluster != null)
        {
            //there's a chance its alredy been added to something. So bring it back to the base.
            for (TableRow row : _myCachedRowCluster)
            {
                ViewParent parent = row.getParent();
                if (parent != null)
                {
                    ViewGroup group = (ViewGroup) parent;
                    group.removeView(row);
                }
            }
            return _myCachedRowCluster;
        }
        else
        {
            _myCachedRowCluster = new ArrayList<>();
        }

        TableRow currentRow = null;
        {
            int numberInRow = 1;
            for (int i = 0; i < _content.size(); i ++)
            {
                String theValue = _content.get(i);

                // Starts a new table row after every _columnSize pairs; with five values and a
                // size of 2 the rows hold pairs 0-1, 2-3 and 4, giving three data rows plus the
                // divider.
                if (numberInRow > _columnSize)
                {
                    numberInRow = 1;
                }

                // Headers are read by the same index as values, so headers needs at least as many
                // entries as content.
                String nameOfTheField = _headers.get(i);

                TextView tv = CreateHeader();
                tv.setText(nameOfTheField + ": ");
                tv.setTag("header");

                if (numberInRow == 1)
                {
                    currentRow = CreateNewRow();
                    _myCachedRowCluster.add(currentRow);
                }

                TextView tv2 = CreateValue();
                tv2.setTag(nameOfTheField);
                tv2.setText(theValue);

                currentRow.addView(tv);
                currentRow.addView(tv2);
                numberInRow++;
            }
            // A record that fits on one row is made twice as tall, measured from its unconstrained
            // height; with no values there is no data row and this is skipped.
            if (_myCachedRowCluster.size() == 1)
            {
                DoubleRowHeight(currentRow);
            }
        }

        {
            TableRow row = CreateRowDivider();
            _myCachedRowCluster.add(row);
        }

        for (TableRow row: _myCachedRowCluster)
        {
            row.setBackgroundResource(R.drawable.radialgreysunrise);
            row.setOnClickListener(CreateRowClickEvent());
        }

        return _myCachedRowCluster;
    }

    private TableRow CreateNewRow()
    {
        return new TableRow(_context);
    }

    private TextView CreateHeader()
    {
        TextView tv = new TextView(_context);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextSize(18);
        tv.setGravity(Gravity.RIGHT);
        return  tv;
    }

    private TextView CreateValue()
    {
        TextView tv2 = new TextView(_context);
        tv2.setGravity(Gravity.LEFT);
        tv2.setTextColor(Color.BLACK);
        tv2.setTextSize(15);
        tv2.setSingleLine(false);
        TableRow.LayoutParams args = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tv2.setLayoutParams(args);
        return tv2;
    }

    private TableRow CreateRowDivider()
    {
        TableRow row = new TableRow(_context);
        View v = new View(_context);
        v.setBackgroundColor(Color.GRAY);
        TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2);
        // Spans every header and value column so the line crosses the full width, e.g. four
        // columns for a size of 2.
        params.span = _columnSize * 2;
        row.addView(v, params);
        return row;
    }

    private void DoubleRowHeight(TableRow row)
    {
        row.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        row.setMinimumHeight(row.getMeasuredHeight()* 2);
        row.setGravity(Gravity.CENTER_VERTICAL);
    }

    private View.OnClickListener CreateRowClickEvent()
    {
        final ToolkitPicklistRow row = this;
        return (view)-> {
            // When clicking is off, a tap neither toggles the row nor fires the callback.
            if (row._canClick)
            {
                row.SetIsSelected(!row._isSelected);
                if (row.OnSelectionChanged != null)
                {
                    row.OnSelectionChanged.Do();
                }
            }
        };
    }

    public  String GetValue(int index)
    {
        return this._content.get(index);
    }

    public ArrayList<String> GetContent() {
        return this._content;
    }

    public static ISelect<ToolkitPicklistRow, Comparable> Sort(final int columnIndex) {
        // Upper-cases the chosen column so that sorting ignores case.
        return  (row)-> row._content.get(columnIndex).toUpperCase();
    }
}
