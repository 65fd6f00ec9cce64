/*
 * Dashboard plugin item that also carries an asset's ID, URL, data-life ID and data-owner ID.
 */
package com.solrerix.tablet2.gis.ui;

import com.solrerix.rest.dashboard.DashboardPluginItem;

public class OfflineAssetTreeFrameItem extends DashboardPluginItem
{
    public int ID;
    public String AssetURL;
    public int DataLifeID;
    public int DataOwnerID;
}
