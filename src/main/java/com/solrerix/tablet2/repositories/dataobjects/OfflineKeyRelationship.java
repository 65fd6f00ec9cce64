/*
 * Links an object key to its parent key, with an owner and a data life.
 */
package com.solrerix.tablet2.repositories.dataobjects;

public class OfflineKeyRelationship {
    public int ID;
    public int ObjectKeyID;
    public int ParentKeyID;
    public int DataOwnerID;
    public int DataLifeID;
}
