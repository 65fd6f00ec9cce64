/*
 * A PluginChildItem that adds a Name string and a fixed serialVersionUID.
 */
package com.solrerix.rest.dashboard;

public class DashboardPluginItem extends PluginChildItem {

    private static final long serialVersionUID = 1L;
    public String Name;
}
