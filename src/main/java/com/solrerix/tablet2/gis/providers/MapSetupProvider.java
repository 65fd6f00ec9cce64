/*
 * Loads map setups from the Maps endpoint and keeps successful results in two static caches, one
 * for the full list and one for the server's default setup. GetAll and GetDefault each check their
 * cache first and fetch only when it is empty. Each stores a result only when it succeeded, so a
 * failure is retried on the next call. GetOnlyActive filters the GetAll result in memory, so it
 * shares the list cache. Because the caches are static, they outlive provider instances and are
 * shared by all of them.
 */
package com.solrerix.tablet2.gis.providers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.data.ClearableClientCache;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.tablet2.gis.MapSetup;

import java.util.ArrayList;

@Singleton
public class MapSetupProvider {
    /**
     * A null value means nothing is cached yet, and only a successful GetAll fills this field.
     */
    private static ClearableClientCache<RESTCallResult<ArrayList<MapSetup>>> _cacheAll = new ClearableClientCache<>();
    /**
     * The same rule applies to the single setup returned by the $mine request in GetDefault.
     */
    private static ClearableClientCache<RESTCallResult<MapSetup>> _cacheMine = new ClearableClientCache<>();
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;
    private RequestExecutor _requestExecutor;

    @Inject
    MapSetupProvider(RequestExecutor requestExecutor) {
        _requestExecutor = requestExecutor;
    }

    /// <summary>
    /// Gets all mapSetups
    /// </summary>
    /// <returns>A call result (and list) of all mapSetups</returns>
    public RESTCallResult<ArrayList<MapSetup>> GetAll() throws NoNetworkException {
        if (_cacheAll.Cache != null)
            return _cacheAll.Cache;

        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.Maps);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Get;
        restRequest.URL = restPath.getPath();

        RESTCallResult<ArrayList<MapSetup>> result = _requestExecutor.Execute(restRequest, new CommonObjectListJSONTranslator<MapSetup>(MapSetup.class, _converterProvider), true);

        if (result.isSuccess()) {
            _cacheAll.Cache = result;
        }
        return result;
    }

    /// <summary>
    /// Gets the mapSetups marked as default maps, taken from the same (cached) list as GetAll.
    /// </summary>
    /// <returns>A call result (and list) of the default mapSetups; a failed GetAll is returned as is.</returns>
    public RESTCallResult<ArrayList<MapSetup>> GetOnlyActive() throws NoNetworkException {
        RESTCallResult<ArrayList<MapSetup>> all = GetAll();
        // A failed list is handed back unchanged, so callers see the same status and no filtering
        // is tried on missing content.
        if (!all.isSuccess())
            return all;

        RESTCallResult<ArrayList<MapSetup>> result = new RESTCallResult<ArrayList<MapSetup>>(all);
        // Keeps only setups whose DefaultMap flag is set. For example, three setups of which one
        // is marked default give a one-element list.
        result.Content = Linq.Where(all.Content, (MapSetup setup) -> setup.DefaultMap);
        return result;
    }

    /// <summary>
    /// Gets the default mapSetup defined by the server
    /// </summary>
    /// <returns>The default (and only) mapSetup result.</returns>
    public RESTCallResult<MapSetup> GetDefault() throws NoNetworkException {
        if (_cacheMine.Cache != null)
            return _cacheMine.Cache;

        RESTURLProvider urlProvider = resturlProvider;
        RESTCallResult<URLInfoResult> urlResult = urlProvider.Get();

        RestPathBuilder restPath = new RestPathBuilder(urlResult.Content.Maps);
        RESTRequest restRequest = new RESTRequest();
        restRequest.RequestType = RESTRequest.Type.Get;

        // Appending $mine to the Maps path asks for the server-defined default setup, which comes
        // back as a single object rather than a list.
        restRequest.URL = restPath.getPath() + "$mine";

        RESTCallResult<MapSetup> result = _requestExecutor.Execute(restRequest, new CommonObjectJSONTranslator<MapSetup>(MapSetup.class, _converterProvider), true);

        if (result.isSuccess()) {
            _cacheMine.Cache = result;
        }

        return result;
    }
}
