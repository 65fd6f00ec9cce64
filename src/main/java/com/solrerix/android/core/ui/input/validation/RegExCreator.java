/*
 * Builds a regular expression from a mask by counting its characters rather than reading them;
 * null means no pattern.
 */
package com.solrerix.android.core.ui.input.validation;

public class RegExCreator
{
	public static String CreateRegEx(String mask)
	{
	    if(mask == null || mask.equals(""))
	    	return null;

	    String f = null;

	    // A count followed by x limits length, so 50x accepts any text of 0 to 50 characters; a
	    // non-numeric count throws NumberFormatException.
	    if(mask.endsWith("x"))
	    	f = "^[\\d\\w\\s\\D\\W\\S]{0," + Integer.parseInt(mask.substring(0, mask.length() - 1)) + "}$";
	    else if(mask.charAt(0) == '-' || mask.charAt(0) == 'n')
	    {
	        // With a dash, the first character is skipped: -nnn.nn gives an optional minus, up to
	        // 3 digits, then optionally a dot and 1 to 2 digits.
	        if(mask.contains("-"))
	        {
	            if(mask.contains("."))
	            {
	                if(mask.indexOf('.') == mask.length() - 1)
	                    f = "^[-]?[0-9]{0," + mask.substring(1, mask.indexOf('.')).length() + "}$"; //there is a trailing . instead of having to get number afterwards
	                else
	                {
	                    String test = mask.substring(1);
	                    f = "^[-]?[0-9]{0," + test.substring(0, test.indexOf('.')).length() + "}(\\.[0-9]{1," + test.substring(test.indexOf('.')).substring(1).length() + "})?$";
	                }
	            }
	            else
	            	f = "^[-]?[0-9]{0," + mask.substring(1).length() + "}$";
	        }
	        else
	        {
	            // Without a dash, every character before the dot counts, so nnn. gives up to 3
	            // digits and no decimals.
	            if(mask.contains("."))
	            	if (mask.indexOf('.') == mask.length() - 1)
	            		f = "^[0-9]{0," + mask.substring(0, mask.indexOf('.')).length() + "}$"; //there is a trailing . instead of having to get number afterwards
	                else
	                	f = "^[0-9]{0," + mask.substring(0, mask.indexOf('.')).length() + "}(\\.[0-9]{1," + mask.substring(mask.indexOf('.')).substring(1).length() + "})?$";
	            else
	            	f = "^[0-9]{0," + mask.length() + "}$";
	        }
	    }
	    else if(mask.equals("mm/dd/yyyy") || mask.equals("dd/mm/yyyy") || mask.equals("hh:mm am") || mask.equals("hh:mm pm") || mask.equals("hh:mm"))
	    	f = null;
	    
	    return f;
	}
}
