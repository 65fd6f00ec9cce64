/*
 * Parts of one street name read from JSON: full street, direction prefix and suffix, name, and
 * type prefix and suffix.
 */
package com.solrerix.rest.lookups;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StreetName implements Serializable {
	public String Street;
	public String PrefixDirection;
	public String Name;
	public String SuffixDirection;
	public String PrefixType;
	public String SuffixType;
}
