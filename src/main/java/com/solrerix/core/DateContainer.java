package com.solrerix.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A DateContainer holds a date together with an explicit date format
 */
class DateContainer
{
	private Date _date;
	/**
	 * Null until SetDateFormat is called, because the constructor sets neither field.
	 */
	private SimpleDateFormat _dateFormat;

	/**
	 * Constructs the DateContainer
	 */
	public DateContainer()
	{
	}
	
	/**
	 * Sets the date associated with the DateContainer
	 * 
	 * @param date
	 *   Value that is represented as a date object.
	 */
	public void SetDate(Date date)
	{
		_date = date;
	}
	
	/**
	 * Gets the date associated with the DateContainer
	 * 
	 * @return Date value.
	 */
	public Date GetDate()
	{
		return _date;
	}
	
	/**
	 * Assigns the format for the date
	 *
	 * @param format
	 *   SimpleDateFormat of the date (used when converting to a string)
	 */
	
	public void SetDateFormat(SimpleDateFormat format)
	{
		// This changes the caller's format object itself, replacing any zone set earlier with the
		// default one. A null format throws here.
		format.setTimeZone(TimeZone.getDefault());
		_dateFormat = format;
	}
	
	/**
	 * Gets the format of the date
	 * 
	 * @return SimpleDateFormat object of the date value
	 */
	public SimpleDateFormat GetDateFormat()
	{
		return _dateFormat;
	}
}
