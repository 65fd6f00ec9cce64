/*
 * Singleton that fetches module view definitions through the injected request executor. The int
 * overload looks up the module, returns its failure status or throws when the module has no
 * default view URL, then chains through the Module overload to the String overload. The String
 * overload issues a GET and maps the JSON to one ModuleView. GetChildrenFor does the same for a
 * list. GetConditionallyUnavailableTools builds a query string from selected ids and a parent id
 * and reads back a list of strings.
 */
package com.solrerix.rest.views;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.rest.core.ModuleProvider;

import java.util.ArrayList;

@Singleton
public class ModuleViewProvider
{
	@Inject
	ModuleProvider		_moduleProvider;

	@Inject
	RequestExecutor _requestExecutor;

	@Inject
	IJSONConverterProvider _converterProvider;


	public RESTCallResult<ModuleView> GetViewFor(int moduleId) throws ModuleProvider.ModuleNotInListException, NoDefaultViewException
	{
		RESTCallResult<com.solrerix.rest.core.Module> moduleResult = _moduleProvider.GetModuleBy(moduleId);
		if (!moduleResult.isSuccess())
		{
			RESTCallResult<ModuleView> outerResult = new RESTCallResult<ModuleView>();
			// The module and view results have different content types, so only the status is
			// copied and Content stays null.
			outerResult.CopyAllButContent(moduleResult);
			return outerResult;
		}
		else
		{
			if (moduleResult.Content.DefaultViewDefinitionUrl == null)
			{
				// A missing URL is thrown rather than returned as a failed result, so callers must
				// catch it separately from network failures.
				throw new NoDefaultViewException();
			}
			else
			{
				return this.GetViewFor(moduleResult.Content);
			}
		}
	}

	public RESTCallResult<ModuleView> GetViewFor(com.solrerix.rest.core.Module module)
	{
		return GetViewFor(module.DefaultViewDefinitionUrl);
	}

	public RESTCallResult<ModuleView> GetViewFor(String url)
	{
		RESTRequest fetchRequest = new RESTRequest();
		fetchRequest.RequestType = RESTRequest.Type.Get;
		fetchRequest.URL = url;

		CommonObjectJSONTranslator<ModuleView> translator = new CommonObjectJSONTranslator<ModuleView>(ModuleView.class, _converterProvider);
		return _requestExecutor.Execute(fetchRequest, translator);
	}

	public RESTCallResult<ArrayList<ModuleView>> GetChildrenFor(String url)
	{
		RESTRequest fetchRequest = new RESTRequest();
		fetchRequest.RequestType = RESTRequest.Type.Get;
		fetchRequest.URL = url;

		CommonObjectListJSONTranslator<ModuleView> translator = new CommonObjectListJSONTranslator<ModuleView>(ModuleView.class, _converterProvider);
		return _requestExecutor.Execute(fetchRequest, translator);
	}

	public RESTCallResult<ArrayList<String>> GetConditionallyUnavailableTools(String baseUrl, ArrayList<Integer> selectedIds, Integer parentId)
	{
		RESTRequest fetchRequest = new RESTRequest();
		fetchRequest.RequestType = RESTRequest.Type.Get;
		fetchRequest.URL = baseUrl;

		boolean firstParamAppended = false;
		// Null and empty lists are treated alike. For example, base "u", ids [3, 7] and parent 5
		// give "u?SelectedIds=3,7&ParentID=5", while no ids and a null parent leave the URL
		// unchanged.
		if (selectedIds != null && selectedIds.size() > 0)
		{
			int index = 0;
			// Each element is unboxed to int, so a null entry in the list throws
			// NullPointerException.
			for (int selectedId : selectedIds)
			{
				if (!firstParamAppended)
				{
					firstParamAppended = true;
					fetchRequest.URL += "?SelectedIds=";
				}
				fetchRequest.URL += selectedId;
				// A comma goes between ids but not after the last one.
				if (index < selectedIds.size() - 1)
					fetchRequest.URL += ",";
				index++;
			}
		}

		if (parentId != null)
		{
			// Uses "&" when SelectedIds already opened the query string, otherwise "?".
			if (firstParamAppended)
				fetchRequest.URL += "&";
			else
				fetchRequest.URL += "?";

			fetchRequest.URL += "ParentID=" + parentId;
		}

		return _requestExecutor.Execute(fetchRequest, new CommonObjectListJSONTranslator<String>(String.class, _converterProvider));
	}
}
