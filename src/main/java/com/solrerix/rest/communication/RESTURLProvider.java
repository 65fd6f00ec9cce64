/*
 * Resolves the table of service URLs, and asks RESTVersionProvider for the server version first.
 * If the version result has no content, it returns a result that carries only that status.
 * Otherwise it reads a cache entry keyed by the version. On a miss it either requests the table
 * from the server or builds a hard-coded one, depending on what the version reports. Successful
 * results are cached per version unless the call bypasses the cache.
 */
package com.solrerix.rest.communication;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.data.ICache;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;

@Singleton
public class RESTURLProvider {
    
    /**
     * Relative path that is requested only when the version reports HasAppUrl.
     */
    final private static String _servicePath = "Shared/System/Urls/";

    public String _cacheKey = "URLCache";
	
	@Inject
	private RESTVersionProvider _restVersionProvider;
	
	@Inject
	ICache<RESTCallResult<URLInfoResult>> _cache;
	@Inject
	RequestExecutor _requestExecutor;
	@Inject
	IJSONConverterProvider _converterProvider;
	
	public void ClearCache(){
		// The key depends on the current version, so this clears only that version's entry.
		// Building the key also calls the version provider.
		_cache.ClearCache(GetVersionSpecificCacheKey());
	}

	public RESTCallResult<URLInfoResult> Get() throws NoNetworkException {
        return Get(false);
    }
	
	public RESTCallResult<URLInfoResult> Get(boolean bypassCache) throws NoNetworkException {
		// The version lookup always goes through its own cache, even when this call bypasses the
		// URL cache.
		RESTCallResult<VersionInfo> versionInfoResult = _restVersionProvider.Get();
		
		RESTCallResult<URLInfoResult> returnValue = null;
		if(versionInfoResult.Content == null){
			returnValue = new RESTCallResult<URLInfoResult>();
			// Only the status is copied; Content stays null.
			returnValue.statusCode = versionInfoResult.statusCode;
			return returnValue;
		}
        if(!bypassCache)
		    returnValue = _cache.ReadCache(GetVersionSpecificCacheKey());
		
		if(returnValue == null){
			// Ask the server for the URLs when its version supports it, otherwise use the hard coded values
			if(versionInfoResult.Content.HasAppUrl())
				returnValue = GetURLInfo(_servicePath);
			else
				returnValue = GetHardCodedURLInfo();
			
	        if(returnValue.isSuccess() && !bypassCache)
	            _cache.WriteCache(GetVersionSpecificCacheKey(), returnValue);
		}        
        return returnValue;
	}
	
	private String GetVersionSpecificCacheKey(){
		RESTCallResult<VersionInfo> versionInfoResult = _restVersionProvider.Get();
	
        // Example: LatestVersion 7.4 gives the key URLCache7.4, so a version change starts from an
        // empty entry.
        return _cacheKey + versionInfoResult.Content.LatestVersion ;
	}
	
	private RESTCallResult<URLInfoResult> GetHardCodedURLInfo(){
		RESTCallResult<URLInfoResult> returnValue = new RESTCallResult<URLInfoResult>();
		// A synthetic 200 status, so Get treats the table as a success and caches it.
		returnValue.statusCode = 200;
		URLInfoResult innerResult = new URLInfoResult();
		
		innerResult.BaseMaps = "GIS/Basemaps.svc/";
		innerResult.Dashboards = "UI/Dashboard.svc";
		innerResult.DeviceLocation = "Shared/DeviceLocation.svc";
		innerResult.Filters = "Shared/Filters.svc";
		innerResult.LogOut = "Users.svc/Logout";
		innerResult.Maps = "GIS/Maps.svc/";
		innerResult.MapServices = "GIS/MapServices.svc/";
		innerResult.Modules = "UI/Modules.svc/";
		innerResult.Offline = "Offline.svc";
		innerResult.Offlinejson = "Offlinejson.svc/";
		innerResult.Passwords = "Password.svc/";
		innerResult.Streets = "Shared/Streets.svc/";
		innerResult.SystemSettings = "Shared/SystemSettings.svc/";
		innerResult.WorkCategory = "Work/WorkCategory.svc/RelatedComponents/";
		
		returnValue.Content = innerResult;
		
		return returnValue;
	}
	
	private RESTCallResult<URLInfoResult> GetURLInfo(String url){
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = url;
		
		// Unlike the version requests, this request does not set DoNotAuthenticate.
		return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<URLInfoResult>(URLInfoResult.class, _converterProvider ));
	}
}
