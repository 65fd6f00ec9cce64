/*
 * Holds the server's name and sign-in endpoint values read from JSON, and ignores unknown fields.
 */
package com.solrerix.rest.communication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SystemInformation implements Serializable{
	
	public String Name;
	public String URLtoGetSAMLIdpUrl;
	public String PostSAMLTo;
	public String IdentityServer;
}
