/*
 * Fetches the records related to one feature of a map service layer. GetBy starts from the
 * MapServices base URL returned by RESTURLProvider. It adds the service ID, MapServiceLayerList,
 * the layer name, the feature's key value and RelateList, then issues a GET whose JSON array
 * becomes RelatedRecord objects. Nothing is cached, so each call goes to the server.
 */
package com.solrerix.tablet2.gis.providers;

import android.net.Uri;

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
import com.solrerix.tablet2.gis.RelatedRecord;

import java.util.ArrayList;

@Singleton
public class RelatesProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;

    private RequestExecutor _requestExecutor;

    @Inject
    RelatesProvider(RequestExecutor requestExecutor) {
        _requestExecutor = requestExecutor;
    }

    /// <summary>
    /// Gets a listing of Related Records for a feature layer.
    /// </summary>
    /// <param name="mapServiceID">The map service ID of the Map Service associated with this layer.</param>
    /// <param name="layerName">The layer ID</param>
    /// <param name="featureID">The PK value</param>
    /// <returns>the Relate details</returns>
    public RESTCallResult<ArrayList<RelatedRecord>> GetBy(String mapServiceID, String layerName, String featureID) throws NoNetworkException {
        RESTURLProvider urlProvider = resturlProvider;
        // Get is the only call in this method that can throw NoNetworkException.
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.MapServices);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Get;
        restPath.AddSubPath(mapServiceID);
        restPath.AddSubPath("MapServiceLayerList");
        restPath.AddSubPath(layerName);
        // Uri.encode escapes characters such as spaces or slashes in the key value, so a key like
        // A/1 stays one segment instead of splitting into two. The layer name above is added
        // unencoded.
        restPath.AddSubPath(Uri.encode(featureID));
        restPath.AddSubPath("RelateList");
        restRequest.URL = restPath.getPath();
        
        return _requestExecutor.Execute(restRequest, new CommonObjectListJSONTranslator<RelatedRecord>(RelatedRecord.class, _converterProvider));
    }
}
