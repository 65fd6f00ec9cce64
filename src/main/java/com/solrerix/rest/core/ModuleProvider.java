/*
 * Loads the module list from the REST service, caches it under the "Modules" key and finds single
 * modules by ID. GetAllModules reads the cache unless refreshStorage is true. On a miss it
 * requests the Modules URL from RESTURLProvider and caches only successful results. GetModuleBy
 * first calls GetAllModules and then searches the cache directly. The view-URL helpers build on
 * these calls and wrap checked failures in RuntimeException.
 */
package com.solrerix.rest.core;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IActionT;
import com.solrerix.core.data.ICache;
import com.solrerix.core.enumeration.Linq;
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
public class ModuleProvider
{
	@Inject
	RequestExecutor _requestExecutor;
	@Inject
	IJSONConverterProvider _jsonConverterProvider;
	@Inject
	ICache<RESTCallResult<ArrayList<Module>>> _cache;
	@Inject
	RESTURLProvider resturlProvider;

	String _cacheKey = "Modules";
	
	public RESTCallResult<ArrayList<Module>> GetAllModules(boolean refreshStorage) throws NoNetworkException
	{
		RESTCallResult<ArrayList<Module>> result = !refreshStorage ? _cache.ReadCache(_cacheKey) : null;
		
		if (result == null)
		{
			RestPathBuilder pb = new RestPathBuilder(resturlProvider.Get().Content.Modules);		
			 
			RESTRequest rr = new RESTRequest();
			rr.RequestType = RESTRequest.Type.Get;
			rr.URL = pb.getPath();
					
			CommonObjectListJSONTranslator<Module> converter = new CommonObjectListJSONTranslator<Module>(Module.class, _jsonConverterProvider);
			
			result = _requestExecutor.Execute(rr, converter, true);
		 
		 	if(result.isSuccess())
		 		_cache.WriteCache(_cacheKey, result);
		}
		return result;
	}
	
	public RESTCallResult<ArrayList<Module>> GetAllModules() throws NoNetworkException
	{		
		return GetAllModules(false);
	}
	
	public void ClearCache()
	{		
		_cache.ClearCache(_cacheKey);
	}
		
	public RESTCallResult<Module> GetModuleBy(int moduleID) throws NoNetworkException, ModuleNotInListException
	{
		RESTCallResult<Module> result;
		RESTCallResult<ArrayList<Module>> listResult = GetAllModules();
		
		result = new RESTCallResult<Module>();
		// Status is copied whether or not the fetch succeeded. On failure Content stays null and
		// nothing is thrown, so callers must check isSuccess.
		result.CopyAllButContent(listResult);

		if (listResult.isSuccess())
		{
			result.Content = GetModuleFromCache(moduleID);
			// Reached only when the list loaded but no module has this ModuleID.
			if (result.Content == null)
			{
				throw  new ModuleNotInListException(moduleID);
			}
		}
		
		return result;
	}

	private Module GetModuleFromCache(final int moduleID)
	{
		// Reads the cache, not the fetched result, so it relies on GetAllModules having cached a
		// successful list. FirstOrNull returns the first module whose ModuleID matches, or null.
		return Linq.FirstOrNull(_cache.ReadCache(_cacheKey).Content, module -> module.ModuleID == moduleID);
	}

	/**
	 * GetModuleBy's checked exceptions and a failed list fetch both surface as RuntimeException.
	 * The returned DefaultViewDefinitionUrl may itself be null.
	 */
	public String getDefaultViewURLFor(int moduleId) {
		RESTCallResult<Module> moduleResult;
		try {
			moduleResult = GetModuleBy(moduleId);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Module module = moduleResult.Content;
		if (module != null) {
			return module.DefaultViewDefinitionUrl;
		} else {
			throw new RuntimeException("Unable to acquire module list.");
		}
	}

	/**
	 * Modules with an empty or null DefaultViewDefinitionUrl are left out; a null module list
	 * throws RuntimeException.
	 */
	public ArrayList<String> getAllDefaultViewURLsAsUpper() {
		ArrayList<String> ret = new ArrayList<>();
		try {
			RESTCallResult<ArrayList<Module>> moduleResults = GetAllModules();
			if (moduleResults.Content == null) {
				throw new RuntimeException("Unable to acquire module list.");
			}
			for (Module m : moduleResults.Content) {
				if (!TextUtils.isEmpty(m.DefaultViewDefinitionUrl)) {
					// Overwrites the field on the Module object in the list, not only the value
					// added to the result.
					m.DefaultViewDefinitionUrl = HelperMethods.RemoveJsonFormatParam(m.DefaultViewDefinitionUrl);
					ret.add(m.DefaultViewDefinitionUrl.replace("?format=json", "").toUpperCase());
				}
			}
		} catch (NoNetworkException e) {
			throw new RuntimeException(e);
		}
		return ret;
	}
	/**
	 * Carries the missing module ID so that toString can report it.
	 */
	public class ModuleNotInListException extends Exception {
		private int _moduleID;

		public ModuleNotInListException(int moduleID) {
			_moduleID = moduleID;
		}

		@Override
		public String toString() {
			return "ModuleNotInListException - Module (" + _moduleID + ") not in list provided by Modules. ";
		}
	}
	

    /**
     * Does nothing when no modules are cached; otherwise it runs operation on each cached module
     * and then writes the list back under the same key.
     */
    public void AlterCache(IActionT<Module> operation) {
        RESTCallResult<ArrayList<Module>> results = _cache.ReadCache(_cacheKey);

        if (results == null || results.Content == null) {
            return;
        }

        for (Module item : results.Content) {
            operation.Do(item);
        }

        _cache.WriteCache(_cacheKey, results);
    }
}
