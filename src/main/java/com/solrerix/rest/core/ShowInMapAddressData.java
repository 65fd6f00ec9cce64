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

	public static ShowInMapAddressData ParseAddress(String fullAddress)
	{
		// Address parsing is not implemented
		return null;
	}

}
