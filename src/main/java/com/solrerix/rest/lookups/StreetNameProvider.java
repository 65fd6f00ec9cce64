/*
 * Loads every street name in one request and keeps a successful reply in an injected cache under
 * the "streets" key. Later GetAll calls return the cached reply without sending a request.
 * ClearCache removes the entry so the next GetAll fetches again.
 */
package com.solrerix.rest.lookups;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.data.ICache;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;

import java.util.ArrayList;

@Singleton
public class StreetNameProvider
{
	private static final String _cacheKey = "streets";

	@Inject
	ICache<RESTCallResult<ArrayList<StreetName>>> _cache;
	@Inject
	IJSONConverterProvider _converterProvider;
	@Inject
	RequestExecutor _requestExecutor;
	@Inject
	RESTURLProvider resturlProvider;

	public RESTCallResult<ArrayList<StreetName>> GetAll() throws Exception {
        RESTCallResult<ArrayList<StreetName>> result = _cache.ReadCache(_cacheKey);

        if (result == null) {
            RESTRequest request = new RESTRequest();
            request.RequestType = RESTRequest.Type.Get;
            // "$all" is appended directly to the Streets URL taken from the URL provider, which is
            // consulted only on a cache miss.
            request.URL = resturlProvider.Get().Content.Streets + "$all";

            result = _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<>(StreetName.class, _converterProvider));

            // Failed replies are returned but not cached, so the next call tries the request
            // again.
            if(result.isSuccess()){
                _cache.WriteCache(_cacheKey, result);
            }
        }

        return result;
	}

	public void ClearCache(){
		_cache.ClearCache(_cacheKey);
	}
}
