/*
 * Signature record posted to and listed from the server; the offline image bytes are transient and
 * left out of Java serialization.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Signature extends SignatureDisplay implements Serializable
{
	public int ModuleID;
	public int AutoNumber;
	public int SignatureID;
	public int RecordID;
	public transient byte[] SignatureImageOffline;
}
