/*
 * Jackson-bound record for a quick lookup item, holding its caption, module and plugin numbers and
 * two URL strings.
 */
package com.solrerix.rest.dashboard.quicklookup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QuickLookupFrameItem {

    public String DataUrl;
    public int ModuleID;
    public int PluginID;
    public String ViewDefinitionUrl;
    public int AutoNumber;
    public String Caption;
}
