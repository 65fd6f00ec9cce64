/*
 * Offline record of a data URL, with its data life and its owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

public class OfflineDataURL {
    public int ID;
    public String URL;
    public int DataLifeID;
    public int DataOwnerID;
}
