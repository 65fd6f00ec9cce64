/*
 * View column detail stored offline, with the URL of its column list, its data life and its owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.views.ViewColumnDetail;

public class OfflineViewColumnDetail extends ViewColumnDetail {
    public int ID;
    public String ColumnsUrl;
    public int DataLifeID;
    public int DataOwnerID;
}
