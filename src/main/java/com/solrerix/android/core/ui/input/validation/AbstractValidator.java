package com.solrerix.android.core.ui.input.validation;

/**
 * A validator that fails with its fault message when isValid says no.
 */
public abstract class AbstractValidator implements IValidate
{
	private String _faultMessage = "";

	public abstract boolean isValid();

	public void setFaultMessage(String faultMessage)
	{
		_faultMessage = faultMessage;
	}

	@Override
	public ValidationResult validate()
	{
		boolean valid = isValid();
		return new ValidationResult(valid, valid ? "" : _faultMessage);
	}
}
