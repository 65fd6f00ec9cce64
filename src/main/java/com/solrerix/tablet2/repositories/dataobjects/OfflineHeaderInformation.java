/*
 * Header information stored offline, linked by FieldID to a field and also to a data life and an
 * owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.lookups.HeaderInformation;

public class OfflineHeaderInformation extends HeaderInformation {
    public int DataLifeID;
    public int ID;
    public int DataOwnerID;
    public int FieldID;
}
