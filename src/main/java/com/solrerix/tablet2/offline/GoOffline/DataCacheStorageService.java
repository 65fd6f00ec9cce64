/*
 * Issues REST GET requests for offline program data through the injected RequestExecutor. Get
 * fetches the listing of available offline files and turns it into DataCacheProgram objects;
 * GetFor downloads one program's URL and hands the response to the injected DataCacheReader.
 * GetFor sends a conditional request when a LastModified value is stored for that name. GetFor
 * also sets the reader's data-life name immediately before executing, so the reader's state
 * matches the request in flight.
 */
package com.solrerix.tablet2.offline.GoOffline;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.tablet2.repositories.DataLifeRepository;
import com.solrerix.tablet2.repositories.dataobjects.DataLife;

import java.util.ArrayList;

public class DataCacheStorageService {
    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    RESTURLProvider resturlProvider;
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    DataCacheReader _cacheReader;
    @Inject
    DataLifeRepository _dataLifeRepo;

    public DataCacheStorageService()
    {
    }

    public RESTCallResult<Void> GetFor(String name, String offlineUrl) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = offlineUrl;

        // When a LastModified value is recorded for this name, If-Modified-Since lets the server
        // skip resending unchanged data; a missing record or an empty value gives an unconditional
        // request.
        DataLife lastLife = _dataLifeRepo.GetLifeForOfflineProgramCache(name);
        if(lastLife != null && !TextUtils.isEmpty(lastLife.LastModified))
            request.AddHeader("If-Modified-Since", lastLife.LastModified);

        // The reader is a single injected instance reused across calls, so it must be told which
        // data-life entry it is reading for before each request.
        _cacheReader.setDataLifeName(name);
        return _requestExecutor.Execute(request, _cacheReader, true);
    }

    public RESTCallResult<ArrayList<DataCacheProgram>> Get() throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        // The listing URL is the configured offline JSON root with "files/" appended.
        request.URL = resturlProvider.Get().Content.Offlinejson + "files/";

        return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<>(DataCacheProgram.class, _converterProvider));
    }
}
