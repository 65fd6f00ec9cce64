/*
 * Turns a JSONDataProvider into a flat JSON object string: each name from getElementsToSerialize
 * is paired with getValueForElement in a map, and Jackson writes that map out.
 */
package com.solrerix.core.serialization;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.solrerix.core.ILoggingService;

import java.util.ArrayList;
import java.util.HashMap;

public class JSONSerializer {

    @Inject
    ILoggingService _logger;

    public String Serialize(JSONDataProvider dataProvider){

        ObjectMapper mapper = new ObjectMapper();

        // A HashMap decides the key order of the output, and a repeated name keeps its last value.
        HashMap<String, Object> props = new HashMap<String, Object>();

        try {
            for (String token : (ArrayList<String>) dataProvider.getElementsToSerialize()) {
                props.put(token, dataProvider.getValueForElement(token));
            }

            return mapper.writeValueAsString(props);
        } catch (JsonProcessingException e) {
            // On a Jackson failure the error is logged and the method falls through to return
            // null.
            _logger.Log("Serialization Error.", "Error serializing JSON object", e);
        }

        return null;
    }
}
