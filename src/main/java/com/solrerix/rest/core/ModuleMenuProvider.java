/*
 * Loads the module menus from the REST service and keeps them in an injected cache under the
 * "ModuleMenu" key. GetAllMenus reads the cache unless a refresh is requested. On a miss it
 * requests the menus URL taken from RESTURLProvider and writes back only successful results.
 * RefreshMenuCacheNextCall makes the next no-argument GetAllMenus skip the cache once. AlterCache
 * edits the cached menus and stores them again.
 */
package com.solrerix.rest.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.IActionT;
import com.solrerix.core.data.ICache;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;

import java.util.ArrayList;

@Singleton
public class ModuleMenuProvider
{
	@Inject
	RequestExecutor _requestExecutor;
	@Inject
	IJSONConverterProvider _jsonConverterProvider;
	@Inject
	ICache<RESTCallResult<ArrayList<ModuleMenu>>> _cache;
	@Inject
	RESTURLProvider resturlProvider;
	
	String _cacheKey = "ModuleMenu";
    private boolean _shouldRefreshCache = false;

    public void RefreshMenuCacheNextCall()
    {
        _shouldRefreshCache = true;
    }
	
	public RESTCallResult<ArrayList<ModuleMenu>> GetAllMenus(boolean refreshStorage) throws NoNetworkException
	{
		// With refreshStorage true the cache is not read, which forces a network fetch.
		RESTCallResult<ArrayList<ModuleMenu>> result = !refreshStorage ? _cache.ReadCache(_cacheKey) : null;
		
		if (result == null)
		{
		    // The flag is cleared before the request is made, so a failed fetch also uses up a
		    // pending refresh and the next call reads the old cache.
		    _shouldRefreshCache = false;
			RestPathBuilder pb = new RestPathBuilder(resturlProvider.Get().Content.ModuleMenus);		
			 
			RESTRequest rr = new RESTRequest();
			rr.RequestType = RESTRequest.Type.Get;
			rr.URL = pb.getPath();
					
			CommonObjectListJSONTranslator<ModuleMenu> converter = new CommonObjectListJSONTranslator<ModuleMenu>(ModuleMenu.class, _jsonConverterProvider);
			result = _requestExecutor.Execute(rr, converter, true);
		 
		 	if(result.isSuccess())
		 		_cache.WriteCache(_cacheKey, result);
		}
		
		return result;

	}

    public RESTCallResult<ArrayList<ModuleMenu>> GetAllMenus() throws NoNetworkException {
        return GetAllMenus(_shouldRefreshCache);
    }

	public void ClearCache()
	{		
		_cache.ClearCache(_cacheKey);
	}

	/**
	 * Does nothing when no menus are cached; otherwise it runs operation on each cached menu and
	 * then writes the list back under the same key.
	 */
	public void AlterCache(IActionT<ModuleMenu> operation)
	{
		RESTCallResult<ArrayList<ModuleMenu>> results = _cache.ReadCache(_cacheKey);
		
		if (results == null || results.Content == null)
			return;
		
		for(ModuleMenu menu : results.Content)
			operation.Do(menu);
		
		_cache.WriteCache(_cacheKey, results);
	}
}
