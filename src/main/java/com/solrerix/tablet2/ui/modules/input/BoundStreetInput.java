/*
 * Builds a street-name input: a labelled text field with a search button that opens a street list
 * popup. Typing goes through the base class's value-changed handler. A popup selection writes the
 * chosen street's name to both the data source and the text field. Validation and read-only state
 * are delegated to the text field, and the button is hidden while read-only.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.input.TextInput;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.rest.forms.FormFieldDetail;
import com.solrerix.rest.lookups.StreetName;
import com.solrerix.tablet2.ui.modules.input.popups.StreetListPopup;

import java.util.ArrayList;

public class BoundStreetInput extends BoundInputBase<String> {
    private Context _context;

    TextInput _textInput;
    ImageButton _popupButton;


    public BoundStreetInput(Context context, FormFieldDetail formField, int fieldId) {
        super(context, formField, String.class, fieldId);
        _context = context;

        _textInput = new TextInput(context);
        _textInput.SetLabel(formField.DisplayName, formField.Required);
        _textInput.setValueChangedHandler(valueChanged_handler);

        // Width is converted from the form's DPI-based estimate to pixels only when an estimate is
        // given.
        if (formField.EstimatedWidth > 0)
            _textInput.setWidth(AndroidHelperMethods.GetPixelsFromDPI(context, formField.EstimatedWidth));
        if (formField.Required)
            _textInput.MakeRequired();
        if (formField.Mask != null)
            _textInput.AssignSolrerixMask(formField.Mask);

        RelativeLayout rowLayout = new RelativeLayout(getContext());
        // A fixed id lets the search button be laid out right of the text field and bottom-aligned
        // with it.
        _textInput.setId(2);
        rowLayout.addView(_textInput);

        _popupButton = new ImageButton(getContext());
        _popupButton.setImageResource(android.R.drawable.ic_menu_search);
        _popupButton.setBackgroundResource(AndroidHelperMethods.GetSelectableItemBackground(getContext()));

        _popupButton.setOnClickListener((view) -> OpenPopup());

        RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        relativeParam.addRule(RelativeLayout.RIGHT_OF, _textInput.getId());
        relativeParam.addRule(RelativeLayout.ALIGN_BOTTOM, _textInput.getId());

        rowLayout.addView(_popupButton, relativeParam);

        addView(rowLayout);
    }

    private void OpenPopup() {
        // The popup is seeded with the bound value from the data source, not with unsaved text in
        // the field.
        String currentValue = get_boundValueAsString();

        View currentFocus = ((Activity) _context).getCurrentFocus();
        if (currentFocus != null)
            currentFocus.clearFocus();

        StreetListPopup popup = StreetListPopup.Show(getContext(), FormFieldDetail.DisplayName, currentValue);

        popup.setOnSelectionHandler((StreetName newValue) -> {
            // Choosing no street yields null, which clears both the bound value and the text.
            String streetName = null;
            if (newValue != null)
                streetName = newValue.Name;

            ApplyValueToDataSource(streetName);
            ApplyValueToUI(streetName);
        });
    }

    @Override
    protected void ApplyValueToUI(String value) {
        _textInput.setCurrentValue(value);
    }

    @Override
    public ArrayList<ValidationResult> Validate() {
        return _textInput.Validate();
    }

    @Override
    protected void UpdateReadOnly(boolean readOnly) {
        _textInput.setIsReadOnly(readOnly);
        if (readOnly)
            _popupButton.setVisibility(INVISIBLE);
        else
            _popupButton.setVisibility(VISIBLE);
    }

    @Override
    protected String getUIValue() {
        // Reports the text as typed, so unsaved edits are what the base class reads.
        return _textInput.getCurrentValue();
    }
}
