/*
 * Passes when the value's text fully matches the pattern. Null or blank values pass, and the
 * pattern must be non-null.
 */
package com.solrerix.android.core.ui.input.validation;

import java.math.BigDecimal;

public class RegExValidator extends AbstractValidator
{
	private IValidatableValue _valueProvider;
	private String _regEx;

	public RegExValidator(IValidatableValue valueProvider, String regEx)
	{
		_valueProvider = valueProvider;
		_regEx = regEx;
	}

	@Override
	public boolean isValid()
	{
		Object value = _valueProvider.getValidatableValue();
		if (value == null)
			return true; 
		
		String test = value.toString();
		// Numbers go through BigDecimal and a trailing .0 is dropped, so 5.0 is tested as 5.
		if(value instanceof Number)
			test = new BigDecimal(test).toString();
		
		if(test.endsWith(".0"))
			test = test.replace(".0", "");

		if(test.trim().equals(""))
			return true;

		return test.matches(_regEx);
	}

}
