/*
 * Reads and writes the current value of an input field.
 */
package com.solrerix.android.core.ui.input;

public interface IInputFieldDataProvider<DataType>
{
    DataType getCurrentValue();

    void setCurrentValue(DataType newValue);



}
