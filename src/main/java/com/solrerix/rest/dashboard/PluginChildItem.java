/*
 * Jackson-bound node of a plugin item tree; Items holds child nodes of the same type, so the
 * structure nests to any depth.
 */
package com.solrerix.rest.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.core.serialization.ArrayType;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginChildItem implements Serializable {

    public int AutoNumber;
    public boolean HasChildren;
    public String DisplayText;

    public int ModuleID;

    public String URLAddress;
    public String URLTitle;
    public String ViewDefinitionUrl;
    /**
     * Boxed, so it stays null when absent from the JSON, unlike the primitive fields.
     */
    public Boolean EntireDataset;
    public String CommaDelimListofIds;
    public int Count;

    public String DataUrl;

    @ArrayType(PluginChildItem.class)
    public ArrayList<PluginChildItem> Items;

    public String ItemsUrl;
}
