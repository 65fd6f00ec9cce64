/*
 * Fetches the full list of category relations from the WorkCategory URL and keeps successful
 * replies in an injected cache under one fixed key. GetAllFromCache reads the cache first and only
 * requests on a miss. GetAllAndRefreshCache always requests and overwrites the cache on success.
 * SetCache stores a caller-supplied list directly. GetRelatesFor searches whatever GetAllFromCache
 * yields.
 */
package com.solrerix.rest.lookups;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.data.ICache;
import com.solrerix.core.enumeration.Linq;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;

import java.util.ArrayList;

@Singleton
public class CategoryCodedRelateProvider {

    /**
     * GetAll and SetCache share this key, so each write replaces the whole stored list.
     */
    String _cacheKey = "CategoryCodedRelateProvider";
    @Inject
    ICache<RESTCallResult<ArrayList<CategoryCodedRelate>>> _cache;
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    RESTURLProvider resturlProvider;

    /**
     * Always sends a request. On failure the older cached entry is kept and the failed result is
     * returned.
     */
    public RESTCallResult<ArrayList<CategoryCodedRelate>> GetAllAndRefreshCache() throws NoNetworkException {
        return GetAll(true);
    }

    /**
     * GetAll declares the checked NoNetworkException, so a cache miss with no network surfaces
     * here as a RuntimeException.
     */
    public ArrayList<CategoryCodedRelate> GetAllFromCache() {
        try {
            return GetAll(false).Content;
        } catch (NoNetworkException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first entry whose CategoryCode equals the argument ignoring case, e.g. "road"
     * matches "ROAD", or null when none matches.
     */
    public CategoryCodedRelate GetRelatesFor(String categoryCode) {
        return Linq.FirstOrNull(GetAllFromCache(), i -> i.CategoryCode.equalsIgnoreCase(categoryCode));
    }

    private RESTCallResult<ArrayList<CategoryCodedRelate>> GetAll(boolean skipCache) throws NoNetworkException {
        // When skipCache is true, result starts as null, which forces the request branch below.
        RESTCallResult<ArrayList<CategoryCodedRelate>> result = !skipCache ? _cache.ReadCache(_cacheKey) : null;

        if (result == null) {
            RESTRequest request = new RESTRequest();

            request.RequestType = RESTRequest.Type.Get;
            // The URL provider is consulted on each cache miss, and its WorkCategory entry is used
            // as the request URL.
            request.URL = resturlProvider.Get().Content.WorkCategory;

            result = _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<>(CategoryCodedRelate.class, _converterProvider));

            // Only successful replies are cached, so a failed call is retried on the next read.
            if (result.isSuccess()) {
                _cache.WriteCache(_cacheKey, result);
            }
        }

        return result;
    }

    /**
     * The list is wrapped with status code 200. While the cache returns this entry,
     * GetAllFromCache serves it without sending a request.
     */
    public void SetCache(ArrayList<CategoryCodedRelate> categoryCodedRelate) {
        RESTCallResult<ArrayList<CategoryCodedRelate>> cacheResult = new RESTCallResult<>();
        cacheResult.Content = categoryCodedRelate;
        cacheResult.statusCode = 200;

        _cache.WriteCache(_cacheKey, cacheResult);
    }
}
