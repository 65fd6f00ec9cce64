/*
 * Jackson-bound record for one frame of a dashboard, carrying its display names, model number,
 * order value, offline flag and a list of DashboardPlugin items.
 */
package com.solrerix.rest.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DashboardFrame implements Serializable {

    public int AutoNumber;
    public String Name;
    public String UserFriendlyName;
    public int DashModelID;
    public int Sequence;
    public boolean OfflineSupport;
    @ArrayType(DashboardPlugin.class)
    public ArrayList<DashboardPlugin> Items;
    public String ItemsUrl;
}
