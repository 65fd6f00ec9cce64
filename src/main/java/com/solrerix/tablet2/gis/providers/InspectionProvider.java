package com.solrerix.tablet2.gis.providers;

import android.net.Uri;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.translation.CommonObjectJSONSerializer;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.tablet2.gis.InspectionType;

/**
 * Posts new inspections to a feature layer. The serializer is static, so all instances share one.
 */
@Singleton
public class InspectionProvider {
    private static CommonObjectJSONSerializer<InspectionType> _serializer = new CommonObjectJSONSerializer<InspectionType>() {
        @Override
        protected Class<InspectionType> getType() {
            return InspectionType.class;
        }
    };

    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;

    private RequestExecutor _requestExecutor;

    @Inject
    InspectionProvider(RequestExecutor requestExecutor) {
            _requestExecutor = requestExecutor;
    }

    /// <summary>
    /// Creates an Inspection for a feature layer.
    /// </summary>
    /// <param name="mapServiceName">The name of the Map Service associated with this layer.</param>
    /// <param name="mapServiceId">The map service ID of the Map Service associated with this layer.</param>
    /// <param name="layerName">The layer name</param>
    /// <param name="newInspection">The inspection to create</param>
    /// <returns>Results of the attempted creation.</returns>
    public RESTCallResult<CommandResponse> CreateInspection(String mapServiceName, String mapServiceId, String layerName, InspectionType newInspection) throws NoNetworkException {
        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.MapServices);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Add;
        // Segment order is the server route:
        // MapServices/{mapServiceName}/MapServiceLayerList/{mapServiceId}/{layerName}/CreateInspection.
        // The name comes before the ID here, the reverse of InspectionTypeProvider.
        restPath.AddSubPath(mapServiceName);
        restPath.AddSubPath("MapServiceLayerList");
        restPath.AddSubPath(mapServiceId); //service ID (from the service)
        // Uri.encode keeps the layer name as one path segment. For example, "Storm Inlets" becomes
        // "Storm%20Inlets" and '/' becomes "%2F".
        restPath.AddSubPath(Uri.encode(layerName)); //Layer name (from the layer)
        // The command name is appended straight onto the built path, so this relies on getPath
        // ending with a separator.
        restRequest.URL = restPath.getPath() + "CreateInspection";
        restRequest.JSONBody = _serializer.ConvertToJSON(newInspection);

        return _requestExecutor.Execute(restRequest, new CommonObjectJSONTranslator<CommandResponse>(CommandResponse.class, _converterProvider));
    }
}
