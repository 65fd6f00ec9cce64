/*
 * Interface for objects whose properties are read, set and loaded by name as strings, and which
 * report add mode and whether they can be edited.
 */
package com.solrerix.core.business;

import java.io.Serializable;

public interface IBusinessObjectModifier
        extends Serializable {
    public String getPropertyValue(String propertyName);

    public void setPropertyValue(String propertyName, String value);

    public void loadPropertyValue(String propertyName, String value);

    public Boolean getIsAdd();

    public boolean getCanEdit();
}
