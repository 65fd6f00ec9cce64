/*
 * Reads a feature server's description. GetFeatureServer takes the server URL from the caller and
 * adds f=json to ask for a JSON reply. It then runs a GET whose body is translated into one
 * FeatureServer object. Both dependencies are field-injected, and no endpoint table is consulted.
 */
package com.solrerix.tablet2.gis.providers;

import com.google.inject.Inject;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.tablet2.gis.FeatureServer;

public class FeatureServerProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RequestExecutor _requestExecutor;

    public RESTCallResult<FeatureServer> GetFeatureServer(String baseServerUrl) {
        RestPathBuilder restPath = new RestPathBuilder(baseServerUrl);
        restPath.AddQueryParam("f", "json");

        RESTRequest restRequest = new RESTRequest();
        // Authentication is explicitly kept on for this request.
        restRequest.DoNotAuthenticate = false;
        restRequest.RequestType = RESTRequest.Type.Get;
        restRequest.URL = restPath.getPath();

        RESTCallResult<FeatureServer> result = _requestExecutor.Execute(restRequest, new CommonObjectJSONTranslator<FeatureServer>(FeatureServer.class, _converterProvider));

        return result;
    }
}
