/*
 * Holds a Date in _value and shows it in a text field the user cannot type into. Tapping the field
 * opens a DatePickerDialog set to the current value, or to today when there is none. The dialog's
 * Set and Clear buttons write through setCurrentValue, which refreshes the text, and then raise
 * the value-changed event themselves, since setCurrentValue does not. The text follows the
 * assigned mask when there is one, and month/day/year otherwise.
 */
package com.solrerix.android.core.ui.input;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.solrerix.android.core.AndroidHelperMethods;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Use to collect dates.  Has a text box that opens a date picker when clicked
 */
public class DateInput extends InputFieldBase<Date>
{
    private EditText _inputField;
    /**
     * Kept for the click handler, which casts it to Activity. This input must therefore be built
     * with an Activity context.
     */
    Context _context;
    Date _value;
    private String _mask;


    public DateInput(Context context)
    {
        super(context);
        _context = context;
        Construct();

    }

    public DateInput(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;
        Construct();

    }

    private void Construct()
    {
        _inputField = new EditText(this.getContext());
        _inputField.setSingleLine();
        // Not focusable, so a tap arrives as a click that opens the picker instead of starting
        // text entry.
        _inputField.setFocusable(false);
        _inputField.setOnClickListener(field_Click);
        setWidth(120);
        addView(_inputField);
    }

    public void setWidth(int newWidth)
    {
        _inputField.setWidth(newWidth);
    }

    private void updateDisplay()
    {
        final Date value = getCurrentValue();
        if (value == null)
            _inputField.setText("");
        else
        {
            // Date keeps the year as an offset from 1900 and the month counted from 0, so both are
            // shifted. A stored month 2 becomes "03" after padding.
            final int year = value.getYear() + 1900;
            int rawMonth = value.getMonth() + 1;
            String month = "" + rawMonth;
            String day = "" + value.getDate();

            if (month.length() == 1)
                month = "0" + month;

            if (day.length() == 1)
                day = "0" + day;

            if (_mask != null)
            {
                // SimpleDateFormat reads lowercase m as minutes, so every m becomes M: a mask of
                // mm/dd/yyyy is used as MM/dd/yyyy. The padded month and day above serve only the
                // unmasked branch.
                SimpleDateFormat simple = new SimpleDateFormat(_mask.replace('m', 'M'));
                _inputField.setText(simple.format(value));
            }
            else
            {
                _inputField.setText(month + "/" + day + "/" + year);
            }
        }

    }

    OnClickListener field_Click = new OnClickListener()
    {
        public void onClick(View v)
        {
            Date value = getCurrentValue();
            Calendar c = Calendar.getInstance();
            // Without a value, the picker opens on today's date from Calendar.getInstance.
            if (value != null)
                c.set(value.getYear() + 1900, value.getMonth(), value.getDate());

            final DatePickerDialog datePickerDialog = new DatePickerDialog(DateInput.this.getContext(), null, c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));


            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dc, which)->{});
            datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", (dc, which)->{
                // Clearing an already empty value raises nothing.
                if (_value == null)
                    return;

                Date oldValue = _value;
                DateInput.this.setCurrentValue(null);
                DateInput.this.raiseValueChangedHandler(oldValue, null);
            });
            datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Set", (dc, which)->{
                Date oldValue = _value;
                DatePicker picker = datePickerDialog.getDatePicker();
                int year = picker.getYear();
                int month = picker.getMonth();
                int pickedDay = picker.getDayOfMonth();

                // The Date constructor takes the year minus 1900 and a zero-based month, which
                // matches DatePicker's month numbering.
                Date newDate = new Date(year - 1900, month, pickedDay);

                DateInput.this.setCurrentValue(newDate);
                DateInput.this.raiseValueChangedHandler(oldValue, _value);
            });


            Activity act = (Activity) _context;

            /* Prevent the edit text fields from triggering the keyboard.  */
            View view = act.getCurrentFocus();
            // getCurrentFocus returns null when nothing has focus, hence the check.
            if (view != null)
            {
                view.clearFocus();
            }
            datePickerDialog.show();


        }
    };


    @Override
    protected void MakeReadOnly(boolean makeRead)
    {
        AndroidHelperMethods.MakeReadOnly(_inputField, makeRead);

        if (makeRead)
            _inputField.setOnClickListener(null);
        else
            _inputField.setOnClickListener(field_Click);

        // Reapplied after the helper so the field stays non-focusable in both modes, as Construct
        // set it.
        _inputField.setFocusable(false);

    }


    @Override
    public Date getCurrentValue()
    {
        return _value;
    }

    @Override
    public void AssignSolrerixMask(String mask)
    {
        _mask = mask;
        super.AssignSolrerixMask(mask);
    }

    @Override
    public void setCurrentValue(Date value)
    {
        _value = value;
        updateDisplay();
    }

    @Override
    public boolean hasValue()
    {
        // Reads the displayed text rather than _value. Both are empty together, because
        // updateDisplay writes "" for null.
        return !_inputField.getText().toString().trim().equals("");
    }
}
