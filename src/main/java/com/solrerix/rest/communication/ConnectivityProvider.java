/*
 * Fetches the server's configuration state with an unauthenticated GET on a fixed relative path.
 * The injected RequestExecutor sends the request, and a CommonObjectJSONTranslator built from the
 * injected converter provider turns the JSON body into an AppSystemConfigurationState inside the
 * returned RESTCallResult.
 */
package com.solrerix.rest.communication;

import com.google.inject.Inject;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;

public class ConnectivityProvider {
	
	final private static String _servicePath = "System.svc/Configuration/State";
	private RequestExecutor _requestExecutor;
	
	@Inject
	IJSONConverterProvider _converterProvider;
	
	@Inject
	ConnectivityProvider(RequestExecutor requestExecutor){
		_requestExecutor = requestExecutor;
	}
	
	public RESTCallResult<AppSystemConfigurationState> Get() throws NoNetworkException{
		return Get(false);
	}
	
	public RESTCallResult<AppSystemConfigurationState> Get(boolean bypassCache) throws NoNetworkException {

		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = _servicePath;
		// The executor is told to send this request without authentication.
		request.DoNotAuthenticate = true;
		
		// The status code and reason come back in the RESTCallResult alongside the translated
		// content.
		return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<AppSystemConfigurationState>(AppSystemConfigurationState.class, _converterProvider));
	}
}
