/*
 * Runs validation and returns a pass flag with its message.
 */
package com.solrerix.android.core.ui.input.validation;

public interface IValidate
{
	ValidationResult validate();
}
