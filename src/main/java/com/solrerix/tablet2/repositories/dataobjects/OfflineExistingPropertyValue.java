/*
 * Serializable name and value pair recorded for an existing object key while offline.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import java.io.Serializable;

public class OfflineExistingPropertyValue implements Serializable {
    public int ID;
    public int OfflineObjectKeyID;
    public String PropertyName;
    public String PropertyValue;
}
