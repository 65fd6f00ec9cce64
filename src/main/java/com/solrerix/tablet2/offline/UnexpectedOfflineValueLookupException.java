/*
 * Checked exception that LookupManualValues throws when a manual entry cannot be resolved. It
 * keeps the offline key ID, the property and the entered value, so whoever handles it can tell
 * which entry failed.
 */
package com.solrerix.tablet2.offline;

public class UnexpectedOfflineValueLookupException extends Exception {
	public int KeyID;
	public String Property;
	public String Value;

	public UnexpectedOfflineValueLookupException(int keyID, String property, String value, String message) {
		// For example, value "abc", property "Vendor" and message "Unexpected Server Response."
		// give: Unexpected error when looking up manual entry 'abc' for property 'Vendor'.
		// Unexpected Server Response.
		super("Unexpected error when looking up manual entry '" + value+ "' for property '" + property + "'. " + message);
		this.KeyID = keyID;
		this.Property = property;
		this.Value = value;
	}

	public UnexpectedOfflineValueLookupException(int keyID, String property, String value, Exception e) {
		super(e);
		KeyID = keyID;
		Property = property;
		Value = value;
	}
}
