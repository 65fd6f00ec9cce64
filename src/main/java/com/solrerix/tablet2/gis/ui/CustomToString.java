/*
 * Wraps an item with a conversion function so that toString() returns a caller-chosen label, for
 * views such as ArrayAdapter that display toString(). The static factories wrap each element of an
 * array or list, and every wrapper shares the one conversion passed in.
 */
package com.solrerix.tablet2.gis.ui;

import com.solrerix.core.IFuncT;

import java.util.ArrayList;

public class CustomToString<T>
{ 
	private final T _item;

	public T getItem()
	{
		return _item;
	}

	private final IFuncT<T, String> _conversion;
	
	public CustomToString(T item, IFuncT<T, String> conversion)
	{
		_item = item;
		_conversion = conversion;
	}
	
	@Override
	public String toString()
	{
		// The conversion runs on every call and its result is not cached.
		return _conversion.Do(_item);
	}
	
	public static <U> ArrayList<CustomToString<U>> CreateFromArray(U[] items, IFuncT<U, String> conversion)
	{
		ArrayList<CustomToString<U>> result = new ArrayList<CustomToString<U>>();
		for(U item : items)
		{
			result.add(new CustomToString<U>(item, conversion));
		}
		return result;
	}
	
	public static <U> ArrayList<CustomToString<U>> CreateFromArrayList(ArrayList<U> items, IFuncT<U, String> conversion)
	{
		ArrayList<CustomToString<U>> result = new ArrayList<CustomToString<U>>();
		for(U item : items)
		{
			result.add(new CustomToString<U>(item, conversion));
		}
		return result;
	}
}
