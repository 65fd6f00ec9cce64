/*
 * Serializable property name and value pair that OfflinePropertySet extends.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import java.io.Serializable;

public class PropertySet implements Serializable {
    public String Property;
    public String Value;
}
