/*
 * Dashboard plugin stored offline, with the source URL it came from, its data life and its owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.dashboard.DashboardPlugin;

public class OfflineDashboardPlugin extends DashboardPlugin {
    public int ID;
    public int DataLifeID;
    public String SourceURL;
    public int DataOwnerID;
}
