package com.solrerix.rest.core;

/**
 * Address fields for a map location. ParseAddress always returns null.
 */
public class ShowInMapAddressData
{
	public String City;
	public String State;
	public String Street;
	public String Zip;
	/**
	 * The full address as one line, handed to the geocoder as its search text.
	 */
	public String WhereClause;

	public static ShowInMapAddressData ParseAddress(String fullAddress)
	{
		// Address parsing is not implemented
		return null;
	}

}
