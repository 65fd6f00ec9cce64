/*
 * Describes one column of a view and turns raw cell strings into display text. Equality and
 * hashCode use only ColumnName, so two details with the same column name are equal whatever their
 * other fields hold. GetFormattedValue picks a branch from FieldType and Mask and returns the
 * input unchanged when no branch applies.
 */
package com.solrerix.rest.views;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.ConversionHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewColumnDetail implements Serializable
{
	public String PropertyName;
	public String ColumnName;
	public String FieldType;
	public String Mask;
	public boolean Sortable;
	
	/**
	 * this determines if the field is secure or not.
	 */
	public boolean IsSecure;
	
	@Override
	public String toString()
	{
		return ColumnName;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		
		if (obj == this)
		{
			return true;
		}
		
		if (obj.getClass() != getClass()) 
		{
			return false;
		}
		
		ViewColumnDetail otherColumn = (ViewColumnDetail)obj;
		// A null ColumnName on this object throws NullPointerException here, while hashCode maps a
		// null name to 0.
		return this.ColumnName.equals(otherColumn.ColumnName);
	}
	
	@Override
	public int hashCode()
	{
		return ColumnName == null ? 0 : ColumnName.hashCode();
	}
	
	/**
	 * Twelve-hour output with an AM/PM marker, for example 14:05 becomes "2:05 PM" in an English
	 * default locale.
	 */
	private static final SimpleDateFormat standardDateFormat = new SimpleDateFormat("h:mm a");
	/**
	 * Twenty-four-hour output, for example 14:05 stays "14:05".
	 */
	private static final SimpleDateFormat militaryTimeFormater = new SimpleDateFormat("H:mm");

	
	public String GetFormattedValue(String originalFormat, String viewType){	
		
		String returnValue = originalFormat;
		// Null or empty input is returned as is; past this point FieldType must be non-null.
		if (returnValue != null && returnValue.isEmpty() == false)
		{
			
			
			
			// The date branch runs for "Date", or for the combined type when Mask is null or has
			// no colon; a mask of "mm/dd/yyyy" therefore lands here.
			if (FieldType.equals("Date") || (FieldType.equals("DateorTimeorDateTime") && (Mask == null || !Mask.contains(":"))))
			{
				
				Date dateToShow = ((Date) ConversionHelper.CovertValueToType(originalFormat, Date.class));
				
				//This is just for formatting with the old default format.
				String month = (dateToShow.getMonth() + 1) + "";
				String day = dateToShow.getDate() + "";
				// Pads to two digits, so month 3 and day 5 become "03" and "05" for the mask-less
				// output below.
				if (month.length() == 1){
					month = "0"+month;
				}
				if(day.length() == 1){
					day = "0"+day;
				}
				
				if(Mask != null){
					// Even in the date branch, a viewType containing "Time" switches to the clock
					// formats: the two am/pm masks give twelve-hour output, and any other mask
					// gives twenty-four-hour output.
					if(viewType.contains("Time")){
						if(Mask.equals("hh:mm am") || Mask.equals("hh:mm pm")){
							returnValue = standardDateFormat.format(dateToShow);
						}
						else{
							returnValue = militaryTimeFormater.format(dateToShow);
						}
					}
					else{
						// The mask uses lowercase m for month. SimpleDateFormat reads m as
						// minutes, so mm/dd/yyyy becomes MM/dd/yyyy; m after a colon stays minutes.
						SimpleDateFormat sdf = new SimpleDateFormat(Mask.replace('m', 'M').replace(":M", ":m"));
						returnValue = sdf.format(dateToShow);
					}
				}
				else{
					//Month/day/year; getYear() counts from 1900.
					returnValue =  month +"/"+ day +"/"+ (dateToShow.getYear() + 1900); 
				}
			}
			else if (FieldType.equals("Time") || (FieldType.equals("DateorTimeorDateTime") && Mask.contains(":")))
			{
				// Reached for "Time", or for the combined type with a colon in Mask; the combined
				// case never sees a null Mask because null masks take the first branch. A null
				// Mask with "Time" gives twenty-four-hour output.
				Date dateToShow = ((Date) ConversionHelper.CovertValueToType(originalFormat, Date.class));

				if("hh:mm am".equals(Mask) || "hh:mm pm".equals(Mask)){
					returnValue = standardDateFormat.format(dateToShow);
				}
				else{
					returnValue = militaryTimeFormater.format(dateToShow);
				}
			}	
			else if (FieldType.equals("Double")) 
			{
				// For example "12.0" becomes "12", while "2.5" is left unchanged.
				if (returnValue.endsWith(".0")) {
					returnValue = returnValue.replace(".0", "");
				}				
			}
		}
		return returnValue;

	}

}
