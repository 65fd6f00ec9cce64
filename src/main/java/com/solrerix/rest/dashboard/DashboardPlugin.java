/*
 * Jackson-bound record for one plugin in a frame, holding its order value, URL, type number and a
 * single nested DashboardPluginItem.
 */
package com.solrerix.rest.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DashboardPlugin implements Serializable {

    public int AutoNumber;
    public short Sequence;
    public String Url;
    public DashboardPluginItem Item;
    public int PluginType;
}
