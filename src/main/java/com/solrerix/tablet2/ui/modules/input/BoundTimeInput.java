/*
 * Wraps a TimeInput widget as a bound form field that holds a Date, passing the value, validation
 * and read-only state through to that widget. The constructor sets up the widget from the field's
 * label, width, required flag and mask, and routes its change events to the base class handler.
 * ApplyFormDefault puts in the current time of day when the field's default asks for "now";
 * otherwise it uses the base default. SetValue writes the value to the data source, passing the
 * local date-time flag, and then to the widget.
 */
package com.solrerix.tablet2.ui.modules.input;

import android.content.Context;
import android.text.TextUtils;

import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ui.input.TimeInput;
import com.solrerix.android.core.ui.input.validation.IRequirable;
import com.solrerix.android.core.ui.input.validation.ValidationResult;
import com.solrerix.rest.forms.FormFieldDetail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BoundTimeInput extends BoundInputBase<Date> implements IRequirable {

    @Override
    public boolean hasValue() {
        return _input.getCurrentValue() != null;
    }

    private boolean _serverRequiresLocalDateTime = false;
    /**
     * Field initializers run after the super constructor returns, so getContext() is already
     * usable here.
     */
    TimeInput _input = new TimeInput(getContext());
    public BoundTimeInput(Context context, FormFieldDetail field, int moduleID, boolean serverRequiresLocalDateTime) {
        super(context, field, Date.class, moduleID);
        _serverRequiresLocalDateTime = serverRequiresLocalDateTime;
        _input.SetLabel(field.DisplayName, FormFieldDetail.Required);
        _input.setValueChangedHandler(valueChanged_handler);
        // The width is the estimated width minus 20 dp, converted to pixels; for example, 120
        // becomes 100 dp.
        if(field.EstimatedWidth > 0)
            _input.setWidth(AndroidHelperMethods.GetPixelsFromDPI(context, field.EstimatedWidth - 20));
        if(field.Required)
            _input.MakeRequired();
        if(field.Mask != null)
            _input.AssignSolrerixMask(field.Mask);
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
    protected void UpdateReadOnly(boolean readOnly) {
        _input.setIsReadOnly(readOnly);
    }

    @Override
    protected Date getUIValue() {
        return _input.getCurrentValue();
    }

    @Override
    public void ApplyFormDefault() {
        // The base default is used unless the default is empty and DefaultValueToNow is set, or
        // the default contains "NOW" in any letter case.
        if ((!TextUtils.isEmpty(FormFieldDetail.DefaultValue) || !FormFieldDetail.DefaultValueToNow) && (TextUtils.isEmpty(FormFieldDetail.DefaultValue) || !FormFieldDetail.DefaultValue.toUpperCase().contains("NOW"))) {
            super.ApplyFormDefault();
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        // Builds today's date at the current hour and minute with seconds set to zero; the Date
        // constructor expects the year minus 1900.
        Date time = new Date(Calendar.getInstance().get(Calendar.YEAR)-1900,Calendar.getInstance().get(Calendar.MONTH),
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
                Calendar.getInstance().get(Calendar.MINUTE), 0);
        // Formatting to HH:mm:ss and parsing back removes the calendar date, so 14:37 today
        // becomes 14:37:00 on 1 Jan 1970 in the default time zone. If parsing fails, the full date
        // is kept.
        try {time = format.parse(format.format(time)); } catch (ParseException f) { }

        ApplyValueToDataSource(time);
        ApplyValueToUI(time);
    }

    public void SetValue(Date value) {
        // Unlike ApplyFormDefault, this passes the server's local date-time flag along with the
        // value.
        ApplyValueToDataSource(value, _serverRequiresLocalDateTime);
        ApplyValueToUI(value);
    }
}
