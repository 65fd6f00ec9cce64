/*
 * Reads server settings and system information. GetSettingByName fetches one setting by name from
 * the SystemSettings base URL and keeps each successful result in a static map shared by all
 * instances, so later calls for the same name skip the request. GetSystemInformation and
 * GetSAMLLoginPageUrl run without authentication and build their URLs with a format=json query
 * parameter.
 */
package com.solrerix.rest.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.data.ClearableClientCache;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.SystemInformation;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.StringResponseTranslator;

import java.util.HashMap;

@Singleton
public class SystemSettingProvider
{
	/**
	 * Setting names that can be passed to GetSettingByName.
	 */
	public static final String WORKORDERVIEWTOOPENPOPUP = "WorkOrderViewToOpenPopup";
	public static final String OPERATIONALWKID = "OperationalWKID";
	public static final String MAXDOCSIZEFORUPLOADINTERNAL = "MaxDocSizeForUploadInternal";
	public static final String STREETNAMEFIELDINLOCATOR = "StreetNameFieldInLocator";

	@Inject
	IJSONConverterProvider _converterProvider;

	@Inject
	RequestExecutor _requestExecutor;

	@Inject RESTURLProvider resturlProvider;

	/**
	 * Static, so the map is shared by every instance; a null Cache means no map exists yet.
	 */
	private final static ClearableClientCache<HashMap<String, RESTCallResult<String>>> _cache = new ClearableClientCache<HashMap<String, RESTCallResult<String>>>();

	private static final String SYSTEMINFORMATIONURL = "Shared/SystemInformation/";

	public RESTCallResult<String> GetSettingByName(String settingName) throws NoNetworkException
	{
		// The first successful lookup creates the map; a failed result is returned at once and
		// never stored, so the next call tries again.
		if (_cache.Cache == null)
		{
			RESTRequest request = new RESTRequest();
			request.RequestType = RESTRequest.Type.Get;
			// The setting name is appended to the SystemSettings base URL as is.
			request.URL = resturlProvider.Get().Content.SystemSettings + settingName;

			RESTCallResult<String> result = _requestExecutor.Execute(request, new StringResponseTranslator(_converterProvider));
			if (!result.isSuccess())
				return result;

			HashMap<String, RESTCallResult<String>> dict = new HashMap<String, RESTCallResult<String>>();
			dict.put(settingName, result);

			_cache.Cache = dict;
		}
		else
		{
			// A name missing from the map is fetched and added; names already present are answered
			// from the map without a request.
			if (_cache.Cache.get(settingName) == null)
			{
				RESTRequest request = new RESTRequest();
				request.RequestType = RESTRequest.Type.Get;
				request.URL = resturlProvider.Get().Content.SystemSettings + settingName;

				RESTCallResult<String> result = _requestExecutor.Execute(request, new StringResponseTranslator(_converterProvider));

				if (!result.isSuccess())
					return result;

				HashMap<String, RESTCallResult<String>> dict = new HashMap<String, RESTCallResult<String>>();
				dict.put(settingName, result);

				_cache.Cache.put(settingName, result);
			}
		}

		// Whichever branch ran, the result for settingName is now in the map.
		return _cache.Cache.get(settingName);
	}

	public RESTCallResult<SystemInformation> GetSystemInformation() throws NoNetworkException
	{
		RESTRequest request = new RESTRequest();
		RestPathBuilder rpb = new RestPathBuilder(SYSTEMINFORMATIONURL);
		rpb.AddQueryParam("format", "json");
		request.RequestType = RESTRequest.Type.Get;
		request.DoNotAuthenticate = true;
		request.URL = rpb.getPath();

		return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<SystemInformation>(SystemInformation.class, _converterProvider));
	}

	public RESTCallResult<String> GetSAMLLoginPageUrl(String redirectUrl, String deviceName) throws NoNetworkException
	{
		RESTRequest request = new RESTRequest();
		// The redirect URL gets format, client and device query parameters; deviceName is passed
		// as given.
		RestPathBuilder rpb = new RestPathBuilder(redirectUrl);
		rpb.AddQueryParam("format", "json");
		rpb.AddQueryParam("client", "lucitymobileappandroid");
		rpb.AddQueryParam("device", deviceName);
		request.RequestType = RESTRequest.Type.Get;
		request.DoNotAuthenticate = true;
		request.URL = rpb.getPath();

		return _requestExecutor.Execute(request, new StringResponseTranslator(_converterProvider));
	}
}
