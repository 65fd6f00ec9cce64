/*
 * Logon response read from JSON: messages to show, an authorization JWT string and a nullable
 * DecodeToken flag.
 */
package com.solrerix.rest.views;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLogonResultView
{
	@ArrayType(String.class)
	public ArrayList<String> MessagesToDisplay;
	
	public String AuthorizationJWTToken;
	
	public Boolean DecodeToken;

}
