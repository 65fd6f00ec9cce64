/*
 * Version info stored offline, with a row ID, an owner and a data life.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.communication.VersionInfo;

public class OfflineVersionInfo extends VersionInfo {
    public int ID;
    public int DataOwnerID;
    public int DataLifeID;
}
