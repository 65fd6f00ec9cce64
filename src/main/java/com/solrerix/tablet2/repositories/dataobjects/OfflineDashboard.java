/*
 * Dashboard stored offline, with a row ID, a data life and an owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.dashboard.Dashboard;

public class OfflineDashboard extends Dashboard {
    public int ID;
    public int DataLifeID;
    public int DataOwnerID;
}
