/*
 * Holds the name of a changed property and its new value as a string.
 */
package com.solrerix.rest.core;

public class PropertyChangedArgs {
    public String Property;
    public String NewValue;
}
