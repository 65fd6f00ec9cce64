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
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.tablet2.gis.AddressAndCategory;
import com.solrerix.tablet2.gis.XYAndCategory;

/**
 * Creates service requests in three ways: against a layer feature under MapServices, or at an
 * address or XY position under the Maps root.
 */
@Singleton
public class RequestProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;

    private RequestExecutor _requestExecutor;

    @Inject
    RequestProvider(RequestExecutor requestExecutor) {
            _requestExecutor = requestExecutor;
    }

    /// <summary>
    /// Creates a request for a feature layer.
    /// </summary>
    /// <param name="mapServiceName">The name of the Map Service associated with this layer.</param>
    /// <param name="mapServiceID">The map service ID of the Map Service associated with this layer.</param>
    /// <param name="layerName">The layer name</param>
    /// <returns>Results of the attempted creation.</returns>
    public RESTCallResult<CommandResponse> CreateRequestForAsset(String mapServiceName, String mapServiceID, String layerName) throws NoNetworkException {

        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.MapServices);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Add;
        // Same route as InspectionProvider: service name, MapServiceLayerList, service ID, encoded
        // layer name, then the command. No body is sent; the path alone identifies the target.
        restPath.AddSubPath(mapServiceName);
        restPath.AddSubPath("MapServiceLayerList");
        restPath.AddSubPath(mapServiceID); //service ID (from the service)
        restPath.AddSubPath(Uri.encode(layerName)); //Layer name (from the layer)
        // CreateRequest is appended without a separator, so getPath must end in one.
        restRequest.URL = restPath.getPath() + "CreateRequest";

        return _requestExecutor.Execute(restRequest, new CommonObjectJSONTranslator<CommandResponse>(CommandResponse.class, _converterProvider));
    }

    /// <summary>
    /// Creates a request for an address
    /// </summary>
    /// <param name="addressInfo">The address info if the request is being created at an address.</param>
    /// <returns>Results of the attempted creation.</returns>
    public RESTCallResult<CommandResponse> CreateRequestForAddress(AddressAndCategory addressInfo) throws Exception {
        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        // Address requests post to the Maps root rather than a layer, with the location carried in
        // the JSON body.
        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.Maps);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Add;
        // The body is built before anything is sent, so if JSONSerialize throws, no request goes
        // out.
        restRequest.JSONBody = addressInfo.JSONSerialize();
        restRequest.URL = restPath.getPath() + "CreateRequestAddress";

        // Passes true as the third Execute argument, as MapSetupProvider does and
        // CreateRequestForAsset does not.
        RESTCallResult<CommandResponse>  result = _requestExecutor.Execute(restRequest, new CommonObjectJSONTranslator<CommandResponse>(CommandResponse.class, _converterProvider), true);

        return result;
    }

    /// <summary>
    /// Creates a request for an XY
    /// </summary>
    /// <param name="xyInfo">The XY position info if the request is being created at an XY position.</param>
    /// <returns>Results of the attempted creation.</returns>
    public RESTCallResult<CommandResponse> CreateRequestForXY(XYAndCategory xyInfo) throws Exception {
        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        // Same shape as CreateRequestForAddress; only the body type and the "CreateRequestXY"
        // command differ.
        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.Maps);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Add;
        restRequest.JSONBody = xyInfo.JSONSerialize();
        restRequest.URL = restPath.getPath() + "CreateRequestXY";

        RESTCallResult<CommandResponse> result = _requestExecutor.Execute(restRequest, new CommonObjectJSONTranslator<CommandResponse>(CommandResponse.class, _converterProvider), true);
        return result;
    }
}
