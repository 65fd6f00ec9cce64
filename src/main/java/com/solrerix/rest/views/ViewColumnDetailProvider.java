/*
 * Singleton that issues a GET to a view's items URL and maps the JSON response to a list of
 * ViewColumnDetail objects. It uses the injected request executor and converter provider, and
 * returns the executor's RESTCallResult directly.
 */
package com.solrerix.rest.views;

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
public class ViewColumnDetailProvider {

	@Inject
	RequestExecutor _requestExecutor;

	@Inject
	IJSONConverterProvider _converterProvider;

	public RESTCallResult<ArrayList<ViewColumnDetail>> GetFor(String viewItemsUrl) throws NoNetworkException{
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = viewItemsUrl;
		
		CommonObjectListJSONTranslator<ViewColumnDetail> translator = new CommonObjectListJSONTranslator<ViewColumnDetail>(ViewColumnDetail.class, _converterProvider);
		return _requestExecutor.Execute(request, translator);
	}
}
