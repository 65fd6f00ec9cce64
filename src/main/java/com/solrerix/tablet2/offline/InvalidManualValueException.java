/*
 * Checked exception recording the key ID, property and value that were rejected, with a message
 * built from the value and the property.
 */
package com.solrerix.tablet2.offline;

public class InvalidManualValueException extends Exception
{
    public int KeyID;
    public String Property;
    public String Value;

    public InvalidManualValueException(int keyID, String property, String value)
    {
        super("Invalid manual entry '" + value + "' for property '" + property + "'.");

        KeyID = keyID;
        Property = property;
        Value = value;
    }
}
