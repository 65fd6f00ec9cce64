/*
 * Wraps one field value from a REST record, holding scalars as text and lists or arrays as a
 * ComplexProperty. The Object constructor chooses the storage by runtime type, and
 * getPropertyValue returns the text or, once the state-property flag is set, the complex part
 * instead.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.HelperMethods;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PropertyValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	String Value = null;
	boolean WasOriginalBoundAsNull, WasOriginalBoundAsEmpty;

	private boolean _isStateProperty = false;

	private ComplexProperty _complexProperty = null;

	public PropertyValue()
	{

	}

	public PropertyValue(String value)
	{
		super();

		// Both branches leave Value equal to the argument, so a null argument stays null.
		if (value != null)
			Value = value;
		else
			this.Value = null;
	}

	public PropertyValue(Object propertyValue)
	{
		super();

		// Types not matched below, such as Short or BigDecimal, leave Value null and the flag
		// unset; Integer 5 becomes "5" and Double 2.0 becomes "2.0".
		if (propertyValue == null)
		{
			Value = null;
		}
		else if (propertyValue instanceof String)
		{
			// Server dates carrying dummy data are normalized before being stored
			Value = String.valueOf(HelperMethods.ReplaceDummyDataFromServerIfStringIsDate((String) propertyValue));
		}
		else if (propertyValue instanceof List)
		{
			_complexProperty = new ComplexProperty((List) propertyValue);
			_isStateProperty = true;
		}
		else if (propertyValue instanceof Object[])
		{
			_complexProperty = new ComplexProperty((Object[]) propertyValue);
			_isStateProperty = true;
		}
		else if (propertyValue instanceof Integer)
		{
			Value = String.valueOf(propertyValue);
		}
		else if (propertyValue instanceof Map)
		{
			// A Map is treated as an empty state property
			Value = "";
			// No ComplexProperty is built here, so getPropertyValue returns null for a Map even
			// though Value is empty text.
			_isStateProperty = true;
		}
		else if (propertyValue instanceof Boolean)
		{
			Value = String.valueOf(propertyValue);
		}
		else if (propertyValue instanceof Double)
		{
			Value = String.valueOf(propertyValue);
		}
		else if (propertyValue instanceof Float)
		{
			Value = String.valueOf(propertyValue);
		}
		else if (propertyValue instanceof Long)
		{
			Value = String.valueOf(propertyValue);
		}
	}

	public PropertyValue(long value)
	{
		super();
		Value = String.valueOf(value);
	}

	public PropertyValue(int value)
	{
		super();
		Value = String.valueOf(value);
	}

	public PropertyValue(double value)
	{
		super();
		Value = String.valueOf(value);
	}

	public PropertyValue(boolean value)
	{
		super();
		Value = String.valueOf(value);
	}

	/**
	 * Only Value changes; a state property keeps returning its ComplexProperty from
	 * getPropertyValue.
	 */
	public void setPropertyValue(String v)
	{
		Value = v;
	}

	public Object getPropertyValue()
	{
		if (_isStateProperty)
			return _complexProperty;

		return Value;
	}

	public boolean getIsStateProperty()
	{
		return _isStateProperty;
	}
}
