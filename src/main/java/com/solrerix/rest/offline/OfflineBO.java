/*
 * Holds one business record from an offline data response, deserialized by Jackson, which skips
 * fields it does not know. The incoming Data object arrives as a plain map and is rebuilt into a
 * ModuleBusinessObject whose values are each wrapped in a PropertyValue.
 */
package com.solrerix.rest.offline;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.solrerix.core.serialization.ArrayType;
import com.solrerix.rest.core.ActionLink;
import com.solrerix.rest.core.ModuleBusinessObject;
import com.solrerix.rest.core.PropertyValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineBO implements Serializable {
    public int Autonumber;
    public int ParentModuleID;
    public int ParentAutonumber;
    public int ModuleID;
    public String AssetCommonId;
    public String SearchString;

    @ArrayType(ActionLink.class)
    public ArrayList<ActionLink> ActionLinks;

    public ModuleBusinessObject Data;

    /**
     * Jackson sends the JSON Data property here instead of binding the field directly. Keys are
     * kept as they are, so {"Name": "Pump"} becomes Name mapped to a PropertyValue that wraps
     * "Pump".
     */
    @JsonSetter("Data")
    public void setModuleBusinessObject(HashMap<String, Object> moduleBusinessObject){
        HashMap<String,PropertyValue> map = new HashMap<>();

        for(String key : moduleBusinessObject.keySet()){
            map.put(key, new PropertyValue(moduleBusinessObject.get(key)));
        }

        Data = new ModuleBusinessObject(map);
    }
}
