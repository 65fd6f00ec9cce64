/*
 * Holds one menu entry as read from JSON: the entry's IDs and its data, form and view URLs.
 * Unknown fields are ignored, and toString shows DisplayName.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ModuleMenuItem implements Serializable{
    static final long serialVersionUID = -2405723902618646236L;

    public int AutoNumber;
    public String DisplayName;
    public int FormType;
    public String DataUrl;
    public String FormUrl;
    public String ViewUrl;
    public int ModuleID;
    public int ProcessID;
    public int MobileViewID;


    @Override
    public String toString() {
        return DisplayName;
    }

}
