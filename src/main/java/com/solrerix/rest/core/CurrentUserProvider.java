/*
 * Requests the signed-in user's profile with a GET to the current-user path and translates the
 * response body into a CurrentUser.
 */
package com.solrerix.rest.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;

/**
 * Guice shares one instance and injects the executor and the converter provider into the fields.
 */
@Singleton
public class CurrentUserProvider{
    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;

    public RESTCallResult<CurrentUser> Get() throws NoNetworkException
    {
        // RestPathBuilder starts from the relative users base, AddCommand appends the CurrentUser
        // segment, and getPath then gives the request URL.
        RestPathBuilder restBuilder = new RestPathBuilder("UI/Dashboard/Users/");
        restBuilder.AddCommand("CurrentUser");
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = restBuilder.getPath();
        // The translator targets CurrentUser.class, so Jackson maps the body onto that class's
        // public fields.
        return _requestExecutor.Execute(request, new CommonObjectJSONTranslator(CurrentUser.class, _converterProvider));
    }


}
