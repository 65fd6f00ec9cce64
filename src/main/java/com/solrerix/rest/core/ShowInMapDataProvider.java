/*
 * Fetches data for showing records on a map: the assets of a work order, and per map the assets,
 * XY points and addresses of one record. The three per-map calls share one pattern: take the Maps
 * base URL from RESTURLProvider, add the map ID and ShowInMap segment, add a kind segment and
 * json, pass module and record IDs as query parameters, then drop the slash after json. Each call
 * runs through the RequestExecutor with a list translator for its result type.
 */
package com.solrerix.rest.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.URLInfoResult;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;

import java.util.ArrayList;

@Singleton
public class ShowInMapDataProvider
{
	@Inject
	RESTURLProvider resturlProvider;

	private RequestExecutor _requestExecutor;
	private IJSONConverterProvider _converterProvider;
	/**
	 * The {0} placeholder is replaced by plain text substitution; map ID 12 gives "12/ShowInMap/".
	 */
	private static final String formatablePath = "{0}/ShowInMap/"; 		// {0} == MapID

	@Inject
	public ShowInMapDataProvider(RequestExecutor requestExecutor, IJSONConverterProvider converterProvider)
	{
		_requestExecutor = requestExecutor;
		_converterProvider = converterProvider;
	}

	public RESTCallResult<ArrayList<ModuleBusinessObject>> GetWorkOrderAssets(int workOrderAutoNumber, VersionInfo verInfo)
	{
		// The work order number is part of the path, e.g. 55 gives
		// "Work/WorkOrder/55/WorkOrderAssetList/".
		RestPathBuilder pathBuilder = new RestPathBuilder("Work/WorkOrder/" + workOrderAutoNumber + "/WorkOrderAssetList/");

		RESTRequest request = new RESTRequest();

		RestPathBuilder rpb = new RestPathBuilder(pathBuilder.getPath());
		rpb.AddQueryParam("format", "json");
		// Servers whose VersionInfo supports it are asked for Take=Everything; others get
		// Take=MAX.
		if (verInfo.SupportsTakeEverything())
			rpb.AddQueryParam("Take", "Everything");
		else
			rpb.AddQueryParam("Take", "MAX");

		request.RequestType = RESTRequest.Type.Get;
		request.URL = rpb.getPath();

		// Logging of this request is switched off when the server lacks inline map editing
		// support.
		request.DoNotLog = !verInfo.SupportsInlineMapEditing();

		return _requestExecutor.Execute(request, new ModuleBusinessObjectListJSONTranslator(_converterProvider), true);
	}

	public RESTCallResult<ArrayList<ShowInMapAssetData>> GetAssetsByID(int mapID, int moduleID, int id) throws NoNetworkException
	{
		// Each call looks up the Maps base URL again through RESTURLProvider before building the
		// path.
		URLInfoResult result = resturlProvider.Get().Content;
		String path = result.Maps + formatablePath.replace("{0}", String.valueOf(mapID));

		RestPathBuilder addressUriBuilder = new RestPathBuilder(path);
		addressUriBuilder.AddSubPath("Assets");
		addressUriBuilder.AddSubPath("json");
		addressUriBuilder.AddQueryParam("ModuleId", String.valueOf(moduleID));
		addressUriBuilder.AddQueryParam("RecordId", String.valueOf(id));

		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = addressUriBuilder.getPath();
		// Remove the slash that follows "json"
		request.URL = (request.URL.replace("json/", "json"));

		return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<ShowInMapAssetData>(ShowInMapAssetData.class, _converterProvider), true);
	}

	public RESTCallResult<ArrayList<ShowInMapXYData>> GetXYLocationsByID(int mapID, int moduleID, int id) throws NoNetworkException
	{
		URLInfoResult result = resturlProvider.Get().Content;
		String path = result.Maps + formatablePath.replace("{0}", String.valueOf(mapID));

		RestPathBuilder addressUriBuilder = new RestPathBuilder(path);
		// Only the kind segment, XYs, and the result type differ from GetAssetsByID.
		addressUriBuilder.AddSubPath("XYs");
		addressUriBuilder.AddSubPath("json");
		addressUriBuilder.AddQueryParam("ModuleId", String.valueOf(moduleID));
		addressUriBuilder.AddQueryParam("RecordId", String.valueOf(id));

		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = addressUriBuilder.getPath();
		// Same slash removal as in GetAssetsByID.
		request.URL = (request.URL.replace("json/", "json"));

		return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<ShowInMapXYData>(ShowInMapXYData.class, _converterProvider), true);
	}

	public RESTCallResult<ArrayList<ShowInMapAddressData>> GetAddressLocationsByID(int mapID, int moduleID, int id) throws NoNetworkException
	{
		URLInfoResult result = resturlProvider.Get().Content;
		String path = result.Maps + formatablePath.replace("{0}", String.valueOf(mapID));

		RestPathBuilder addressUriBuilder = new RestPathBuilder(path);
		// Only the Addresses segment and the ShowInMapAddressData result type differ from
		// GetAssetsByID.
		addressUriBuilder.AddSubPath("Addresses");
		addressUriBuilder.AddSubPath("json");
		addressUriBuilder.AddQueryParam("ModuleId", String.valueOf(moduleID));
		addressUriBuilder.AddQueryParam("RecordId", String.valueOf(id));

		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = addressUriBuilder.getPath();
		request.URL = (request.URL.replace("json/", "json"));

		return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<ShowInMapAddressData>(ShowInMapAddressData.class, _converterProvider), true);
	}

}
