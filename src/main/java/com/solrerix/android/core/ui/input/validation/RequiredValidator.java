/*
 * Fails only when required, which is the default, and the IRequirable reports no value; otherwise
 * it always passes.
 */
package com.solrerix.android.core.ui.input.validation;

public class RequiredValidator extends AbstractValidator
{
	private boolean _required = true;
	private IRequirable _requirable;

	public RequiredValidator(IRequirable requirable)
	{
		_requirable = requirable;
	}

	boolean isRequired()
	{
		return _required;
	}

	void setRequired(boolean required)
	{
		_required = required;
	}

	@Override
	public boolean isValid()
	{
		if (_required)
			return _requirable.hasValue();
		else
			return true;
	}

}
