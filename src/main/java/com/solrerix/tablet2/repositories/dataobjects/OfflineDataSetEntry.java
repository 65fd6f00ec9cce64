/*
 * Data set entry that links an object key to a data URL, a data life and an owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

public class OfflineDataSetEntry {
    public int ID;
    public int OfflineObjectKeyID;
    public String DataURL;
    public int DataLifeID;
    public int DataOwnerID;
}
