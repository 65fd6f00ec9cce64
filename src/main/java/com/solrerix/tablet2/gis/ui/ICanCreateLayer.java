/*
 * Supplies a layer URL, a token service URL and the credentials to use.
 */
package com.solrerix.tablet2.gis.ui;

public interface ICanCreateLayer {
	public String Password();
	public String UserName();
	public String Url();
	public String TokenServiceUrl();
}
