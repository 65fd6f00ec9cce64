/*
 * Wraps a CheckBox as an input whose value can also be null. The null state is tracked by
 * _valueIsNull while the box shows unchecked. The checkbox listener turns every state change,
 * whether from the user or from setCurrentValue, into a value-changed event.
 */
package com.solrerix.android.core.ui.input;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.solrerix.android.core.AndroidHelperMethods;

public class BooleanInput extends InputFieldBase<Boolean>
{
    private CheckBox _input;
    /**
     * True while the value is null. The box is then unchecked, and the first toggle reports null
     * as the old value.
     */
    boolean _valueIsNull = false;

    public BooleanInput(Context context)
    {
        super(context);
        Construct();
    }

    public BooleanInput(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        Construct();
    }

    private void Construct()
    {
        _input = new CheckBox(getContext());
        _input.setOnCheckedChangeListener((btn, isChecked)->{
            // The box only reports a change, so the old state is the opposite of the new one,
            // unless the value was null.
            Boolean oldValue = !isChecked;
            if (_valueIsNull)
                oldValue = null;

            _valueIsNull = false;
            raiseValueChangedHandler(oldValue, isChecked);

        });
        this.addView(_input);

    }

    @Override
    public Boolean getCurrentValue()
    {
        if (_valueIsNull)
            return null;

        return _input.isChecked();
    }

    @Override
    public void setCurrentValue(Boolean value)
    {
        if (value == null)
        {
            // Unchecking fires the listener, which leaves the null state, so the flag is set after.
            _input.setChecked(false);
            _valueIsNull = true;
        }
        else
        {
            _valueIsNull = false;
            _input.setChecked(value);
        }
    }


    @Override
    protected void MakeReadOnly(boolean makeRead)
    {
        _input.setFocusable(!makeRead);
        _input.setEnabled(!makeRead);

        if (makeRead)
            _input.setTextColor(AndroidHelperMethods.SolrerixGreenDarkened);
        else
            _input.setTextColor(AndroidHelperMethods.Black);
    }

    @Override
    public boolean hasValue()
    {
        // Reports a value even while in the null state.
        return true;
    }

    @Override
    public void SetLabel(String label, boolean useRequiredLabel)
    {
        // The label goes onto the checkbox's own text instead of the base label view, and
        // useRequiredLabel is ignored.
        _displayName = label;
        _input.setText(label);
    }

}
