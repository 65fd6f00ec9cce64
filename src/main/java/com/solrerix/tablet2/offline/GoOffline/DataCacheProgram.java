/*
 * One entry of the offline files listing: its URL, name and size.
 */
package com.solrerix.tablet2.offline.GoOffline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DataCacheProgram
{
	public String Url;
	public String Name;
	public int Size;
}
