/*
 * Binds one boolean form field to a BooleanInput widget. The constructor configures the widget
 * from the FormFieldDetail and hooks its changes to the base class's valueChanged_handler. The
 * overrides pass value display, reading, validation and read-only state straight to that one
 * widget.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.content.Context;

import com.solrerix.android.core.ui.input.BooleanInput;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.rest.forms.FormFieldDetail;

import java.util.ArrayList;

public class BoundBooleanInput extends BoundInputBase<Boolean> {
    BooleanInput _input = new BooleanInput(this.getContext());

    public BoundBooleanInput(Context context, FormFieldDetail formField, int labelTextColor) {
        super(context, formField, Boolean.class, labelTextColor);

        // Passes false as SetLabel's second argument, where the date and double inputs pass
        // formField.Required; requiredness is applied separately through MakeRequired below.
        _input.SetLabel(formField.DisplayName, false);
        _input.setValueChangedHandler(valueChanged_handler);

        if (formField.Required)
            _input.MakeRequired();

        if (formField.Mask != null)
            _input.AssignSolrerixMask(formField.Mask);
            
        this.addView(_input);
    }

    @Override
    protected void ApplyValueToUI(Boolean value) {
        _input.setCurrentValue(value);
    }

    @Override
    public ArrayList<ValidationResult> Validate() {
        return _input.Validate();
    }

    @Override
    protected Boolean getUIValue() {
        return _input.getCurrentValue();
    }

    @Override
    protected void UpdateReadOnly(boolean readOnly) {
        _input.setIsReadOnly(readOnly);
    }
}
