/*
 * Turns one JSON object in an HTTP response body into a ModuleBusinessObject. Translate parses the
 * stream with Jackson into a string-keyed map. It puts each top-level value that is a List into a
 * separate list-property map and wraps every other value in a PropertyValue. Both maps then go to
 * the ModuleBusinessObject constructor.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.ResponseTranslator;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;

public class ModuleBusinessObjectJSONTranslator extends ResponseTranslator<ModuleBusinessObject>
{
	private IJSONConverterProvider _converterProvider;
	private ModuleBusinessObject _instance;

	
	public ModuleBusinessObjectJSONTranslator(IJSONConverterProvider converterProvider, ModuleBusinessObject instance)
	{
		super(converterProvider);
		_converterProvider = converterProvider;
		_instance = instance;
	}
	
	public ModuleBusinessObjectJSONTranslator(IJSONConverterProvider converterProvider)
	{
		super(converterProvider);
	}

	@Override
	public ModuleBusinessObject Translate(int statusCode, InputStream stream, HttpResponse response) throws Exception
	{
		ObjectMapper om = new ObjectMapper();
		// Jackson turns JSON arrays into List and nested objects into Map, so each value keeps its
		// JSON shape; a body that is not a JSON object makes readValue throw out of Translate.
		HashMap<String, Object> jsonMap = om.readValue(stream, new TypeReference<HashMap<String, Object>>(){});

		// List values are kept apart from the plain property values
		HashMap<String,Object> listProps = new HashMap<String,Object>();
		HashMap<String,PropertyValue> props = new HashMap<String,PropertyValue>();
		for (String key : jsonMap.keySet())
		{
			Object obj = jsonMap.get(key);
			// For {"Name":"A","Tags":[1,2]}, "Tags" goes to listProps and "Name" becomes a
			// PropertyValue; nested objects are Maps, not Lists, so they also land in props.
			if (CheckIfListProperty(obj))
				listProps.put(key, obj);
			else
				props.put(key, new PropertyValue(obj));
		}

		ModuleBusinessObject result = new ModuleBusinessObject(props, listProps);

		return result;
	}
		
	/**
	 * A JSON null is not a List, so it ends up as a PropertyValue holding null.
	 */
	private boolean CheckIfListProperty(Object value)
	{
		if (!(value instanceof List))
			return false;
		
		return true;				
	}

		
}
