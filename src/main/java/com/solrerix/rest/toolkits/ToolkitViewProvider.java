/*
 * Sends the tool requests over REST through the injected executor: counting the records a tool
 * would affect, fetching a tool's form, and running a tool with or without a JSON body. Each
 * overload that takes selectedIds appends them to the url as a SelectedIds query parameter. All of
 * them except the count overload then delegate to the overload that takes only a url. Count
 * responses go through an integer translator, and the others go through a JSON translator for the
 * expected view type.
 */
package com.solrerix.rest.toolkits;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTVersionProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.VersionInfo;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.IntResponseTranslator;

import java.util.ArrayList;

public class ToolkitViewProvider
{
	@Inject
	RequestExecutor _requestExecutor;
	
	@Inject
	RESTVersionProvider _restVersionProvider;
	
	@Inject
	IJSONConverterProvider _converterProvider;
	
	public ToolkitViewProvider()
	{
	}
	
	public RESTCallResult<Integer> GetNumberOfAffectedRecords(String url)
	{
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = url;
		
		RESTCallResult<Integer> result = _requestExecutor.Execute(request, new IntResponseTranslator(_converterProvider));
		
		return result;
	}
	
	/**
	 * Builds the id list by hand. For ids [3, 7] the URL ends in "?SelectedIds=3,7", because a
	 * comma follows every id except the last. This is the same text TextUtils.join gives the other
	 * overloads. An empty list leaves "?SelectedIds=" with no value.
	 */
	public RESTCallResult<Integer> GetNumberOfAffectedRecords(String url, ArrayList<Integer> selectedIds)
	{
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		// The url must not already hold a query string, or a second question mark would be added.
		request.URL = url + "?SelectedIds=";
		
		int index = 0;
		for (int i : selectedIds)
		{
			request.URL += i;
			if (index < selectedIds.size() - 1)
			{
				request.URL += ",";
			}
			index++;
		}
		
		RESTCallResult<Integer> result = _requestExecutor.Execute(request, new IntResponseTranslator(_converterProvider));
		
		return result;
	}
	
	public RESTCallResult<ToolResponseView> RunToolWithoutSerialization(String url, ArrayList<Integer> selectedIds)
	{
		return RunToolWithoutSerialization(url + "?SelectedIds=" + TextUtils.join(",", selectedIds));
	}
	
	public RESTCallResult<ToolResponseView> RunToolWithoutSerialization(String url)
	{
		RESTRequest request = new RESTRequest();
		// Running a tool uses the Add request type, unlike the Get used for counts and forms.
		request.RequestType = RESTRequest.Type.Add;
		request.URL = url;
		
		CommonObjectJSONTranslator<ToolResponseView> translator = new CommonObjectJSONTranslator<ToolResponseView>(ToolResponseView.class, _converterProvider);
		RESTCallResult<ToolResponseView> result = _requestExecutor.Execute(request, translator);
		
		return result;
	}
	
	public RESTCallResult<ToolkitUIView> GetToolUI(String url, ArrayList<Integer> selectedIds)
	{
		return GetToolUI(url + "?SelectedIds=" + TextUtils.join(",", selectedIds));
	}
	
	public RESTCallResult<ToolkitUIView> GetToolUI(String url)
	{
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = url;
		
		CommonObjectJSONTranslator<ToolkitUIView> translator = new CommonObjectJSONTranslator<ToolkitUIView>(ToolkitUIView.class, _converterProvider);
		RESTCallResult<ToolkitUIView> result = _requestExecutor.Execute(request, translator);
		
		return result;
	}
	
	public RESTCallResult<ToolResponseView> RunToolWithSerialization(String url, ArrayList<Integer> selectedIds, ArrayList<ToolkitSaveResponse> data)
	{
		return RunToolWithSerialization(url + "?SelectedIds=" + TextUtils.join(",", selectedIds), data);
	}
	
	public RESTCallResult<ToolResponseView> RunToolWithSerialization(String url, ArrayList<ToolkitSaveResponse> data)
	{
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Add;
		request.URL = url;
		
		// Version info is fetched through the version provider on each run and cast to
		// VersionInfo. JSONSerialize changes the items in data in place.
		request.JSONBody = ToolkitSaveResponse.JSONSerialize(data, (VersionInfo) _restVersionProvider.Get().Content);
		
		CommonObjectJSONTranslator<ToolResponseView> translator = new CommonObjectJSONTranslator<ToolResponseView>(ToolResponseView.class, _converterProvider);
		RESTCallResult<ToolResponseView> result = _requestExecutor.Execute(request, translator);
		
		return result;
	}
}
