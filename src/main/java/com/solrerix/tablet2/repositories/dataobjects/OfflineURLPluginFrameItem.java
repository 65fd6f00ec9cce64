/*
 * Dashboard plugin item stored offline for a URL plugin frame. It holds the URL of its plugin, a
 * title and an address for the link it shows, and links to its owner and data life.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.dashboard.DashboardPluginItem;

public class OfflineURLPluginFrameItem extends DashboardPluginItem {
    public int ID;
    public String PluginURL;
    public String URLTitle;
    public String URLAddress;
    public int DataOwnerID;
    public int DataLifeID;
}
