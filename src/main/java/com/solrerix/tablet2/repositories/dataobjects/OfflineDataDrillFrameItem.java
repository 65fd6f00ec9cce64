/*
 * Dashboard plugin item stored offline, keeping its drill URL plus links to its data life and
 * owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.dashboard.DashboardPluginItem;

public class OfflineDataDrillFrameItem extends DashboardPluginItem {
    public int ID;
    public String DrillURL;
    public int DataLifeID;
    public int DataOwnerID;
}
