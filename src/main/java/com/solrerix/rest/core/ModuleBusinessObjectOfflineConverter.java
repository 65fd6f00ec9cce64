/*
 * Reads one JSON object from an Android JsonReader into a ModuleBusinessObject, loading every
 * property as a string. Convert fills the instance given to the constructor, or a new object when
 * none was given, so a reused converter keeps writing into the same object.
 */
package com.solrerix.rest.core;

import android.util.JsonReader;

import com.solrerix.core.serialization.JSONConverter;

public class ModuleBusinessObjectOfflineConverter extends JSONConverter<ModuleBusinessObject>
{
	private ModuleBusinessObject _instance;
	
	public ModuleBusinessObjectOfflineConverter(ModuleBusinessObject instance)
	{
		super();
		_instance = instance;
	}
	
	public ModuleBusinessObjectOfflineConverter()
	{
		super();
	}
			
	@Override
	public ModuleBusinessObject Convert(JsonReader reader, Class<ModuleBusinessObject> clazz) throws Exception
	{
		ModuleBusinessObject bo = _instance;
		if (bo == null)
			bo = new ModuleBusinessObject();
		
		// convert get and set properties
		reader.beginObject();
		while(reader.hasNext())
		{
			String name = reader.nextName();
			// Arrays, nested objects and nulls are stored as null and skipped. Booleans become
			// "true" or "false". Numbers and strings fall to the default, where nextString returns
			// them as text, so 42 gives "42".
			switch (reader.peek())
			{
				case BEGIN_ARRAY:
					bo.loadPropertyValue(name, null);
					reader.skipValue();
				break;
				case BEGIN_OBJECT:
					bo.loadPropertyValue(name, null);
					reader.skipValue();
				break;
				case BOOLEAN:
					bo.loadPropertyValue(name, String.valueOf(reader.nextBoolean()));
				break;
				case NULL:
					bo.loadPropertyValue(name, null);
					reader.skipValue();
				break;
				default:
					bo.loadPropertyValue(name, reader.nextString());
				break;
			}
		}
		reader.endObject();
		
		
		return bo;
	}
	}
