/*
 * Holds one key string and one value string, both as public fields.
 */
package com.solrerix.tablet2.gis.ui;

public class IdentifyResultDetail {
	public String Key;
	public String Value;
	
	public IdentifyResultDetail(String key, String value) {
		Key = key;
		Value = value;
	}
}
