/*
 * Lists the inspection types defined for one layer of a map service. GetBy takes the MapServices
 * base URL from RESTURLProvider and appends the service ID, the MapServiceLayerList segment, the
 * layer name and InspectionTypes. It then issues a GET whose JSON array becomes InspectionType
 * objects. The class is a singleton and keeps no per-call state or cache, so every call goes to
 * the server.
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
import com.solrerix.tablet2.gis.InspectionType;

import java.util.ArrayList;

@Singleton
public class InspectionTypeProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;

    private RequestExecutor _requestExecutor;

    @Inject
    InspectionTypeProvider(RequestExecutor requestExecutor) {
        _requestExecutor = requestExecutor;
    }

    /// <summary>
    /// Gets a listing of Inspection Types for a feature layer.
    /// </summary>
    /// <param name="mapServiceId">The map service ID of the Map Service associated with this layer.</param>
    /// <param name="layerName">The layer name</param>
    /// <returns>the Inspection Types</returns>
    public RESTCallResult<ArrayList<InspectionType>> GetBy(int mapServiceId, String layerName) throws NoNetworkException {
        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.MapServices);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Get;
        // The int ID is turned to text before it is added. For example, service 7 and layer Pipes
        // give the segments 7, MapServiceLayerList, Pipes and InspectionTypes, in that order,
        // after the base URL.
        restPath.AddSubPath(String.valueOf(mapServiceId));
        restPath.AddSubPath("MapServiceLayerList");
        // The layer name is added as passed, without Uri.encode, so the caller supplies a value
        // usable as a path segment.
        restPath.AddSubPath(layerName); //Layer name (from the layer)
        restPath.AddSubPath("InspectionTypes");
        restRequest.URL = restPath.getPath();

        // Get is the only call here that can throw NoNetworkException.
        return _requestExecutor.Execute(restRequest, new CommonObjectListJSONTranslator<InspectionType>(InspectionType.class, _converterProvider));
    }
}
