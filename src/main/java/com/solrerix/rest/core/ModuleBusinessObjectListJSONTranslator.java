/*
 * Turns a JSON array of objects in an HTTP response body into a list of ModuleBusinessObject,
 * keeping the array order. Translate parses the stream with Jackson into a list of string-keyed
 * maps and wraps every value of every map in a PropertyValue. It then builds one business object
 * per map. List values are not split out here, so arrays stay plain PropertyValues.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;

public class ModuleBusinessObjectListJSONTranslator extends ResponseTranslator<ArrayList<ModuleBusinessObject>> {

    public ModuleBusinessObjectListJSONTranslator(IJSONConverterProvider converterProvider) {
        super(converterProvider);
    }

    @Override
    public ArrayList<ModuleBusinessObject> Translate(int statusCode, InputStream stream, HttpResponse response)
            throws Exception {
        ObjectMapper mapper = new ObjectMapper();

        // A body that is not a JSON array of objects makes readValue throw; an empty array gives
        // an empty result list.
        List<HashMap<String, Object>> jsonMaps = mapper
                .readValue(stream, new TypeReference<List<HashMap<String, Object>>>() {
                });

        List<HashMap<String, PropertyValue>> maps = new ArrayList<HashMap<String, PropertyValue>>();

        for (HashMap<String, Object> jsonMap : jsonMaps) {
            HashMap<String, PropertyValue> map = new HashMap<String, PropertyValue>();
            for (String key : jsonMap.keySet())
                map.put(key, new PropertyValue(jsonMap.get(key)));

            maps.add(map);
        }

        ArrayList<ModuleBusinessObject> businessObjects = new ArrayList<ModuleBusinessObject>();

        for (HashMap<String, PropertyValue> map : maps)
            businessObjects.add(new ModuleBusinessObject(map));

        return businessObjects;
    }

}
