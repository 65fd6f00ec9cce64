/*
 * Object created offline, with its property values held as one byte blob.
 */
package com.solrerix.tablet2.repositories.dataobjects;

public class OfflineNewObject {
    public int ID;
    public String DataURL;
    public int DataOwnerID;
    public int DataLifeID;
    public byte[] PropertyValues;

}
