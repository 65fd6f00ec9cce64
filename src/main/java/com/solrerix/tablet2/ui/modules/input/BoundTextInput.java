/*
 * Wraps a single labelled text field as a bound form input. It sizes, requires and masks the field
 * from the form definition, and forwards value, validation and read-only state to it.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.content.Context;
import android.graphics.Color;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.input.TextInput;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.rest.forms.FormFieldDetail;

import java.util.ArrayList;

public class BoundTextInput extends BoundInputBase<String> {
	TextInput _textInput;

	public BoundTextInput(Context context, FormFieldDetail formField, int fieldId) {
		super(context, formField, String.class, fieldId);

		_textInput = new TextInput(context);
		_textInput.SetLabel(formField.DisplayName, formField.Required);
		_textInput.setValueChangedHandler(valueChanged_handler);
			
		if (formField.EstimatedWidth > 0)
			_textInput.setWidth(AndroidHelperMethods.GetPixelsFromDPI(context, formField.EstimatedWidth));
		if (formField.Required)
			_textInput.MakeRequired();
		if (formField.Mask != null)
			_textInput.AssignSolrerixMask(formField.Mask);

		addView(_textInput);
	}
	
	@Override
	protected void ApplyValueToUI(String value) {
		_textInput.setCurrentValue(value);
	}
	
	/**
	 * Turns the field into a multi-line memo sized by EstimatedHeight / 13 using integer division,
	 * so 130 gives 10 and 12 gives 0. It also adds a faint translucent grey background.
	 */
	public void MakeMemo() {
		_textInput.MakeMemo(this.FormFieldDetail.EstimatedHeight / 13);
		_textInput.setBackgroundColor(Color.argb(30, 100, 100, 100));
	}

	@Override
	public ArrayList<ValidationResult> Validate() {
		return _textInput.Validate();
	}

	@Override
	protected void UpdateReadOnly(boolean readOnly) {
		_textInput.setIsReadOnly(readOnly);
	}

	@Override
	protected String getUIValue() {
		return _textInput.getCurrentValue();
	}

}
