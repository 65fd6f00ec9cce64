/*
 * Fetches the action links at a given API URL with a GET request and returns them as a list of
 * ActionLink inside a RESTCallResult.
 */
package com.solrerix.rest.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;

import java.util.ArrayList;

/**
 * Guice shares one instance and field-injects its executor and converter provider, so it must come
 * from the injector rather than from new.
 */
@Singleton
public class ActionLinkProvider
{
    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;

    public RESTCallResult<ArrayList<ActionLink>> GetFor(String APIUrl) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = APIUrl;
        // Any NoNetworkException from the executor reaches the caller unchanged.
        return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<ActionLink>(ActionLink.class, _converterProvider));
    }
}
