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
import com.solrerix.tablet2.gis.MapSetupService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Loads the services of one map setup, using a static cache keyed by URL in the same way as
 * MapServiceDetailLayerProvider.
 */
public class MapSetupServiceProvider {
    private static ClearableClientCache<HashMap<String, RESTCallResult<ArrayList<MapSetupService>>>> _cacheByURL = new ClearableClientCache<>();
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;

    private RequestExecutor _requestExecutor;

    @Inject
    MapSetupServiceProvider(RequestExecutor requestExecutor) {
        _requestExecutor = requestExecutor;
    }

    /// <summary>
    /// Gets the map setup services via REST.
    /// Handles caching.
    /// </summary>
    /// <param name="mapSetupID">The ID of this map setup</param>
    /// <returns>A CallResult/List. Caching may occur.</returns>
    public RESTCallResult<ArrayList<MapSetupService>> GetByMapSetupID(int mapSetupID) throws NoNetworkException {
        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();
        
        // Concatenation needs Maps to end with a separator. A Maps root of ".../Maps/" and ID 3
        // give ".../Maps/3/MapSetupServiceList/".
        RestPathBuilder builder = new RestPathBuilder(urlResult.Content.Maps + mapSetupID + "/MapSetupServiceList/");

        return GetByMapSetupItemUrl(builder.getPath());
    }

    /// <summary>
    /// Gets the map setup services via REST.
    /// Handles caching.
    /// </summary>
    /// <param name="fullREST_URL">The MapSetupService restURL</param>
    /// <returns>A CallResult/List. Caching may occur.</returns>
    public RESTCallResult<ArrayList<MapSetupService>> GetByMapSetupItemUrl(String fullREST_URL) throws NoNetworkException {

        //Check the cache if it exists.
        boolean Exists = false;
        // A null Cache means no entry exists yet for any URL; the map is created here on first
        // use.
        if (_cacheByURL.Cache == null) { //Cache never made.  Make one.
            _cacheByURL.Cache = new HashMap<>();
        } else { //Cache exists.  But does it have our URL?
            if (_cacheByURL.Cache.containsKey(fullREST_URL))
                Exists = true;
        }

        //Return cache if exists.
        if (Exists) {
            // Returns the shared instance stored earlier, which reflects the server's answer at
            // that time.
            return _cacheByURL.Cache.get(fullREST_URL);
        }

        //Not cached yet.  Request it...
        RESTRequest Request = new RESTRequest();
        Request.RequestType = RESTRequest.Type.Get;
        Request.URL = fullREST_URL;

        RESTCallResult<ArrayList<MapSetupService>> result = _requestExecutor.Execute(Request, new CommonObjectListJSONTranslator<MapSetupService>(MapSetupService.class, _converterProvider), true);

        //Store to cache and return
        if (result.isSuccess()) {
            _cacheByURL.Cache.put(fullREST_URL, result);
        }
        return result;
    }
}
