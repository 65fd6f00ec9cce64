/*
 * Sends password-change requests and reads password requirements through RequestExecutor. URLs are
 * built from the Passwords base that RESTURLProvider supplies. Unlike the other services here, it
 * carries no singleton annotation. It takes its executor and logger through the constructor, while
 * the converter and URL provider are field-injected.
 */
package com.solrerix.rest.services;

import com.google.inject.Inject;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.rest.communication.translation.NoContentResponseTranslator;
import com.solrerix.rest.core.PasswordRequirement;
import com.solrerix.rest.views.ChangePassword;

import java.util.ArrayList;

public class PasswordService {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;

    private ILoggingService _logging;
    RequestExecutor _requestExecutor;

    /**
     * Guice runs this constructor before filling the field-injected members, so _converterProvider
     * and resturlProvider are still null inside it.
     */
    @Inject
    public PasswordService(RequestExecutor requestExecutor, ILoggingService loggingService) {
        _requestExecutor = requestExecutor;
        _logging = loggingService;
    }

    /**
     * Serializes the ChangePassword view to JSON and sends it as an Add request to the Passwords
     * base followed by ChangePassword. The translator expects no response body.
     */
    public RESTCallResult<Void> ChangePassword(ChangePassword changePassword) throws NoNetworkException {
        RestPathBuilder restPathBuilder = new RestPathBuilder(resturlProvider.Get().Content.Passwords + "ChangePassword");

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;
        request.JSONBody = changePassword.JSONSerialize();
        // The body carries password data, so the request is flagged to be left out of logging.
        request.DoNotLog = true;
        request.URL = restPathBuilder.getPath();

        return _requestExecutor.Execute(request, new NoContentResponseTranslator(_converterProvider));
    }

    /**
     * Uses the PasswordRequirements/ URL directly as a string, without RestPathBuilder. The
     * response's JSON array is translated into a list of PasswordRequirement.
     */
    public RESTCallResult<ArrayList<PasswordRequirement>> GetRequirements() {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = resturlProvider.Get().Content.Passwords + "PasswordRequirements/";

        return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<PasswordRequirement>(PasswordRequirement.class, _converterProvider));
    }
}
