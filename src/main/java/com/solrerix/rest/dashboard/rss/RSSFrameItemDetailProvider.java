/*
 * Fetches a list of RSSFrameItemDetail entries. GetFor wraps the caller's URL, unchanged, in a GET
 * RESTRequest and passes it with a list translator to the injected RequestExecutor, returning its
 * RESTCallResult directly. Each call builds a fresh request and translator, and a
 * NoNetworkException from the executor is not caught, so it reaches the caller.
 */
package com.solrerix.rest.dashboard.rss;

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
public class RSSFrameItemDetailProvider {
    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;

    public RESTCallResult<ArrayList<RSSFrameItemDetail>> GetFor(String url) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = url;
        CommonObjectListJSONTranslator<RSSFrameItemDetail> translator = new CommonObjectListJSONTranslator<>(RSSFrameItemDetail.class,
                _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }
}
