/*
 * Edits a nullable Double in a single-line EditText. The text is parsed again on every read. A
 * value-changed event fires when focus leaves with a value different from the one held when focus
 * arrived. SetMinMax and SetMaximumDecimalPlaces add validators to the inherited list, and their
 * messages embed _displayName, so the label should be set first.
 */
package com.solrerix.android.core.ui.input;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.input.validation.MinMaxValidator;
import com.solrerix.android.core.ui.input.validation.RegExValidator;

import java.math.BigDecimal;

public class DoubleInput extends InputFieldBase<Double>
{
    private EditText _inputField;
    MinMaxValidator minMaxValidator;

    public DoubleInput(Context context)
    {
        super(context);
        Construct();
    }

    public DoubleInput(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        Construct();
    }

    @Override
    protected void MakeReadOnly(boolean makeRead)
    {
        AndroidHelperMethods.MakeReadOnly(_inputField, makeRead);
    }

    private void Construct()
    {

        _inputField = new EditText(getContext());
        _inputField.setSelectAllOnFocus(true);
        _inputField.setImeOptions(0x10000000);
        _inputField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(255);
        _inputField.setFilters(FilterArray);
        // With both sign and decimal enabled, typed keys are limited to digits, a sign and a
        // decimal point.
        DigitsKeyListener listener = new DigitsKeyListener(true, true);
        _inputField.setKeyListener(listener);

        _inputField.setSingleLine(true);
        _inputField.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            // Holds the value captured on focus gain, which is compared on focus loss.
            Double before;
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    before = getCurrentValue();
                }
                else
                {
                    Double newValue= getCurrentValue();
                    if (!AreSame(before, newValue))
                    {
                        raiseValueChangedHandler(before, newValue);
                    }
                }
            }
        });

        this.addView(_inputField);
    }

    /**
     * Null-aware equality. Two nulls match, a null and a number differ, and otherwise
     * Double.equals decides.
     */
    public boolean AreSame(Double before, Double newValue)
    {
        if(before == null && newValue == null)
            return true;

        if (before == null || newValue == null)
            return false;

        return before.equals(newValue);
    }

    /**
     * Sets the minimum and maximum bounds this input will accept.
     */
    public void SetMinMax(Double min, Double max)
    {
        // Created and added to Validators only once. Later calls only change its bounds and
        // message.
        if (minMaxValidator == null)
        {
            this.minMaxValidator = new MinMaxValidator(this, null, null);
            Validators.add(this.minMaxValidator);
        }
        minMaxValidator.Min = min;
        minMaxValidator.Max = max;

        String errorMsg = _displayName + " does not fit range.";
        // Only bounds that are set appear. With a label of Price, a min of 0.0 and no max, the
        // message is "Price does not fit range. Min: 0.0."
        if (minMaxValidator.Min != null)
            errorMsg += " Min: " + minMaxValidator.Min + ".";
        if (minMaxValidator.Max!= null)
            errorMsg += " Max: " + minMaxValidator.Max + ".";


        minMaxValidator.setFaultMessage(errorMsg);
    }

    public void SetMaximumDecimalPlaces(final int maxPlaces)
    {

        // With maxPlaces 2 the pattern is \d*([\.]\d{0,2})?, which as a whole match takes 12.34
        // and 12. but not 12.345. Each call adds another validator.
        String re = "\\d*([\\.]\\d{0,"+ maxPlaces +"})?";
        RegExValidator test = new RegExValidator(this, re);

        String errorMsg = _displayName + " is too Precise, only " + maxPlaces + " digits after the decimal are allowed";
        if (maxPlaces == 0)
            errorMsg = _displayName + " must be a whole number";
        test.setFaultMessage(errorMsg);
        Validators.add(test);
    }

    @Override
    public Double getCurrentValue()
    {
        // Empty text, or text that is not a number such as a lone "-" or ".", reads as null.
        if(_inputField.getText().toString().isEmpty())
            return null;

        try
        {
            return Double.valueOf(_inputField.getText().toString());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public void setWidth(int newWidth)
    {
        _inputField.setWidth(newWidth);
    }

    @Override
    public void setCurrentValue(Double value)
    {
        String nVal = null;
        if (value != null)
        {
            String rawValue = String.valueOf(value);
            // A whole number such as 5.0 gives "5.0", which the step below turns into "5". A value
            // of 2.5 stays "2.5".
            nVal = new BigDecimal(rawValue).toString();

            // Show whole numbers without a trailing ".0"
            if (nVal.endsWith(".0"))
            {
                nVal = nVal.replace(".0", "");
            }
        }

        // Null clears the field. No value-changed event is raised here; events come only on focus
        // loss.
        _inputField.setText(nVal);
    }

    @Override
    public boolean hasValue()
    {
        return !_inputField.getText().toString().trim().equals("");
    }

}
