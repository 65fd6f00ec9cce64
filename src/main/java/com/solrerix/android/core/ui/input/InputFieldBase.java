/*
 * Base for the input widgets: a vertical layout with an optional label on top, a read-only switch,
 * a list of validators and one value-changed handler. Subclasses add their editor view, implement
 * MakeReadOnly and the value accessors, and call raiseValueChangedHandler when their value
 * changes. _displayName feeds the validator messages built by MakeRequired and AssignSolrerixMask,
 * so SetLabel or setDisplayName should come before those calls.
 */
package com.solrerix.android.core.ui.input;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.input.validation.IRequirable;
import com.solrerix.android.core.ui.input.validation.IValidatableValue;
import com.solrerix.android.core.ui.input.validation.IValidate;
import com.solrerix.android.core.ui.input.validation.RegExCreator;
import com.solrerix.android.core.ui.input.validation.RegExValidator;
import com.solrerix.android.core.ui.input.validation.RequiredValidator;
import com.solrerix.android.core.ui.input.validation.ValidationResult;

import java.util.ArrayList;

abstract public class InputFieldBase<DataType> extends LinearLayout
        implements IInputFieldDataProvider<DataType>, IRequirable, IValidatableValue<DataType>
{
    private boolean _isReadOnly;
    public boolean getIsReadOnly()
    {
        return _isReadOnly;
    }

    public void setIsReadOnly(boolean isReadOnly)
    {
        this._isReadOnly = isReadOnly;
        // Read-only labels turn darkened green. Leaving read-only restores _expectedLabelColor,
        // which is orange once the field was marked required, so the required cue comes back.
        if (_label != null)
        {
            if (_isReadOnly)
                _label.setTextColor(AndroidHelperMethods.SolrerixGreenDarkened);
            else
                _label.setTextColor(_expectedLabelColor);
        }

        // The subclass hook applies the same state to the editor view.
        MakeReadOnly(isReadOnly);
    }

    /**
     * The label color to restore when read-only mode ends.
     */
    private int _expectedLabelColor;

    protected abstract void MakeReadOnly(boolean isReadOnly);

    protected String _displayName;

    public void setDisplayName(String displayName)
    {
        _displayName = displayName;
    }


    /**
     * Called when the value changes.
     *
     * @param <DataType> type of the watched value
     */
    public static interface IValueChanged<DataType>
    {
        void ValueChanged(DataType firstValue, DataType secondValue);
    }

    public InputFieldBase(Context context)
    {
        super(context);
        Init();
    }

    public InputFieldBase(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        Init();
    }

    private void Init()
    {
        this.setOrientation(VERTICAL);
        _label = new TextView(this.getContext());
        // The label is created hidden and is not yet added to the layout. SetLabel shows it and
        // attaches it.
        _expectedLabelColor = _label.getCurrentTextColor(); //Default label color
        _label.setId(2001);
        _label.setVisibility(GONE);
    }



    private TextView _label;

    public void SetLabel(String labelText, boolean useRequiredLabel)
    {
        _displayName = labelText;
        _label.setVisibility(View.VISIBLE);
        if (useRequiredLabel)
        {
            String requiredLabel = "*" + labelText;
            _label.setText(requiredLabel);
            _label.setTextColor(AndroidHelperMethods.SolrerixOrange);
            _expectedLabelColor = AndroidHelperMethods.SolrerixOrange;
        }
        else
            _label.setText(labelText);

        // The parent check keeps repeated SetLabel calls from adding the label twice. Index 0 puts
        // it above the editor that the subclass added in its constructor.
        if (_label.getParent() == null)
            super.addView(_label, 0);  //Place it first, at the top
    }

    public void MakeRequired()
    {
        RequiredValidator val = new RequiredValidator(this);
        // Reads _displayName now, so a label set later does not change this message.
        String requiredMessage = _displayName + " is required";
        val.setFaultMessage(requiredMessage);
        Validators.add(val);
    }

    public void AssignSolrerixMask(String maskAttribute)
    {
        // A null, empty or blank mask adds nothing, and so does a mask for which RegExCreator
        // returns null.
        if (maskAttribute == null || maskAttribute.trim().equals(""))
            return;

        String re = RegExCreator.CreateRegEx(maskAttribute);

        if (re != null)
        {
            RegExValidator regexValidator = new RegExValidator(this, re);
            String error = _displayName + " has an invalid format. (" + maskAttribute + ")";
            regexValidator.setFaultMessage(error);
            Validators.add(regexValidator);
        }


    }

    private IValueChanged<DataType> _valueChangedHandler;
    public void setValueChangedHandler(IValueChanged<DataType> valueChangedHandler)
    {
        this._valueChangedHandler = valueChangedHandler;
    }

    /**
     * Inheritors have to call this whenever a value changes
     *  @param oldValue
     * @param newValue
     */
    protected void raiseValueChangedHandler(DataType oldValue, DataType newValue)
    {
        // Events where both values are null, or equal by equals, are dropped. A change between
        // null and a value is passed on whenever a handler is set.
        if (oldValue == null && newValue == null)
            return;

        if(oldValue != null && newValue != null && oldValue.equals(newValue))
            return;

        if (_valueChangedHandler != null)
            _valueChangedHandler.ValueChanged(oldValue, newValue);
    }

    /**
     * Public and shared with subclasses, which add their own validators. Validate runs them in
     * insertion order.
     */
    public ArrayList<IValidate> Validators = new ArrayList<>();

    /**
     * Runs every validator of this input and returns the failed results
     */
    public ArrayList<ValidationResult> Validate()
    {
        ArrayList<ValidationResult> errors = new ArrayList<>();
        for (IValidate validator : Validators)
        {
            ValidationResult vr = validator.validate();
            if (!vr.isValid())
                errors.add(vr);
        }

        // An empty list means every validator passed.
        return errors;
    }

    @Override
    public DataType getValidatableValue()
    {
        return getCurrentValue();
    }
}
