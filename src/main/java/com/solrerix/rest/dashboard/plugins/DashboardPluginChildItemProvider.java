/*
 * Fetches PluginChildItem records as a list. GetFor runs the caller's URL through RestPathBuilder
 * to add paging, then issues a GET and decodes the body with a list translator via the injected
 * RequestExecutor.
 */
package com.solrerix.rest.dashboard.plugins;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.rest.dashboard.PluginChildItem;

import java.util.ArrayList;

@Singleton
public class DashboardPluginChildItemProvider {

    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;

    public RESTCallResult<ArrayList<PluginChildItem>> GetFor(String url) throws NoNetworkException {

        RestPathBuilder pathBuilder = new RestPathBuilder(url);
        // The paging arguments are fixed at 500 and 1 and cannot be set by the caller; unlike the
        // other providers here, this one does not pass the URL through unchanged.
        pathBuilder.AddPaging(500, 1);

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = pathBuilder.getPath();
        CommonObjectListJSONTranslator<PluginChildItem> translator = new CommonObjectListJSONTranslator<>(PluginChildItem.class,
                _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }
}
