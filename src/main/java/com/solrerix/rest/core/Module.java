/*
 * Plain data holder for a module descriptor that Jackson fills from JSON by matching the public
 * field names and skipping unknown properties. Name serves as the display name, the plural display
 * name and the string form.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Module implements Serializable {

    //Needed to sign/verify serializable interface, typically in object streams
    static final long serialVersionUID = -2405723902618646236L;

    public Integer AssetInventoryId;
    public boolean CanAdd;
    public boolean CanDelete;
    public boolean CanEdit;
    public String DataUrl;
    public String DefaultViewDefinitionUrl;
    public Integer DefaultViewID;
    public Integer DepthOfMenuItem;
    public String FiltersCountUrl;
    public String FiltersUrl;
    public Integer Index;
    /**
     * ModuleID is a primitive int, so a module whose JSON lacks it reads 0, while the Integer
     * fields read null.
     */
    public int ModuleID;
    public String MyFiltersCountUrl;
    public String MyFiltersUrl;

    public String Name;
    public String ObjectName;
    public Integer ParentIndex;

    public String getUserFriendlyNamePlural() {
        return this.Name;
    }

    public String getUserFriendlyName() {
        return this.Name;
    }

    @Override
    public String toString() {
        return Name;
    }
}
