/*
 * Fetches DashboardFrame records as a list: GetFor places the caller's URL, unchanged, in a GET
 * RESTRequest, pairs it with a list translator for DashboardFrame and returns whatever the
 * injected RequestExecutor produces.
 */
package com.solrerix.rest.dashboard;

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
public class DashboardFrameProvider {

    /**
     * Set by Guice field injection; an instance built with new leaves both fields null, and GetFor
     * then throws NullPointerException.
     */
    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;

    public RESTCallResult<ArrayList<DashboardFrame>> GetFor(String url) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = url;
        CommonObjectListJSONTranslator<DashboardFrame> translator = new CommonObjectListJSONTranslator<>(DashboardFrame.class,
                _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }
}
