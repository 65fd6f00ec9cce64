/*
 * Fetches one RSSFrameItem: GetFor sends a GET to the caller's URL as given and decodes the body
 * with a single-object translator, where RSSFrameItemDetailProvider decodes a list.
 */
package com.solrerix.rest.dashboard.rss;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;

@Singleton
public class RSSFrameItemProvider {
    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;

    /**
     * The caller supplies the full URL, and no path or query parameters are added here. The
     * executor's result, or any NoNetworkException it throws, passes straight back.
     */
    public RESTCallResult<RSSFrameItem> GetFor(String url) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = url;
        CommonObjectJSONTranslator<RSSFrameItem> translator = new CommonObjectJSONTranslator<>(RSSFrameItem.class,
                _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }
}
