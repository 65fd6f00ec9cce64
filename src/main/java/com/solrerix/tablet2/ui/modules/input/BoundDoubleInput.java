/*
 * Binds one numeric form field to a DoubleInput widget. The constructor sets label, range, width,
 * requiredness and mask from the FormFieldDetail and hooks value changes to the base class's
 * valueChanged_handler. Every override then forwards to that single widget.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.content.Context;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.input.DoubleInput;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.rest.forms.FormFieldDetail;

import java.util.ArrayList;

public class BoundDoubleInput extends BoundInputBase<Double> {
    DoubleInput _input;


    public BoundDoubleInput(Context context, FormFieldDetail formField, int labelTextColor) {
        // construct this object
        super(context, formField, Double.class, labelTextColor);

        _input = new DoubleInput(context);
        _input.SetLabel(formField.DisplayName, formField.Required);
        _input.setValueChangedHandler(valueChanged_handler);
        // Range limits come straight from the field definition, and Validate below returns only
        // what the widget reports.
        _input.SetMinMax(formField.MinRange, formField.MaxRange);
        // A non-positive EstimatedWidth leaves the widget's default width; otherwise the dp value
        // is converted to pixels for this screen.
        if (formField.EstimatedWidth > 0)
            _input.setWidth(AndroidHelperMethods.GetPixelsFromDPI(context, formField.EstimatedWidth));

        if (formField.Required)
            _input.MakeRequired();

        if (formField.Mask != null)
            _input.AssignSolrerixMask(formField.Mask);

        this.addView(_input);

    }

    @Override
    protected void ApplyValueToUI(Double value) {
        _input.setCurrentValue(value);
    }

    @Override
    public ArrayList<ValidationResult> Validate() {
        return _input.Validate();
    }

    @Override
    protected void UpdateReadOnly(boolean readOnly) {
        _input.setIsReadOnly(readOnly);
    }

    @Override
    protected Double getUIValue() {
        return _input.getCurrentValue();
    }
}
