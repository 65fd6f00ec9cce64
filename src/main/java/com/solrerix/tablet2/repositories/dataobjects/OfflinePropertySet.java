/*
 * Serializable property name and value pair, tied to an object key, an owner and a data life.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import java.io.Serializable;

public class OfflinePropertySet extends PropertySet implements Serializable {
    public int AutoNumber;
    public int ObjectKeyID;
    public int DataOwnerID;
    public int DataLifeID;
}
