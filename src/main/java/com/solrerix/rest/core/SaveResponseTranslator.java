/*
 * Reads a save response: a 409 status is parsed by the base translator into a SaveResponse with
 * its conflicts, while any other status is parsed as the saved record with the help of the
 * supplied instance.
 */
package com.solrerix.rest.core;

import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class SaveResponseTranslator extends CommonObjectJSONTranslator<SaveResponse>
{
	private IJSONConverterProvider _provider;
	private ModuleBusinessObject _instance;

	public SaveResponseTranslator(IJSONConverterProvider provider, ModuleBusinessObject instance)
	{
		super(SaveResponse.class, provider);
		_instance = instance;
		_provider = provider;
	}

	@Override
	public SaveResponse Translate(int statuscode, InputStream data, HttpResponse response) throws Exception
	{
		if (statuscode == 409)
			return super.Translate(statuscode, data, response);
		else
		{
			SaveResponse saveResponse = new SaveResponse();
			// The record translator gets status 0 and no HttpResponse; only the body stream is
			// passed through.
			saveResponse.Object = new ModuleBusinessObjectJSONTranslator(_provider, _instance).Translate(0, data, null);
			return saveResponse;
		}
	}

	@Override
	protected boolean ShouldDeserializeOnError(int statusCode)
	{
		// 409 response code = conflicts
		return statusCode == 409;
	}
}
