/*
 * Fetches pick list contents over REST. Each method sends a Get request through the injected
 * executor, and a translator built with the injected converter provider turns the response into a
 * PickListToolUIView. The injector must set both fields before either method is called.
 */
package com.solrerix.rest.toolkits;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;

import java.util.HashMap;
import java.util.Map;

public class InputItemViewProvider
{
	@Inject
	RequestExecutor _requestExecutor;
	
	@Inject
	IJSONConverterProvider _converterProvider;
	
	public InputItemViewProvider()
	{
	}
	
	public RESTCallResult<PickListToolUIView> GetPickListDefinitions(String url)
	{
		// The url is sent exactly as given, with no query parameters added.
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = url;
		
		RESTCallResult<PickListToolUIView> result = _requestExecutor.Execute(request, new CommonObjectJSONTranslator<PickListToolUIView>(PickListToolUIView.class, _converterProvider));
		return result;
	}
	
	public RESTCallResult<PickListToolUIView> GetDynamicPickListDefinitions(String url, HashMap<String, String> parameters)
	{
    // The parameters map must not be null. HashMap iteration order is unspecified, so the accepted
    // parameters may appear in the query in any order.
    RestPathBuilder restPathBuilder = new RestPathBuilder(url);
    // Only non-empty values are added as query parameters
    for (Map.Entry<String, String> entry : parameters.entrySet()) {
      if (!TextUtils.isEmpty(entry.getValue())) {
        restPathBuilder.AddQueryParam(entry.getKey(), entry.getValue());
      }
    }
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = restPathBuilder.getPath();
		
		RESTCallResult<PickListToolUIView> result = _requestExecutor.Execute(request, new CommonObjectJSONTranslator<PickListToolUIView>(PickListToolUIView.class, _converterProvider));
		return result;
	}
}
