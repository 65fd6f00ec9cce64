/*
 * Lists every map service the server knows. GetAll reads the MapServices base URL from
 * RESTURLProvider and issues a plain GET on it. The JSON array is translated into MapService
 * objects through the injected converter provider. The class is marked deprecated and is a
 * singleton, and it keeps no cache, so each call goes to the server.
 */
package com.solrerix.tablet2.gis.providers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.tablet2.gis.MapService;

import java.util.ArrayList;

@Deprecated
@Singleton
public class MapServiceProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;
    private RequestExecutor _requestExecutor;

    @Inject
    MapServiceProvider(RequestExecutor requestExecutor) {
        _requestExecutor = requestExecutor;
    }

    public RESTCallResult<ArrayList<MapService>> GetAll() throws NoNetworkException {
        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        // Other providers extend this same MapServices base with service IDs and
        // MapServiceLayerList; here it is used bare to get the whole list.
        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.MapServices);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Get;
        restRequest.URL = restPath.getPath();

        RESTCallResult<ArrayList<MapService>> result = _requestExecutor.Execute(restRequest, new CommonObjectListJSONTranslator<MapService>(MapService.class, _converterProvider));

        return result;
    }
}
