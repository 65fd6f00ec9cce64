/*
 * Reads and sends device location tracking through the REST layer, using Guice-injected fields
 * that must be set before either method is called. Both methods first ask resturlProvider for the
 * URL info and, when its Content is null, hand that result straight back instead of making a
 * request. Otherwise the DeviceLocation base URL is used: GetTracking issues a GET to
 * DeviceLocation + "/Config" and maps the JSON to a LocationTrackingView, while SendTracking
 * issues an Add request carrying the position as query parameters and expects no response body.
 */
package com.solrerix.rest.views;

import com.google.inject.Inject;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.NoContentResponseTranslator;

import java.net.URLEncoder;

public class LocationTrackingViewProvider
{

	public LocationTrackingViewProvider()
	{}

	@Inject
	RequestExecutor _requestExecutor;

	@Inject
	RESTURLProvider		resturlProvider;


	@Inject
	IJSONConverterProvider _converterProvider;

	public RESTCallResult<LocationTrackingView> GetTracking() throws NoNetworkException
	{
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		final RESTCallResult<URLInfoResult> result = resturlProvider.Get();
		// The returned result keeps the URL lookup's status; the raw cast only changes its
		// declared type, so its Content is null.
		if (result.Content == null)
			return (RESTCallResult) result;

		request.URL = result.Content.DeviceLocation + "/Config";

		return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<LocationTrackingView>(LocationTrackingView.class, _converterProvider));
	}

	public RESTCallResult SendTracking(String lat, String longitude, String deviceId, String accuracy) throws NoNetworkException
	{
		final RESTCallResult<URLInfoResult> result = resturlProvider.Get();
		if (result.Content == null)
			return result;

		RestPathBuilder pathBuilder = new RestPathBuilder(result.Content.DeviceLocation);

		pathBuilder.AddQueryParam("Lat", lat);
		pathBuilder.AddQueryParam("Long", longitude);
		// Only the device id is URL-encoded here; the latitude, longitude and accuracy strings go
		// to the builder as given.
		pathBuilder.AddQueryParam("DeviceId", URLEncoder.encode(deviceId));
		pathBuilder.AddQueryParam("Accuracy", accuracy);
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Add;
		request.URL = pathBuilder.getPath();

		return _requestExecutor.Execute(request, new NoContentResponseTranslator(_converterProvider));

	}
}
