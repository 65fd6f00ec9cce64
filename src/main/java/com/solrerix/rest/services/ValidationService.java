/*
 * Logs a user in and out against the REST service. ValidateUser builds a login Add request whose
 * JSON body carries the credentials, sends it without authentication or logging, and translates
 * the reply into a UserLogonResultView. InvalidateUser sends an Add request to the logout URL. It
 * attaches the current encoded token as the authorization header by hand, because the request is
 * marked to skip normal authentication. Both calls go through the shared RequestExecutor.
 */
package com.solrerix.rest.services;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.ILoggingService;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.ITokenProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.NoContentResponseTranslator;
import com.solrerix.rest.core.AuthorizationToken;
import com.solrerix.rest.views.UserLogonResultView;

import java.util.HashMap;

@Singleton
public class ValidationService {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;

    @Inject
    private ITokenProvider _tokenProvider;

    private ILoggingService _logging;
    RequestExecutor _requestExecutor;

    /**
     * Guice fills the field-injected converter, URL provider and token provider after this
     * constructor returns.
     */
    @Inject
    public ValidationService(RequestExecutor requestExecutor, ILoggingService loggingService) {
        this._requestExecutor = requestExecutor;
        _logging = loggingService;
    }

    public RESTCallResult ValidateUser(String initials, String password, String logonSource, VersionInfo versionInfo) throws NoNetworkException {
        RESTRequest restRequest = GetValidationRequest(initials, password, logonSource, versionInfo);
        // The executor is told not to add an authorization header itself, since this request is
        // the one that logs the user in.
        restRequest.DoNotAuthenticate = true;
        // the body carries the password
        restRequest.DoNotLog = true;
        return _requestExecutor.Execute(restRequest, new CommonObjectJSONTranslator<UserLogonResultView>(UserLogonResultView.class, _converterProvider));
    }

    public void InvalidateUser() {
        RESTRequest restRequest = new RESTRequest();
        // Automatic authentication is turned off here too, and the header is added below from the
        // stored token instead.
        restRequest.DoNotAuthenticate = true;
        restRequest.RequestType = RESTRequest.Type.Add;
        restRequest.URL = resturlProvider.Get().Content.LogOut;

        AuthorizationToken token = _tokenProvider.getToken();

        // The header is added only when the token exists and its encoded form is non-empty.
        // Otherwise the logout request goes out with no authorization header.
        if (token != null && !TextUtils.isEmpty(token.Encoded))
            restRequest.AddHeader("SolrerixAuthorization", token.Encoded);

        // The call's result is discarded, so the caller learns nothing about the outcome of the
        // logout.
        this._requestExecutor.Execute(restRequest, new NoContentResponseTranslator(this._converterProvider));
    }

    private RESTRequest GetValidationRequest(String initials, String password, String logonSource, VersionInfo versionInfo) {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;

        // Servers whose VersionInfo requires SVC get Login.svc/, and all others get Login/. Both
        // are relative paths, unlike the logout URL, which comes from RESTURLProvider.
        if (versionInfo.RequiresSVC()) {
            request.URL = "Login.svc/";
        } else {
            request.URL = "Login/";
        }

        // A raw HashMap is serialized by a fresh ObjectMapper into a flat JSON object holding the
        // four keys below. The Application value is a fixed string.
        HashMap map = new HashMap();
        map.put("Initials", initials);
        map.put("Password", password);
        map.put("LogonSource", logonSource);
        map.put("Application", "lucitymobileappandroid");

        ObjectMapper mapper = new ObjectMapper();
        try {
            request.JSONBody = mapper.writeValueAsString(map);
            return request;
        } catch (JsonProcessingException e) {
            // A serialization failure is rethrown as an unchecked SecurityException, which keeps
            // the original exception as its cause, so callers need not declare it.
            throw new java.lang.SecurityException("Validation failed.", e);
        }
    }
}
