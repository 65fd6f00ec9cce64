/*
 * Supplies the value of type DataType that a validator checks.
 */
package com.solrerix.android.core.ui.input.validation;

public interface IValidatableValue<DataType>
{
	DataType getValidatableValue();
}
