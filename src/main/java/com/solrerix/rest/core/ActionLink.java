/*
 * Model for one action link from the server; Jackson fills the public fields by name and skips
 * unknown JSON properties.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionLink implements Serializable {
    public boolean Document;
    public boolean IsChild;
    public String Name;
    public String Operation;
    public String Url;
    public int ModuleID;
}
