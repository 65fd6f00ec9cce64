/*
 * Converts values to and from strings for a fixed set of types. CovertValueToString formats a
 * value of the given class, and CovertValueToType parses a string into the given class.
 * isKnownConversionType names the types that both accept. An unlisted type makes either converter
 * throw UnsupportedOperationException.
 */
package com.solrerix.core;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConversionHelper
{
	/** TYPE CONVERSION FUNCTIONS **/
	
	public static String CovertValueToString(Object value, Class<?> c, boolean useServerTime)
	{
		// String is returned before the null check, so a null or empty String passes through
		// unchanged; for other classes, null or empty gives null.
		if(c.equals(String.class))
			return (String)value;
		
		if(value == null || value.equals(""))
			return null;
		
		if (c.equals(int.class) || c.equals(Integer.class))
	    {
	    	return Integer.toString(((Integer)value));
	    }
	    else if (c.equals(Date.class))
	    {
	    	SimpleDateFormat sdf;
	    	// With useServerTime the text has no milliseconds and no zone suffix; otherwise
	    	// milliseconds and a literal Z are appended.
	    	if(useServerTime)
	    		sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ss");
	    	else
	    		sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH:mm:ss.SSS'Z'");
	    	
	    	return sdf.format((Date) value);
	    }
	    else if(c.equals(boolean.class) || c.equals(Boolean.class))
	    {
	    	return Boolean.toString((Boolean) value);
	    }
	    else if (c.equals(Double.class) || c.equals(double.class)) 
	    { 
	    	return Double.toString((Double) value);
	    }
	    else if (c.equals(short.class)) 
	    { 
	    	return Short.toString((Short) value);
	    }
	    else if (c.equals(Long.class) || c.equals(long.class)) 
	    { 
	    	return Long.toString((Long) value);
	    }
	    else if (c.equals(Float.class) || c.equals(float.class)) 
	    { 
	    	return Float.toString((Float) value);
	    }
	    
	    throw new UnsupportedOperationException();
	}
	
	/**
	 * Each listed type is handled by both converters.
	 */
	public static boolean isKnownConversionType(Class<?> valueType)
	{
		return (valueType.equals(String.class) || valueType.equals(Integer.class) || valueType.equals(int.class) || valueType.equals(short.class) || valueType.equals(Date.class)
	 		|| valueType.equals(boolean.class) || valueType.equals(Boolean.class) || valueType.equals(double.class) || valueType.equals(Double.class) || valueType.equals(float.class)
	 		|| valueType.equals(Float.class));
	}

	public static Object CovertValueToType(String value, Class<?> piType)
	{
	    Class<?> c = piType;
	
	    if (c.equals(String.class))
	        return value;
	    else if (c.equals(int.class))
	    {
	    	if(value == null)
	    		return 0;
	    	
	    	return Integer.parseInt(value);
	    }
	    else if (c.equals(short.class))
	    {
	    	if(value == null)
	    		return 0;
	    	
	    	return Short.parseShort(value);
	    }
	    else if (c.equals(boolean.class))
	    {
	    	if(value == null)
	    		return false;
	    		
	        // Only TRUE in any letter case gives true; every other string gives false.
	        return value.equalsIgnoreCase("TRUE");
	    }
	    else if (c.equals(Boolean.class))
	    {
	    	if(value == null)
	    		return null;
	    	
	        return value.equalsIgnoreCase("TRUE");
	    }
	    else if (c.equals(double.class)) 
	    { 
	    	if(value == null)
	    		return 0D;
	    		
	    	return Double.parseDouble(value); 
	    }
	    else if (c.equals(float.class)) 
	    { 
	    	if(value == null)
	    		return 0f;
	    	
	    	return Float.parseFloat(value); 
	    }
	    
	    if(value == null || value.isEmpty())
	        return null;
	    else if (c.equals(Integer.class))
	    {
	    	return Integer.parseInt(value); 
	    }
	    else if (c.equals(Date.class))
	    {
	    	SimpleDateFormat sdf;
	    	// Strings longer than 10 characters get their format from HelperMethods; shorter ones
	    	// are read as MM/dd/yyyy.
	    	if(value.length() > 10)
	    	{
	    		sdf = HelperMethods.DetermineDateFormat(value);
	    	}
	    	else
	    		sdf = new SimpleDateFormat("MM/dd/yyyy");
	    	
	    	try
	    	{
	    		return sdf.parse(value);
	    	}
	    	catch (Exception e)
	    	{
	    		// A parse failure is rethrown unchecked, with the original exception as its cause.
	    		throw new RuntimeException(e);
	    	}
	    }
	    
	    else if (c.equals(Double.class)) { 
	    	try
	    	{
	            return Double.valueOf(value); 
	        }
	    	catch(NumberFormatException nfe)
	    	{
	    		// Unlike Integer, an unparsable Double or Float yields null instead of throwing.
	    		return null;
	    	}
	    }
	    else if (c.equals(Float.class)) 
	    { 
	    	try
	        {
	        	return Float.valueOf(value); 
	        }
	        catch(NumberFormatException nfe)
	        {
	        	return null;
	        }
	    }
	    
	    throw new UnsupportedOperationException();
	}
}
