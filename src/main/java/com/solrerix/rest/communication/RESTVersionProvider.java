/*
 * Fetches the server's version info and serves a cached copy when allowed. On a miss it tries the
 * primary endpoint, and tries a backup endpoint if the primary returns 404. If both return 404, it
 * builds a default result with version 7.4 and status 200. Successful results are cached under one
 * fixed key unless the call bypasses the cache.
 */
package com.solrerix.rest.communication;

import com.google.inject.Inject;
import com.solrerix.core.data.ICache;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;

public class RESTVersionProvider {
	
	final private static String _servicePath = "Shared/VersionInfo/current";
	final private static String _backupServicePath = "Shared/VersionInfo.svc/current"; 

	public String _cacheKey = "VersionCache";
	
	private RequestExecutor _requestExecutor;
	
	@Inject
	ICache<RESTCallResult<VersionInfo>> _cache;
	
	@Inject
	IJSONConverterProvider _converterProvider;
	
	@Inject
	RESTVersionProvider(RequestExecutor requestExecutor){
		_requestExecutor = requestExecutor;
	}
	
	public void ClearCache(){
		// Clears only the single fixed version key; RESTURLProvider keeps its entries under
		// separate keys.
		_cache.ClearCache(_cacheKey);
	}
	
	public RESTCallResult<VersionInfo> Get() throws NoNetworkException {
		return Get(false);
	}
	
	public RESTCallResult<VersionInfo> Get(boolean bypassCache) throws NoNetworkException {
	    RESTCallResult<VersionInfo> returnValue = null;
	    if(!bypassCache) {
            returnValue = _cache.ReadCache(_cacheKey);
        }
		
		if(returnValue == null){

			RESTRequest request = new RESTRequest();
			request.RequestType = RESTRequest.Type.Get;
			request.URL = _servicePath;
			request.DoNotAuthenticate = true;

			// The primary attempt sets DoNotLog; the backup attempt does not.
			returnValue = GetVersionInfo(_servicePath, true);

			if(returnValue.statusCode == 404)
				returnValue = GetVersionInfo(_backupServicePath, false);

			// Neither endpoint exists: fall back to a default version with a successful status
			if(returnValue.statusCode == 404){
				returnValue = new RESTCallResult<VersionInfo>();
				returnValue.statusCode = 200;
				returnValue.Content = new VersionInfo();
				returnValue.Content.LatestVersion = (double)7.4;
			}

			// Failures other than 404, such as 500, are returned but not cached, so the next call
			// asks the server again.
			if(returnValue.isSuccess() && !bypassCache)
				_cache.WriteCache(_cacheKey, returnValue);
		}
		
		return returnValue;
		
	}
	
	private RESTCallResult<VersionInfo> GetVersionInfo(String url, boolean doNotLog){
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = url;
		request.DoNotAuthenticate = true;
		request.DoNotLog = doNotLog;
		
		return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<VersionInfo>(VersionInfo.class, _converterProvider ));
	}
}
