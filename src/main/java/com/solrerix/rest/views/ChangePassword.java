/*
 * Carries a user name with old and new passwords and writes itself out through the project's
 * JSONSerializer. JSONSerialize passes an anonymous data provider that names three elements under
 * the root "ChangePassword" and returns the matching field for each name it is asked about.
 */
package com.solrerix.rest.views;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.business.IJSONSelfSerialize;
import com.solrerix.core.serialization.JSONDataProvider;
import com.solrerix.core.serialization.JSONSerializer;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangePassword implements Serializable, IJSONSelfSerialize
{
	public String Name;
	public String OldPassword;
	public String NewPassword;

	@Override
	public String JSONSerialize()
	{
		return new JSONSerializer().Serialize(new JSONDataProvider()
		{
			@Override
			public String getValueForElement(String element)
			{

				if (element.equals("Name"))
				{
					return Name;
				}
				else if (element.equals("NewPassword"))
				{
					return NewPassword;
				}
				else if (element.equals("OldPassword"))
				{
					return OldPassword;
				}

				else
				{
					// Any name outside the three listed below throws, so the names here and in
					// getElementsToSerialize must be kept in step.
					throw new IndexOutOfBoundsException();
				}
			}

			@Override
			public ArrayList<String> getElementsToSerialize()
			{

				ArrayList<String> toSerialize = new ArrayList<String>();
				// The order added here is the order the elements are handed to the serializer:
				// Name, OldPassword, then NewPassword.
				toSerialize.add("Name");
				toSerialize.add("OldPassword");
				toSerialize.add("NewPassword");
				return toSerialize;
			}

			@Override
			public String getRootNode()
			{
				return "ChangePassword";
			}
		});
	}
}
