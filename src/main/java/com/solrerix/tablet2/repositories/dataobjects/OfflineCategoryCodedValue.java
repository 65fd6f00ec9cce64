/*
 * Category coded value stored offline, with a row ID and links to its data life, data URL and
 * owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.lookups.CategoryCodedValue;

public class OfflineCategoryCodedValue extends CategoryCodedValue {
    public int ID;
    public int DataLifeID;
    public int DataURLID;
    public int DataOwnerID;
}
