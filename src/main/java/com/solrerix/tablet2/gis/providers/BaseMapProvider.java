/*
 * Fetches the list of base maps from the server. GetAll first asks the injected RESTURLProvider
 * for the server's endpoint table, then builds a GET request on its BaseMaps entry. It hands that
 * request to the RequestExecutor with a list translator that turns the JSON body into BaseMap
 * objects. The converter and URL providers are field-injected, while the executor comes through
 * the constructor.
 */
package com.solrerix.tablet2.gis.providers;

import com.google.inject.Inject;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.tablet2.gis.BaseMap;

import java.util.ArrayList;

public class BaseMapProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;

    private RequestExecutor _requestExecutor;

    @Inject
    BaseMapProvider(RequestExecutor requestExecutor) {
            _requestExecutor = requestExecutor;
    }

    public RESTCallResult<ArrayList<BaseMap>> GetAll() throws NoNetworkException {

        RESTURLProvider urlProvider = resturlProvider;
        // Get is the only call in this method that can throw NoNetworkException, and GetAll passes
        // that exception on to its caller.
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.BaseMaps);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Get;
        restRequest.URL = restPath.getPath();

        // The result is returned as the executor built it, success or failure, and nothing is
        // cached, so each call makes a fresh request.
        RESTCallResult<ArrayList<BaseMap>> result = _requestExecutor.Execute(restRequest, new CommonObjectListJSONTranslator<BaseMap>(BaseMap.class, _converterProvider));

        return result;
    }
}
