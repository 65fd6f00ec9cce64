/*
 * Passes a Double from its provider when it lies within inclusive bounds. A null value or a null
 * bound skips that check, so with Min 0 and Max 10 the value 10 passes and 10.5 fails.
 */
package com.solrerix.android.core.ui.input.validation;

public class MinMaxValidator extends AbstractValidator
{
	private IValidatableValue<Double> _valueProvider;
	
	public Double Min, Max;

	public MinMaxValidator(IValidatableValue<Double> valueProvider, Double min, Double max)
	{
		_valueProvider = valueProvider;
		Min = min;
		Max = max;
	}

	@Override
	public boolean isValid()
	{
		Double value = _valueProvider.getValidatableValue();
		if (value == null)
			return true; 
		
		if(Min != null)
		{
			if(value < Min)
				return false;
		}
		
		if(Max != null)
		{
			if(value > Max)
				return false;
		}
	
		return true;
	}

}
