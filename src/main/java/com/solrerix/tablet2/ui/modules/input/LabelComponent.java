/*
 * Shows a field's display name as fixed text while taking part in binding as a String field that
 * never holds a value. Validation always returns an empty list, value and read-only updates do
 * nothing, and the UI value is always null.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.content.Context;
import android.widget.TextView;

import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.rest.forms.FormFieldDetail;

import java.util.ArrayList;

public class LabelComponent extends BoundInputBase<String> {
    TextView _text;
    public LabelComponent(Context context, FormFieldDetail details, int moduleID) {
        super(context, details, String.class, moduleID);

        _text = new TextView(context);
        _text.setText(FormFieldDetail.DisplayName);
        addView(_text);
    }

    @Override
    public ArrayList<ValidationResult> Validate() {
        return new ArrayList<>();
    }

    @Override
    protected void ApplyValueToUI(String value) {

    }

    @Override
    protected void UpdateReadOnly(boolean readOnly) {

    }

    @Override
    protected String getUIValue() {
        return null;
    }
}
