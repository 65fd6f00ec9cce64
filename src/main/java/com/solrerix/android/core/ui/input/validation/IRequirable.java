/*
 * Reports whether an input holds a value, as RequiredValidator checks.
 */
package com.solrerix.android.core.ui.input.validation;

public interface IRequirable
{
	boolean hasValue();
}
