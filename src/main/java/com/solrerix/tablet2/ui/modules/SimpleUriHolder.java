/*
 * Holds a document URI as its string form, taken from a Uri at construction and replaceable
 * through the setter.
 */
package com.solrerix.tablet2.ui.modules;

import android.net.Uri;

public class SimpleUriHolder implements IHoldDocumentUri {
	
	private String _uriString;
	
	public SimpleUriHolder(Uri uri) {
		setDocumentUri(uri.toString());
	}

	@Override
	public String getDocumentUri() {
		return _uriString;
	}

	@Override
	public void setDocumentUri(String uriString) {
		_uriString = uriString;		
	}

}
