/*
 * Fetches module business objects from the REST service: a blank new object, one object by ID or
 * URL, lists of objects and object counts. Methods that start from a module ID first resolve that
 * module's DataUrl through ModuleProvider. If that lookup fails, they return a result that copies
 * its status and has no content. Otherwise they build a GET URL with RestPathBuilder and pass it,
 * together with a translator for single objects, lists or an integer, to RequestExecutor. Shorter
 * GetBy and GetCount overloads pass null for unused arguments and delegate to the full-parameter
 * variant.
 */
package com.solrerix.rest.core;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.data.IDataPager;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.QueryParameterBuilder;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.IntResponseTranslator;

import java.util.ArrayList;

@Singleton
public class ModuleBusinessObjectProvider
{	
	private ModuleProvider _moduleProvider;
	private RequestExecutor _requestExecutor;
	private Injector _injector;
	private IJSONConverterProvider _converterProvider;
	
	@Inject
	public ModuleBusinessObjectProvider(ModuleProvider moduleProvider, RequestExecutor requestExecutor, Injector injector, IJSONConverterProvider converterProvider)
	{						
		_moduleProvider = moduleProvider;
		_requestExecutor = requestExecutor;
		_injector = injector;
		_converterProvider = converterProvider;
	}
	
	/**
	 * ModuleNotInListException propagates when the module list loaded but has no module with this
	 * ID.
	 */
	public RESTCallResult<ModuleBusinessObject> GetNewRoot(int moduleID) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{		
		RESTCallResult<Module> moduleResult = _moduleProvider.GetModuleBy(moduleID);
		if (!moduleResult.isSuccess())
		{
			RESTCallResult<ModuleBusinessObject> failedResult = new RESTCallResult<ModuleBusinessObject>();
			failedResult.CopyAllButContent(moduleResult);
			return failedResult;
		}

		return GetNew(moduleResult.Content.DataUrl);
	}
	
	public RESTCallResult<ModuleBusinessObject> GetNew(String moduleURL) throws NoNetworkException
	{
		RestPathBuilder pb = new RestPathBuilder(moduleURL);
		// The "$new" command asks the service for a blank object of the module at moduleURL.
		pb.AddCommand("$new");
		 		
		RESTRequest rr = new RESTRequest();
		rr.RequestType = RESTRequest.Type.Get;
		rr.URL = pb.getPath();
				
		ModuleBusinessObjectJSONTranslator converter = new ModuleBusinessObjectJSONTranslator(_converterProvider);
				
		return _requestExecutor.Execute(rr, converter);		
	}
					
	/**
	 * Uses the same module lookup as GetNewRoot and appends the object ID as a path command under
	 * the module's DataUrl.
	 */
	public RESTCallResult<ModuleBusinessObject> GetByID(int moduleID, int id) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{
		RESTCallResult<Module> moduleResult = _moduleProvider.GetModuleBy(moduleID);
		if (!moduleResult.isSuccess())
		{
			RESTCallResult<ModuleBusinessObject> failedResult = new RESTCallResult<ModuleBusinessObject>();
			failedResult.CopyAllButContent(moduleResult);
			return failedResult;
		}

		RestPathBuilder pb = new RestPathBuilder(moduleResult.Content.DataUrl);
		pb.AddCommand(String.valueOf(id));
		 		
		RESTRequest rr = new RESTRequest();
		rr.RequestType = RESTRequest.Type.Get;
		rr.URL = pb.getPath();

		ModuleBusinessObjectJSONTranslator converter = new ModuleBusinessObjectJSONTranslator(_converterProvider);
				
		return _requestExecutor.Execute(rr, converter);
	}


	/**
	 * Uses dataURL as given, with no module lookup and no added segments or query parameters.
	 */
	public RESTCallResult<ModuleBusinessObject> GetByURL(String dataURL) throws NoNetworkException 
	{	
		RESTRequest rr = new RESTRequest();
		rr.RequestType = RESTRequest.Type.Get;
		rr.URL = dataURL;

		ModuleBusinessObjectJSONTranslator converter = new ModuleBusinessObjectJSONTranslator(_converterProvider);
				
		return _requestExecutor.Execute(rr, converter);
	}	
	

	/**
	 * The pager supplies page size and number, and it is dereferenced here, so it must not be
	 * null.
	 */
	public RESTCallResult<ArrayList<ModuleBusinessObject>> GetBy(int moduleID, String dataURL, IDataPager pager, Integer filterID, Integer viewID, String find, String sortPropertyName, String sortOrder) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{
		return GetBy(moduleID, dataURL, pager.getPageSize(), pager.getPageNumber(), filterID, viewID, find, sortPropertyName, sortOrder);
	}
				
