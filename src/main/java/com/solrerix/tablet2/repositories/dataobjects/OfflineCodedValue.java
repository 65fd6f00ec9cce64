/*
 * Coded value stored offline, with a row ID and links to its data life, owner and data URL.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.lookups.CodedValue;

public class OfflineCodedValue extends CodedValue {
    public int ID;
    public int DataLifeID;
    public int DataOwnerID;
    public int DataURLID;
}
