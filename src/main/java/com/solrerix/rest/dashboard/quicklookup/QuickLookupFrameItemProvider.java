/*
 * Fetches one QuickLookupFrameItem: GetFor sends a GET to the caller's URL, unchanged, through the
 * injected RequestExecutor and decodes the body with a single-object translator.
 */
package com.solrerix.rest.dashboard.quicklookup;

import com.google.inject.Inject;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;

public class QuickLookupFrameItemProvider {

    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;

    public RESTCallResult<QuickLookupFrameItem> GetFor(String url) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = url;
        CommonObjectJSONTranslator<QuickLookupFrameItem> translator = new CommonObjectJSONTranslator<>(QuickLookupFrameItem.class,
                _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }
}
