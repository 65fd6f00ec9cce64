package com.solrerix.tablet2.gis.providers;

import com.google.inject.Inject;
import com.solrerix.core.data.ClearableClientCache;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads the layer list of a map setup service. The cache is static, so all instances share it, and
 * it is keyed by the exact URL string.
 */
public class MapServiceDetailLayerProvider {
    private static ClearableClientCache<HashMap<String, RESTCallResult<ArrayList<MapServiceDetailLayer>>>> _cache = new ClearableClientCache<>();
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;

    private RequestExecutor _requestExecutor;

    @Inject
    MapServiceDetailLayerProvider(RequestExecutor requestExecutor) {
        _requestExecutor = requestExecutor;
    }

    /// <summary>
    /// Gets the map service layers via REST.
    /// Handles caching.
    /// </summary>
    /// <param name="mapSetupID">The ID of the map setup service</param>
    /// <returns>A CallResult/List. Caching may occur.</returns>
    public RESTCallResult<ArrayList<MapServiceDetailLayer>> GetByMapSetupServiceID(int mapSetupID) throws NoNetworkException {
        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();
        
        // Built by string concatenation, so MapServices must end in a separator. A root of
        // ".../MapServices/" and ID 12 give ".../MapServices/12/MapServiceLayerList/". Because
        // this goes through the URL overload, both forms share an entry when the strings match
        // exactly.
        RestPathBuilder builder = new RestPathBuilder(urlResult.Content.MapServices + mapSetupID + "/MapServiceLayerList/");
        return GetByMapSetupServiceItemUrl(builder.getPath());
    }

    /// <summary>
    /// Gets the map service layers via REST.
    /// Handles caching.
    /// </summary>
    /// <param name="fullREST_URL">The MapLayer REST URL</param>
    /// <returns>A CallResult/List. Caching may occur.</returns>
    public RESTCallResult<ArrayList<MapServiceDetailLayer>> GetByMapSetupServiceItemUrl(String fullREST_URL) throws NoNetworkException {
        //Check the cache if it exists.
        boolean Exists = false;
        // A null Cache means nothing has been stored for any URL; the map is created on first use.
        if (_cache.Cache == null) { //Cache never made.  Make one.
            _cache.Cache = new HashMap<>();
        } else { //Cache exists.  But does it have our URL?
            if (_cache.Cache.containsKey(fullREST_URL))
                Exists = true;
        }

        //Return cache if exists.
        if (Exists) {
            // The same RESTCallResult instance is handed to every caller, so callers must not
            // change it.
            return _cache.Cache.get(fullREST_URL);
        }

        //Not cached yet.  Request it...
        RESTRequest Request = new RESTRequest();
        Request.RequestType = RESTRequest.Type.Get;
        Request.URL = fullREST_URL;

        RESTCallResult<ArrayList<MapServiceDetailLayer>> result = _requestExecutor.Execute(Request, new CommonObjectListJSONTranslator<MapServiceDetailLayer>(MapServiceDetailLayer.class, _converterProvider));

        //Store to cache and return
        if (result.isSuccess()) {
            _cache.Cache.put(fullREST_URL, result);
        }
        return result;
    }
}
