/*
 * Shared display fields for signatures.
 */
package com.solrerix.rest.core;

import android.text.TextUtils;

import java.io.Serializable;

public abstract class SignatureDisplay implements Serializable
{
	public String Name;
	public String Label;
	public String CollectionDate;
	public String CollectionTime;
	public String PostURL;

	/**
	 * Returns null when CollectionDate is null or empty; otherwise joins date and time with " - ",
	 * and a null time shows as "null".
	 */
	public String CollectionDateTimeDisplay()
	{
		if (TextUtils.isEmpty(CollectionDate))
			return null;

		return CollectionDate.toString() + " - " + CollectionTime;
	}
}
