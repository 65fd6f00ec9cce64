/*
 * Fetches the list of field details for a form with a single GET to a given path. The JSON array
 * in the reply is turned into FormFieldDetail objects by a list translator that uses the injected
 * converter provider. Guice injects the request executor and converter, and the class is a
 * singleton.
 */
package com.solrerix.rest.forms;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;

import java.util.ArrayList;

@Singleton
public class FormFieldDetailProvider 
{

	@Inject
	RequestExecutor _requestExecutor;
	@Inject
	IJSONConverterProvider _converterProvider;
	
	/**
	 * The path is used as the request URL as is. The result wraps the translated list together
	 * with the call's status.
	 */
	public RESTCallResult<ArrayList<FormFieldDetail>> GetFor(String fdPath) throws NoNetworkException
	{
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = fdPath;
		
		// A new translator is built for each call and bound to FormFieldDetail, so each array
		// element becomes one FormFieldDetail.
		RESTCallResult<ArrayList<FormFieldDetail>> result = _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<FormFieldDetail>(FormFieldDetail.class, _converterProvider));
		return result;
		
	}
}
