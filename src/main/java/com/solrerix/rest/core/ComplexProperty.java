/*
 * Builds a lookup of PropertyValue entries keyed by string from loosely typed JSON input, given
 * either as a list of key/value maps and strings or as an object array. GetProperty then reads
 * entries by key.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ComplexProperty implements Serializable {
    private HashMap<String, PropertyValue> propertyMap = new HashMap();

    /**
     * Map items supply their "Key" and "Value" entries, String items become both key and value,
     * and null items or items of any other type are skipped.
     */
    public ComplexProperty(List<Object> input) {
        if(input != null) {
            for (int index = 0; index < input.size(); index++) {
                if (input.get(index) != null && input.get(index) instanceof Map) {
                    // A map without a "Key" entry throws NullPointerException at toString.
                    String tempKey = ((Map<String, String>) input.get(index)).get("Key").toString();
                    // For a duplicate key the last value wins, because HashMap.put replaces the
                    // earlier entry.
                    propertyMap.put(tempKey, new PropertyValue(((Map<String, String>) input.get(index)).get("Value")));
                } else {
                    if (input.get(index) != null && input.get(index) instanceof String) {
                        propertyMap.put(input.get(index).toString(), new PropertyValue(input.get(index).toString()));
                    }
                }
            }
        }
    }

    public ComplexProperty(Object[] input) {
        if(input != null) {
            for (int index = 0; index < input.length; index++) {
                if (input[index] != null) {
                    // Each non-null element is keyed by its toString text and wrapped whole as the
                    // value.
                    propertyMap.put(input[index].toString(), new PropertyValue(input[index]));
                }
            }
        }
    }

    public PropertyValue GetProperty(String key){
        // Returns null for an unknown key.
        return propertyMap.get(key);
    }
}
