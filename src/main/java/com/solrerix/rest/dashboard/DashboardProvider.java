/*
 * Loads the current user's dashboards, either the full set or the offline set. Both public methods
 * delegate to get. It reads the dashboards base URL from RESTURLProvider, appends the Dashboards
 * sub path and adds query parameters chosen by the offline flag. It then runs a GET through
 * RequestExecutor with a list translator for Dashboard. The base URL is looked up again on every
 * call rather than cached.
 */
package com.solrerix.rest.dashboard;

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

import java.util.ArrayList;

@Singleton
public class DashboardProvider {

    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    RESTURLProvider resturlProvider;

    public RESTCallResult<ArrayList<Dashboard>> GetOfflineBoardsForCurrentUser() throws NoNetworkException {
        return get(true);
    }

    public RESTCallResult<ArrayList<Dashboard>> GetForCurrentUser() throws NoNetworkException {
        return get(false);
    }

    private RESTCallResult<ArrayList<Dashboard>> get(boolean offline) throws NoNetworkException {
        // Content is dereferenced at once, so a result without content fails here with a
        // NullPointerException before any request is built.
        URLInfoResult urlinfo = resturlProvider.Get().Content;

        RestPathBuilder pathBuilder = new RestPathBuilder(urlinfo.Dashboards);
        pathBuilder.AddSubPath("Dashboards");
        // Offline boards use a narrower set of plugin types and embed their children
        if(offline){
            // The offline request sends three parameters: Types=2,3,7,8 plus Offline and
            // EmbedChildren set to true. The online one sends only Types=1,2,3,7,8,10.
            pathBuilder.AddQueryParam("Types", "2,3,7,8");
            pathBuilder.AddQueryParam("Offline", "true");
            pathBuilder.AddQueryParam("EmbedChildren", "true");
        }else
            pathBuilder.AddQueryParam("Types", "1,2,3,7,8,10");

        RESTRequest req = new RESTRequest();
        req.RequestType = RESTRequest.Type.Get;
        req.URL = pathBuilder.getPath();
        CommonObjectListJSONTranslator<Dashboard> translator = new CommonObjectListJSONTranslator<>(Dashboard.class,
                _converterProvider);
        return _requestExecutor.Execute(req, translator);
    }
}
