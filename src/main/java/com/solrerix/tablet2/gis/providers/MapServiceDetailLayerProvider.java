package com.solrerix.tablet2.gis.providers;

import com.google.inject.Inject;
import com.solrerix.android.core.AndroidHelperMethods;
import com.solrerix.android.core.ContextApplication;
import com.solrerix.core.data.ClearableClientCache;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.tablet2.gis.FeatureServer;
import com.solrerix.tablet2.gis.FeatureServerLayer;
import com.solrerix.tablet2.gis.MapServiceDetailLayer;
import com.solrerix.tablet2.gis.ui.MapServiceDetailLayerWithEditFunctionality;

import java.util.ArrayList;
import java.util.HashMap;

import roboguice.RoboGuice;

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
    private String _serverUrl;
    private boolean _shouldThrowAuthenticationRequiredEvent = true;
    private VersionInfo _versionInfo;

    @Inject
    MapServiceDetailLayerProvider(RequestExecutor requestExecutor) {
        _requestExecutor = requestExecutor;
    }

    /**
     * For use outside injection, for example inside a task: the members come from the
     * application's injector. serverUrl (Scheme://Host/ApplicationPath) is the root for relative
     * URLs; GetFor needs nothing from the module provider.
     */
    public MapServiceDetailLayerProvider(String serverUrl, ModuleProvider moduleProvider) {
        this(RoboGuice.getInjector(ContextApplication.getAppContext()).getInstance(RequestExecutor.class));
        AndroidHelperMethods.RoboInject(ContextApplication.getAppContext(), this);
        _serverUrl = serverUrl;
    }

    /**
     * false sends GetFor's request without the session token, so asking about a service never
     * prompts the user to log in.
     */
    public void setShouldThrowAuthenticationRequiredEvent(boolean value) {
        _shouldThrowAuthenticationRequiredEvent = value;
    }

    /**
     * The server version; null when unknown. GetFor asks the feature service itself, whose path
     * does not depend on it.
     */
    public void setVersionInfo(VersionInfo value) {
        _versionInfo = value;
    }

    /// <summary>
    /// Gets the layers of a feature service, each marked as editable when the service allows
    /// creating, updating or deleting features. Not cached.
    /// </summary>
    /// <param name="featureServiceUrl">The feature service URL, absolute or relative to the server</param>
    /// <returns>A CallResult/List; on failure the list is null and the status is passed on.</returns>
    public RESTCallResult<ArrayList<MapServiceDetailLayerWithEditFunctionality>> GetFor(String featureServiceUrl) throws NoNetworkException {
        String url = featureServiceUrl.contains("http") ? featureServiceUrl : _serverUrl + "/" + featureServiceUrl;
        RestPathBuilder restPath = new RestPathBuilder(url);
        restPath.AddQueryParam("f", "json");

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = restPath.getPath();
        request.DoNotAuthenticate = !_shouldThrowAuthenticationRequiredEvent;

        RESTCallResult<FeatureServer> serverResult = _requestExecutor.Execute(request, new CommonObjectJSONTranslator<FeatureServer>(FeatureServer.class, _converterProvider));
        RESTCallResult<ArrayList<MapServiceDetailLayerWithEditFunctionality>> result = new RESTCallResult<>(serverResult);
        result.CustomError = serverResult.CustomError;
        if (!serverResult.isSuccess() || serverResult.Content == null) {
            return result;
        }

        String capabilities = serverResult.Content.capabilities == null ? "" : serverResult.Content.capabilities;
        boolean isEditor = capabilities.contains("Create") || capabilities.contains("Update") || capabilities.contains("Delete") || capabilities.contains("Editing");

        result.Content = new ArrayList<>();
        if (serverResult.Content.layers != null) {
            for (FeatureServerLayer serverLayer : serverResult.Content.layers) {
                MapServiceDetailLayerWithEditFunctionality layer = new MapServiceDetailLayerWithEditFunctionality();
                layer.LayerIndex = serverLayer.id;
                layer.LayerName = serverLayer.name;
                layer.Url = url + "/" + serverLayer.id;
                layer.IsEditor = isEditor;
                result.Content.add(layer);
            }
        }
        return result;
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
