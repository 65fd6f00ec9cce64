/*
 * Lays out labelled values in a stretched table, with a configurable number of name/value pairs on
 * each row. CreateHeaders builds the rows from a provider's display names and ordered keys, and
 * tags each value cell with its key. ProvideValues later finds those cells by tag and fills them
 * in. Column count, text size and MakeFirstRowBold are only read while CreateHeaders creates
 * cells, so they must be set before it runs.
 */
package com.solrerix.android.core.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays a collection of name/value pairs in a table, several pairs per row
 */
public class NameValueView extends TableLayout
{
    /**
     * When set, ProvideValues cuts longer values. When null, values are left whole.
     */
    public Integer MaxValueLength;
    private short _columnCount = 3;
    public boolean MakeFirstRowBold;
    private float _textSize = 15.0f;

    public NameValueView(Context context)
    {
        super(context);
        init();
    }

    public NameValueView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();

    }

    private void init()
    {
        // Stretching and shrinking all columns, together with the zero width each cell gets, lets
        // the table share the row width among the cells instead of sizing them by their text.
        this.setStretchAllColumns(true);
        this.setShrinkAllColumns(true);
    }

    /**
     * Set number of name/value pair columns in data set
     */
    public void setColumnCount(short columnCount)
    {
        _columnCount = columnCount;
    }


    /**
     * Builds empty view.  Call ProvideValues afterwards
     */
    public <KeyType> void CreateHeaders(KeyValueProvider<KeyType> valueProvider)
    {
        HashMap<KeyType, String> propertyToDisplayName = valueProvider.getValues();

        int currentColumn = 1;
        TableRow currentTableRow = null;
        boolean isFirstRow = true;
        for (KeyType key : valueProvider.getOrderedKeys())
        {
            // currentColumn counts pairs, not cells. With _columnCount 3 and seven keys, the rows
            // get 3, 3 and 1 pairs, and each row holds twice that many TextViews.
            if (currentColumn == 1)
            {
                currentTableRow = new TableRow(getContext());
                TableLayout.LayoutParams tllp =
                        new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1);
                this.addView(currentTableRow, tllp);
            }

            TextView tvNameField = new TextView(getContext());
            String nameText = propertyToDisplayName.get(key) + ": ";
            tvNameField.setText(nameText);
            // The name cell's tag is the key plus "Header". This way, findViewWithTag in
            // ProvideValues, which searches for the key alone, reaches the value cell and not the
            // name cell.
            tvNameField.setTag(key + "Header");
            tvNameField.setTypeface(null, Typeface.BOLD);
            tvNameField.setGravity(Gravity.RIGHT);
            tvNameField.setWidth(0);
            tvNameField.setTextSize(_textSize);
            currentTableRow.addView(tvNameField);

            TextView tvValue = new TextView(getContext());
            tvValue.setGravity(Gravity.LEFT);
            tvValue.setTag(key);
            tvValue.setWidth(0);
            tvValue.setTextSize(_textSize);
            if (isFirstRow && MakeFirstRowBold)
            {
                tvValue.setTypeface(null, Typeface.BOLD);
                // With the default size of 15, the first row's values become 18.75.
                tvValue.setTextSize(_textSize * 1.25f);

            }
            currentTableRow.addView(tvValue);

            currentColumn++;
            if (currentColumn > _columnCount)
            {
                currentColumn = 1;
                isFirstRow = false;
            }
        }
    }

    public interface KeyValueProvider<KeyType>
    {
        /**
         * Should return all valid keys and a friendly display value
         **/
        HashMap<KeyType, String> getValues();

        /**
         * Return the order the items should appear in
         */
        ArrayList<KeyType> getOrderedKeys();
    }


    /**
     * Assigns values to the headers built by CreateHeaders in the correct order
     */
    public <KeyType> void ProvideValues(KeyValueProvider<KeyType> valueProvider, int valueColor)
    {
        HashMap<KeyType, String> values = valueProvider.getValues();

        for (KeyType keyName : valueProvider.getOrderedKeys())
        {
            String value = values.get(keyName);
            if (value != null && MaxValueLength != null && value.length() > MaxValueLength)
            {
                // The cut keeps MaxValueLength - 1 characters and adds three dots. With
                // MaxValueLength 10, a 15-character value shows as 9 characters plus "...", 12 in
                // all.
                value = value.substring(0, MaxValueLength - 1) + "...";
            }

            TextView potential = (TextView) this.findViewWithTag(keyName);
            // Keys that have no cell, such as ones CreateHeaders never saw, are skipped.
            if (potential != null)
            {
                potential.setText(value);
                potential.setTextColor(valueColor);
            }
        }
    }

    public float getTextSize()
    {
        return _textSize;
    }

    public void setTextSize(float textSize)
    {
        this._textSize = textSize;
    }
}
