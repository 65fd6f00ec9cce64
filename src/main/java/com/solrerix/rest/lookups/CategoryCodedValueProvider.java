/*
 * Sends GET requests for category code lists and translates each JSON reply into a list of
 * CategoryCodedValue. GetFor uses any URL the caller gives. GetAll chooses a fixed path from the
 * server version info. Nothing is cached, so each call is a new request.
 */
package com.solrerix.rest.lookups;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;

import java.util.ArrayList;

@Singleton
public class CategoryCodedValueProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RequestExecutor _requestExecutor;

    /**
     * The caller's URL is used as given, with no paging or query parameters added.
     */
    public RESTCallResult<ArrayList<CategoryCodedValue>> GetFor(String url) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = url;
        return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<>(CategoryCodedValue.class, _converterProvider));
    }

    public RESTCallResult<ArrayList<CategoryCodedValue>> GetAll(VersionInfo versionInfo) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;

        // When the version info reports that SVC is required, the path includes the WorkOrder.svc
        // segment. Otherwise it uses the plain WorkOrder path.
        if (versionInfo.RequiresSVC()) {
            request.URL = "Work/WorkOrder.svc/CategoryCode/";
        } else {
            request.URL = "Work/WorkOrder/CategoryCode/";
        }

        return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<>(CategoryCodedValue.class, _converterProvider));
    }
}
