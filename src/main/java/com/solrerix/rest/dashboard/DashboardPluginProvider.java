/*
 * Fetches DashboardPlugin records as a list, with the same flow as the frame provider: a GET
 * RESTRequest to the caller's URL, a list translator and the injected RequestExecutor. No state is
 * kept between calls.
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
public class DashboardPluginProvider {

    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RequestExecutor _requestExecutor;

    public RESTCallResult<ArrayList<DashboardPlugin>> GetFor(String url) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = url;
        // The translator receives DashboardPlugin.class because the generic type argument is
        // erased at run time and cannot tell it which class to build.
        CommonObjectListJSONTranslator<DashboardPlugin> translator = new CommonObjectListJSONTranslator<>(DashboardPlugin.class,
                _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }
}
