/*
 * Shows a Date as a time of day in a single-line text field that cannot take focus, so a click is
 * the only way to edit it. The click opens a dialog with a TimePicker seeded from the current
 * value and Cancel, Clear and Set buttons. Set stores the picked hour and minute on 1 January 1900
 * and Clear stores null. Both then raise the value-changed handler with the old and new values.
 * The mask given to AssignSolrerixMask picks a 12-hour or 24-hour display.
 */
package com.solrerix.android.core.ui.input;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.solrerix.android.core.AndroidHelperMethods;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeInput extends InputFieldBase<Date>
{
	private EditText _inputField;

	/**
	 * 12-hour display used only for the masks hh:mm am and hh:mm pm, so 14:05 shows as 2:05
	 * followed by the locale's PM marker.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
	/**
	 * 24-hour display for any other mask or none; the hour has no leading zero, so 9:05 shows as
	 * 9:05.
	 */
	private static final SimpleDateFormat militaryTimeFormater = new SimpleDateFormat("H:mm");
	private String _mask;
	
	/**
	 * Cast to Activity in the click handler, so the context given to the constructor must be an
	 * Activity.
	 */
	Context _context;
	
	public TimeInput(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_context = context;
		Construct();
	}
	
	public TimeInput(Context context)
	{
		super(context);
		_context = context;
		Construct();
	}
	
	private void Construct()
	{
		_inputField = new EditText(getContext());
		_inputField.setSingleLine();

		// Without focus the field takes no typing, so edits come only through the click listener
		// and its dialog.
		_inputField.setFocusable(false);
		_inputField.setOnClickListener(field_Click);

		setWidth(120);
		
		this.addView(_inputField);
	}

	public void setWidth(int width)
	{
		_inputField.setWidth(width);
	}
	
	/**
	 *  THE VALUE AS A STRING
	 */
	private void updateDisplay()
	{
		Date d = getCurrentValue();
		if(d == null)
		_inputField.setText("");
		else
		{
			// The mask is read only here, so a mask change shows after the next setCurrentValue.
			if(_mask != null && (_mask.equals("hh:mm am") || _mask.equals("hh:mm pm")))
				_inputField.setText(sdf.format(d));
			else
				_inputField.setText(militaryTimeFormater.format(d));
		}
	}

	@Override
	protected void MakeReadOnly(boolean readOnly)
	{
		AndroidHelperMethods.MakeReadOnly(_inputField, readOnly);
		if (readOnly)
			_inputField.setOnClickListener(null);
		else
			_inputField.setOnClickListener(field_Click);
		_inputField.setFocusable(false);
	}
	
	@Override
	public Date getCurrentValue()
	{
		return _value;
	}


	private Date _value;

	@Override
	public void AssignSolrerixMask(String mask)
	{
		_mask = mask;
		super.AssignSolrerixMask(mask);
	}

	@Override
	public void setCurrentValue(Date value)
	{
		// Does not raise the value-changed handler; the Clear and Set handlers raise it
		// themselves.
		_value = value;
		updateDisplay();
	}

	@Override
	public boolean hasValue()
	{
		// Judges by the displayed text, which updateDisplay leaves empty only when the value is
		// null.
		return !_inputField.getText().toString().trim().equals("");
	}



	
	//-------------------------------------------------
	// EVENTS
	//-------------------------------------------------
	View.OnClickListener field_Click = new View.OnClickListener()
	{
		public void onClick(View view)
		{
			Date date = getCurrentValue();
        	// With no value, the picker starts at the current time.
        	if(date == null)
        		date = new Date();
        	
        	final TimePicker picker = new TimePicker(TimeInput.this.getContext());
	        		
	        picker.setCurrentHour(date.getHours());
			picker.setCurrentMinute(date.getMinutes());
	        
			//show dialog
			AlertDialog.Builder dlg = new AlertDialog.Builder(TimeInput.this.getContext());
			
			dlg.setTitle("Select a Time:");
			dlg.setView(picker);
			AlertDialog dialog = dlg.create();
			
			//cancel button
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (dialog1, which) -> {
				//do nothing
			});
			
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", (dialog1, which) -> {
				//don't even raise value changed if the current value is null!
				if(TimeInput.this.getCurrentValue() == null)
					return;

				Date oldValue = TimeInput.this.getCurrentValue();
		
				TimeInput.this.setCurrentValue(null);
				raiseValueChangedHandler(oldValue, TimeInput.this.getCurrentValue());
			});
			
			//set
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Set", (dialog1, which) -> {
				Date oldValue = getCurrentValue();
				
				// only the time of day is kept; the date part is reset below
				Date date1 = new Date(Calendar.getInstance().get(Calendar.YEAR) - 1900, Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DATE),
                	picker.getCurrentHour(), picker.getCurrentMinute(), 0);
                
	        	// Year 0 means 1900 for Date, so picking 14:30 stores 1 January 1900 14:30:00.
	        	date1.setYear(0);
	        	date1.setMonth(0);
	        	date1.setDate(1);
                	
	        	setCurrentValue(date1);
	
	        	TimeInput.this.raiseValueChangedHandler(oldValue, getCurrentValue());
			});
			
			dialog.show();

			//clear focus on any fields
			Activity activity = (Activity) _context;
			View v = activity.getCurrentFocus();
			if(v != null)
				v.clearFocus();
		}
	};
}
