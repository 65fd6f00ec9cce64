/*
 * Edits a String in an EditText while keeping null apart from empty text through the _isNull flag.
 * setCurrentValue sets the flag, and getCurrentValue honours it while the field is empty. The
 * focus listener clears the flag once the user leaves the field with non-empty text. Value-changed
 * events fire on focus loss when the text differs from the text at focus gain, and MakeMemo turns
 * the field into a multi-line comment box.
 */
package com.solrerix.android.core.ui.input;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.solrerix.android.core.AndroidHelperMethods;

public class TextInput extends InputFieldBase<String>
{
    private EditText _inputField;
    /**
     * True after setCurrentValue(null). An empty field then reads as null instead of "".
     */
    private boolean _isNull;

    public TextInput(Context context)
    {
        super(context);
        Construct();
    }

    public TextInput(Context c, AttributeSet attrs)
    {
        super(c, attrs);
        Construct();
    }

    @Override
    protected void MakeReadOnly(boolean makeRead)
    {
        AndroidHelperMethods.MakeReadOnly(_inputField, makeRead);
        boolean makeFocusable = !makeRead;

        // A setFocusable(false) call takes priority over leaving read-only mode, so the field
        // stays unfocusable.
        if(makeFocusable && !_focusable)
            makeFocusable = false;

        _inputField.setFocusable(makeFocusable);
    }

    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        // The listener is forwarded to the inner EditText, and the layout itself keeps no
        // listener.
        _inputField.setOnClickListener(listener);
    }


    private boolean _focusable = true;
    @Override
    public void setFocusable(boolean focusable)
    {
        _focusable = focusable;
        super.setFocusable(focusable);
        if(!focusable)
            _inputField.setFocusable(false);
        this.setFocusableInTouchMode(focusable);
    }

    public void setWidth(int newWidth)
    {
        _inputField.setWidth(newWidth);
    }

    private void Construct()
    {
        _inputField = new EditText(getContext());
        _inputField.setImeOptions(0x10000000);
        _inputField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        //distinct length filter per field
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(1000);

        _inputField.setFilters(FilterArray);

        _inputField.setSingleLine(true);
        _inputField.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            String before;
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    before = _inputField.getText().toString();
                }
                else
                    {
                        String newValue= _inputField.getText().toString();
                    // The event compares text, so a null value reads here as "", and leaving the
                    // field still empty raises nothing.
                    if(!before.equals(newValue))
                    {
                        if(newValue != null &&  !TextUtils.isEmpty(newValue))
                            _isNull = false;

                        raiseValueChangedHandler(before,newValue);
                    }
                }
            }
        });


        this.addView(_inputField);

    }

    @Override
    public String getCurrentValue()
    {
        // Typing text and then deleting all of it before leaving still reads as null while the
        // flag is set.
        if (_isNull && TextUtils.isEmpty(_inputField.getText()))
            return null;

        return _inputField.getText().toString();
    }

    /**
     * Handles null values
     */
    @Override
    public void setCurrentValue(String value)
    {
        // setText(null) leaves the field empty, and the flag records that the value was null
        // rather than "".
        _isNull = (value == null);
        _inputField.setText(value);
    }


    public void MakeMemo(int minLines)
    {
//multi-line long message input
        _inputField.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        _inputField.setLines(minLines);
        _inputField.setHorizontallyScrolling(false);
        _inputField.setGravity(Gravity.TOP);
        _inputField.setHint("Enter your comment here");

        // Returning false leaves the touch to the EditText itself, so cursor placement and
        // selection still work.
        _inputField.setOnTouchListener((v, event) -> {
            // Allow scrolling via touch on the text edit.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        });

        // Replaces the 1000-character filter set in Construct with a 100000-character one.
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(100000);

        _inputField.setFilters(FilterArray);

    }

    @Override
    public boolean hasValue()
    {
        return !_inputField.getText().toString().trim().equals("");
    }





}
