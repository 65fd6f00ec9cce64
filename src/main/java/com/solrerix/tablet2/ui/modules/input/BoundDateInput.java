/*
 * Binds one date form field to a DateInput widget and adds default handling for "now".
 * ApplyFormDefault either builds today's date at midnight and routes it through SetValue, or falls
 * back to the base class default. SetValue writes to the data source with the local-date-time flag
 * before refreshing the widget, so the two stay in step.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.content.Context;
import android.text.TextUtils;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.input.DateInput;
import com.solrerix.android.core.ui.input.validation.IRequirable;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.rest.forms.FormFieldDetail;

import java.util.ArrayList;
import java.util.Date;

public class BoundDateInput extends BoundInputBase<Date> implements IRequirable {
    DateInput _input = new DateInput(this.getContext());
    /**
     * Copy of the constructor flag that is also passed to the base class; SetValue needs it for
     * each ApplyValueToDataSource call.
     */
    private boolean _serverRequriesLocalDateTime;

    public BoundDateInput(Context context, FormFieldDetail formField, int labelTextColor, boolean serverRequiresLocalDateTime) {
        super(context, formField, Date.class, labelTextColor, serverRequiresLocalDateTime);
        _serverRequriesLocalDateTime = serverRequiresLocalDateTime;
        _input.SetLabel(formField.DisplayName, formField.Required);
        _input.setValueChangedHandler(valueChanged_handler);

        if (formField.EstimatedWidth > 0)
            _input.setWidth(AndroidHelperMethods.GetPixelsFromDPI(context, formField.EstimatedWidth));

        if (formField.Required)
            _input.MakeRequired();

        if (formField.Mask != null)
            _input.AssignSolrerixMask(formField.Mask);

        this.addView(_input);
    }

    @Override
    protected void ApplyValueToUI(Date value) {
        _input.setCurrentValue(value);
    }

    @Override
    public ArrayList<ValidationResult> Validate() {
        return _input.Validate();
    }

    @Override
    protected Date getUIValue() {
        return _input.getCurrentValue();
    }

    @Override
    protected void UpdateReadOnly(boolean readOnly) {
        _input.setIsReadOnly(readOnly);
    }

    @Override
    public void ApplyFormDefault() {
        // Two cases mean today: DefaultValueToNow with a blank DefaultValue, or any DefaultValue
        // containing "now" in any letter case, such as "Now" or "=NOW". Everything else goes to
        // the base default.
        boolean defaultValueBlank = TextUtils.isEmpty(this.FormFieldDetail.DefaultValue);

        //if this is always "now", just apply todays date without hauling around default values
        if ((this.FormFieldDetail.DefaultValueToNow && defaultValueBlank)
                || (!defaultValueBlank && this.FormFieldDetail.DefaultValue.toUpperCase().contains("NOW"))//a default value containing "Now" also means today's date
                ) {
            Date nowAtMidnight = new Date();
            //remove the time
            nowAtMidnight.setHours(0);
            nowAtMidnight.setMinutes(0);
            nowAtMidnight.setSeconds(0);
            // Integer division drops the milliseconds: 1234567 ms becomes 1234 * 1000 = 1234000,
            // so the result is exactly midnight local time.
            nowAtMidnight.setTime(nowAtMidnight.getTime() / 1000 * 1000);

            SetValue(nowAtMidnight);
        } else
            super.ApplyFormDefault();
    }

    public void SetValue(Date value){
        ApplyValueToDataSource(value, _serverRequriesLocalDateTime);
        ApplyValueToUI(value);
    }

    @Override
    public boolean hasValue() {
        // Checks the widget rather than the data source, so it reflects what is currently shown.
        return _input.getCurrentValue() != null;
    }

}
