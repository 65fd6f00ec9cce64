/*
 * Quick lookup frame item stored offline, with the URL of its plugin, its data life, its owner and
 * a row ID.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.dashboard.quicklookup.QuickLookupFrameItem;

public class OfflineQuickLookupFrameItem extends QuickLookupFrameItem {
    public int DataOwnerID;
    public int DataLifeID;
    public int ID;
    public String PluginURL;
}
