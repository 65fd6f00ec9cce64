/*
 * Dashboard frame stored offline, which also records its parent dashboard's auto number alongside
 * its row ID, data life and owner.
 */
package com.solrerix.tablet2.repositories.dataobjects;

import com.solrerix.rest.dashboard.DashboardFrame;

public class OfflineDashboardFrame extends DashboardFrame {
    public int ID;
    public int DataLifeID;
    public int ParentDashboardAutoNumber;
    public int DataOwnerID;
}
