/*
 * Serializable property and value typed in by hand for an offline key, with links to an owner and
 * a data life.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import java.io.Serializable;

public class OfflineValueLookupManualEntry implements Serializable {
    public int ID;
    public int OfflineKeyID;
    public String Property;
    public String Value;
    public int DataOwnerID;
    public int DataLifeID;
}
