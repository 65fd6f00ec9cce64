/*
 * Fetches a module's filters from the server. The base Filters path comes from the REST URL
 * provider and the module ID is added as a sub path. The GET goes through the injected executor
 * with a list translator.
 */
package com.solrerix.tablet2.providers;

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
import com.solrerix.tablet2.ui.modules.ModuleFilter;

import java.util.ArrayList;

@Singleton
public class ModuleFilterProvider {

    @Inject
    RESTURLProvider resturlProvider;

    private RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;

    @Inject
    ModuleFilterProvider(RequestExecutor requestExecutor){
        _requestExecutor = requestExecutor;
    }

    public RESTCallResult<ArrayList<ModuleFilter>> GetAll(int moduleID) throws NoNetworkException {
        // Get() is called on every GetAll, and its Content must be non-null or this line throws
        // before any request is made.
        RestPathBuilder pathBuilder = new RestPathBuilder(resturlProvider.Get().Content.Filters);
        // moduleID 7 is added as the sub path "7".
        pathBuilder.AddSubPath(""+moduleID);

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = pathBuilder.getPath();

        // The result is returned as is, so the caller must check its failure status; a
        // NoNetworkException passes through.
        RESTCallResult<ArrayList<ModuleFilter>> moduleFilters = _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<ModuleFilter>(ModuleFilter.class, _converterProvider));

        return moduleFilters;
    }
}
