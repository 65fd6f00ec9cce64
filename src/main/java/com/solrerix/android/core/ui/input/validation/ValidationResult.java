/*
 * Holds a pass flag and a message, as returned by IValidate.validate.
 */
package com.solrerix.android.core.ui.input.validation;

public class ValidationResult
{
	private boolean _ok = false;
	private String _message = "";

	public ValidationResult(boolean result, String message)
	{
		_ok = result;
		_message = message;
	}

	public boolean isValid()
	{
		return _ok;
	}

	public String getMessage()
	{
		return _message;
	}

}
