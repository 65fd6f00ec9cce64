/*
 * Builds REST requests for the CreateWorkOrder and CreateRequest tool services and for a module's
 * available view links, then sends each through the injected executor with a JSON translator. The
 * two create calls choose between two service paths using the server's VersionInfo. All paths come
 * from the constants at the bottom of the class.
 */
package com.solrerix.tablet2.providers;

import com.google.inject.Inject;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.rest.views.ViewOpenLink;

import java.util.ArrayList;
import java.util.List;

public class CreateWorkOrderProvider
{
	/**
	 * Set once by the injected constructor; every request in this class is sent through it.
	 */
	private RequestExecutor _requestExecutor;
	/**
	 * Field-injected, so it is filled after construction; it is passed to each translator built
	 * below.
	 */
	@Inject
	IJSONConverterProvider _converterProvider;

	@Inject
	CreateWorkOrderProvider(RequestExecutor requestExecutor){
		_requestExecutor = requestExecutor;
	}

	/**
	 * For non-interactive conversions of requests to work order.
	 * Picks the service path matching the given version.
	 * @param incidentID IDs of the requests we are converting.
	 * @return A CommandResponse object.
	 */
	public RESTCallResult<CommandResponse> CreateWorkOrderFor(int moduleID, List<Integer> incidentID, VersionInfo version) throws NoNetworkException {
		String servicePath = _servicePathForWorkOrder;

		// Servers whose version requires it get the ".svc" form of the path, e.g.
		// Work/Tools.svc/CreateWorkOrder instead of Work/Tools/CreateWorkOrder.
		if(version.RequiresSVC())
			servicePath = _servicePathForWorkOrderWithSVC;

		RestPathBuilder pathBuilder = new RestPathBuilder(servicePath);

		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Add;
		request.URL = pathBuilder.getPath();
		// The query is appended directly to the builder's path, so with moduleID 3 the URL ends in
		// json?ModuleId=3&IdList= before the IDs are added.
		request.URL = request.URL+"json?ModuleId="+moduleID+"&IdList=";
		// tempInt counts the IDs written so far, so a comma follows every ID but the last: IDs [5,
		// 9, 12] give IdList=5,9,12. A single ID gets no comma, and an empty list leaves IdList
		// empty.
		int tempInt = 0;
		for(int id : incidentID) {
			request.URL += id;
			if(tempInt<incidentID.size()-1)
				request.URL += ",";
			tempInt++;
		}
		// The reply is read as a single CommandResponse; a NoNetworkException from the executor
		// passes on to the caller.
		return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<CommandResponse>(CommandResponse.class, _converterProvider));
	}

	/**
	 * For non-interactive conversions of a single request to work order.
	 * Picks the service path matching the given version.
	 * @param incidentID ID of the request we are converting.
	 * @return A CommandResponse object.
	 */
	public RESTCallResult<CommandResponse> CreateRequestFor(int moduleID, int incidentID, VersionInfo version) throws NoNetworkException {
		String servicePath = _servicePathForRequest;

		if (version.RequiresSVC())
			servicePath = _servicePathForRequestWithSVC;

		RestPathBuilder pathBuilder = new RestPathBuilder(servicePath);

		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Add;
		request.URL = pathBuilder.getPath();
		// Only one ID is sent, as Id rather than IdList: moduleID 3 and incidentID 5 give
		// json?ModuleId=3&Id=5.
		request.URL = request.URL + "json?ModuleId=" + moduleID + "&Id=" + incidentID;
		return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<CommandResponse>(CommandResponse.class, _converterProvider));
	}

	public RESTCallResult<ArrayList<ViewOpenLink>> RetrievePossibleViews(int moduleID) throws NoNetworkException{
		RestPathBuilder pathBuilder = new RestPathBuilder(_servicePathForAvailableViews);

		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		// A plain GET with the module in the path: module 4 gives the builder's path followed by
		// /4/. The reply is read as a list of ViewOpenLink.
		request.URL = pathBuilder.getPath() + "/" + moduleID + "/";
		return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<ViewOpenLink>(ViewOpenLink.class, _converterProvider));
	}


	/**
	 * Relative service paths. Each .svc pair differs only in that segment and is chosen by
	 * VersionInfo.RequiresSVC().
	 */
	private static final String _servicePathForWorkOrder = "Work/Tools/CreateWorkOrder";
	private static final String _servicePathForWorkOrderWithSVC = "Work/Tools.svc/CreateWorkOrder";
	private static final String _servicePathForRequest = "Work/Tools/CreateRequest";
	private static final String _servicePathForRequestWithSVC = "Work/Tools.svc/CreateRequest";
	private static final String _servicePathForAvailableViews = "Shared/Views/AvailableLinks";
}
