/*
 * Contract for objects that hold a readable and writable document URI.
 */
package com.solrerix.tablet2.ui.modules;

public interface IHoldDocumentUri {
	String getDocumentUri();

	void setDocumentUri(String value);

}