	/**
	 * Take=MAX asks for all rows instead of one page; no module lookup is done here.
	 */
	public RESTCallResult<ArrayList<ModuleBusinessObject>> GetBy(String dataURL) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{		
		RestPathBuilder pb = new RestPathBuilder(dataURL);
		pb.AddQueryParam("Take", "MAX");
		 		
		RESTRequest rr = new RESTRequest();
		rr.RequestType = RESTRequest.Type.Get;
		rr.URL = pb.getPath();

		ModuleBusinessObjectListJSONTranslator converter = new ModuleBusinessObjectListJSONTranslator(_converterProvider);
				
		return _requestExecutor.Execute(rr, converter);
	}	
				
				
	/**
	 * A null dataURL triggers the module lookup to get the list URL; a non-null dataURL skips the
	 * lookup, so moduleID is then ignored. Null paging, filter, view, search and sort values are
	 * passed unchanged to AddParamatersToURL.
	 */
	public RESTCallResult<ArrayList<ModuleBusinessObject>> GetBy(int moduleID, String dataURL, Integer pageSize, Integer pageNumber, Integer filterID, Integer viewID, String find, String sortPropertyName, String sortOrder) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{	
		//Check if we need to get the url for the list.
		String listURL;
		if (dataURL == null)
		{
			RESTCallResult<Module> moduleResult = _moduleProvider.GetModuleBy(moduleID);
			if (!moduleResult.isSuccess())
			{
				RESTCallResult<ArrayList<ModuleBusinessObject>> failedResult = new RESTCallResult<ArrayList<ModuleBusinessObject>>();
				failedResult.CopyAllButContent(moduleResult);
				return failedResult;
			}
	
			listURL = moduleResult.Content.DataUrl;		
		}
		else
			listURL = dataURL;
		
		RESTRequest rr = new RESTRequest();
		rr.RequestType = RESTRequest.Type.Get;
		rr.URL = AddParamatersToURL(listURL, pageSize, pageNumber, filterID, viewID, find, sortPropertyName, sortOrder);
				
		ModuleBusinessObjectListJSONTranslator converter = new ModuleBusinessObjectListJSONTranslator(_converterProvider);
				
		return _requestExecutor.Execute(rr, converter);
	}	
	
	public RESTCallResult<ArrayList<ModuleBusinessObject>> GetBy(int moduleID) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{
		// Every optional argument is null, so the list URL comes from the module and
		// AddParamatersToURL receives only nulls.
		return GetBy(moduleID, null, null, null, null, null, null, null, null);
	}

				
	public RESTCallResult<ArrayList<ModuleBusinessObject>> GetBy(int moduleID, IDataPager pager) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{
		// Goes through the IDataPager overload, which unpacks the page size and number.
		return GetBy(moduleID, null, pager, null, null, null, null, null);
	}

				
	public RESTCallResult<ArrayList<ModuleBusinessObject>> GetBy(int moduleID, String dataURL, IDataPager pager) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{
		return GetBy(moduleID, dataURL, pager, null, null, null, null, null);
	}

	
	
	/**
	 * Unlike GetBy, this method always looks up the module, even when dataURL is given, so a
	 * failed module list fetch also fails the count.
	 */
	public RESTCallResult<Integer> GetCount(int moduleID, String dataURL, Integer filterID, Integer viewID, String find) throws NoNetworkException, ModuleProvider.ModuleNotInListException 
	{

		RESTCallResult<Module> moduleResult = _moduleProvider.GetModuleBy(moduleID);
		
		String listURL = dataURL;
		
		// Content is null-checked because this runs before the success check.
		if (dataURL == null && moduleResult.Content != null)
		{						
			listURL = moduleResult.Content.DataUrl;
		}
		
		if (!moduleResult.isSuccess())
		{
			RESTCallResult<Integer> failedResult = new RESTCallResult<Integer>();
			failedResult.CopyAllButContent(moduleResult);
			return failedResult;
		}
		
		RestPathBuilder pb = new RestPathBuilder(listURL);
		// The "$Count" command asks for a single number, which IntResponseTranslator reads.
		pb.AddCommand("$Count");
		
		// A filter is sent only for positive IDs, so a filterID of 0 adds no parameter.
		if (filterID != null && filterID > 0)
			pb.AddQueryParam("filterid", String.valueOf(filterID));
		
		// ViewId and Find are sent only together; a view without search text, or search text
		// without a view, adds neither. The text is escaped by HelperMethods before EncodeFind
		// processes it.
		if (viewID != null && find != null)
		{
			pb.AddQueryParam("ViewId", String.valueOf(viewID));
			pb.AddQueryParam("Find", QueryParameterBuilder.EncodeFind(HelperMethods.EncodeURLUnsafeCharacters(find)));
		}
		 		
		RESTRequest rr = new RESTRequest();
		rr.RequestType = RESTRequest.Type.Get;
		rr.URL = pb.getPath();

		IntResponseTranslator converter = new IntResponseTranslator(_converterProvider);
				
		return _requestExecutor.Execute(rr, converter);
	}	
	
	
	public RESTCallResult<Integer> GetCount(int moduleID, String dataURL) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{
		return GetCount(moduleID, dataURL, null, null, null);
	}
	
	public RESTCallResult<Integer> GetCount(int moduleID) throws NoNetworkException, ModuleProvider.ModuleNotInListException
	{
		return GetCount(moduleID, null, null, null, null);
	}
	
	private ArrayList<Integer> ConvertToArrayList(int... array) {
	    ArrayList<Integer> list = new ArrayList<Integer>();
	    for (int i = 0; i < array.length; i++) {
	        list.add(array[i]);
	    }
	    return list;
	}
	
	/**
	 * Copies the paging, filter, view, search and sort values into a QueryParameterBuilder, and
	 * RestPathBuilder appends them to url. Only the search text is pre-encoded here.
	 * QueryParameterBuilder decides how null fields appear in the query.
	 */
	public static String AddParamatersToURL(String url, Integer pageSize, Integer pageNumber, Integer filterID, Integer viewID, String find, String sortPropertyName, String sortOrder)
	{
		RestPathBuilder pb = new RestPathBuilder(url);
		
		QueryParameterBuilder qpb = new QueryParameterBuilder();

		qpb.PageSize = pageSize;
		qpb.PageNumber = pageNumber;
		qpb.FilterKeyId = filterID;
		qpb.ViewID = viewID;
		qpb.SearchString = HelperMethods.EncodeURLUnsafeCharacters(find);
		qpb.SortDirection = sortOrder;
		qpb.SortPropertyName = sortPropertyName;
		pb.AddQueryParams(qpb);
		
		return pb.getPath();	
	}
}
