package com.solrerix.rest.communication;

import android.text.TextUtils;

import com.solrerix.core.data.IDataPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Splits a URL into ServicePath, sub-paths, command and query parameters. getPath reassembles them
 * as ServicePath/sub/.../command?query.
 */
public class RestPathBuilder {
	private HashMap<String, String> _queryParams;
	private ArrayList<String> _subPath;
	public String ServicePath;
	private String _command;
	private QueryParameterBuilder parameterBuilder;
	
	public RestPathBuilder(String path){
		
		BreakApartPath(path);
	}
	
	/**
	 * adds a 'command' suffix to the rest service, 
	 * @param commandName    command name to make this appendable in multiple calls like the following,
	 * examples are Count, Filter.svc, etc
	 *
	 */
	public void AddCommand(String commandName){
		
		// Commands chain with a slash, so "Count" then "Filter" gives "Count/Filter".
		if(_command != null && !TextUtils.isEmpty(_command)){
			_command = EnsureEndsWithSlash(_command) + commandName;
		}else{
			_command = commandName;
		}
	}
	
	public String GetQueryParamaters(){
		StringBuilder queryParams = new StringBuilder(); 
		
		boolean isFirst = true;
		
		if(_queryParams != null){
			//add first separator, add rest as param separator
			queryParams.append("?");
		
			// HashMap order is unspecified, so parameter order in the output is not stable.
			for(String key : _queryParams.keySet()){
				if(!isFirst){
					queryParams.append("&");
				}
				
				isFirst = false;
				queryParams.append(key);
				queryParams.append("=");
				queryParams.append(_queryParams.get(key));
			}
		}
		
		// With no own parameters the builder string is appended unchanged. Otherwise every '?' in
		// it, including any inside values, becomes '&'.
		return (parameterBuilder == null || TextUtils.isEmpty(parameterBuilder.GetQueryParamaters())) ? queryParams.toString() : 
			isFirst ? queryParams.append(parameterBuilder.GetQueryParamaters()).toString() : 
				queryParams.append(parameterBuilder.GetQueryParamaters().replace('?', '&')).toString();
	}
	
	public TreeMap<String, String> GetQueryParameterTreeMap(){
		
		// Keys are case-insensitive. Builder parameters are added last and win on a clash, and
		// pairs without exactly one '=' are skipped.
		TreeMap<String, String> paramMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		
		if(_queryParams != null){
			paramMap.putAll(_queryParams);
		}
		
		if (parameterBuilder != null && !TextUtils.isEmpty(parameterBuilder.GetQueryParamaters())){
			String initial = parameterBuilder.GetQueryParamaters().replace('?', '&');
			for (String param : initial.split("&")){
				if (!TextUtils.isEmpty(param)){
					String[] keyValue = param.split("=");
					if (keyValue.length == 2)
						paramMap.put(keyValue[0], keyValue[1]);
				}
			}
		}
		
		return paramMap;
	}
	
	public void AddSubPath(String path){
		if(_subPath == null){
			_subPath = new ArrayList<String>();
		}
		_subPath.add(path);
	}
	
	public void AddPaging(IDataPager pager){
		AddPaging(pager.getPageSize(), pager.getPageNumber());
	}
	
	/**
	 * For example, pageSize 15 and pageNumber 3 give take=15&skip=30. Page 1 or lower omits skip.
	 */
	public void AddPaging(int pageSize, int pageNumber){
		AddQueryParam("take", String.valueOf(pageSize));
		if(pageNumber > 1){
			AddQueryParam("skip", String.valueOf(pageSize * (pageNumber - 1)));
		}
	}
	
	/**
	 * Only own parameters are cleared. A builder set through AddQueryParams is kept.
	 */
	public void ClearQueryParams(){
		_queryParams = null;
	}
	
	/**
	 * Replaces any earlier builder; only one is held.
	 */
	public void AddQueryParams(QueryParameterBuilder queryParams){
		parameterBuilder = queryParams;
	}
	
	/**
	 * A repeated field overwrites the earlier value.
	 */
	public void AddQueryParam(String field, String value){
		if(_queryParams == null){
			_queryParams = new HashMap<String, String>();
		}
		
		_queryParams.put(field, value);
	}
	
	/**
	 * Ensures string ends with a slash when creating the Url to avoid invalid path format
	 */
	public String EnsureEndsWithSlash(String path){
		if(path.endsWith("/")){
			return path;
		}else{
			return path + "/";
		}
	}
	
	/**
	 * Empty sub-paths are skipped, and the command gets no trailing slash.
	 */
	public String getPath(){
		StringBuilder path = new StringBuilder();
		
		if(ServicePath == null){
			throw new RuntimeException("Service DataUrl missing.");
		}
		
		path.append(EnsureEndsWithSlash(ServicePath));
		
		if(_subPath != null){
			for(String subPath : _subPath){
				if(!TextUtils.isEmpty(subPath)){
					path.append(EnsureEndsWithSlash(subPath));
				}
			}
		}
		
		if(_command != null && !TextUtils.isEmpty(_command) ){
			path.append(_command);
		}
		
		path.append(GetQueryParamaters());
		
		return path.toString();
	}
	
	@Override
	public String toString() {
		return this.getPath();
	}

	/**
	 * For example, "A/Items.svc/Count?take=15" gives ServicePath "A/Items.svc/", command "Count"
	 * and take=15. A later '?' acts as '&', and parameters without a value are dropped.
	 */
	public void BreakApartPath(String restPath) {
		String command = null; //there is no command by default
		if (restPath.contains("?")){
			int index = restPath.indexOf("?");
			String path = restPath.substring(0, index);
			String restQuery = restPath.substring(index+1);
			if (restQuery.contains("?")){
				restQuery = restQuery.replace("?", "&");
			}
			String[] params = restQuery.split("&");
			for (int i=0; i<params.length; i++){
				String[] pair = params[i].split("=", 2);
				if (pair.length > 1 && !TextUtils.isEmpty(pair[1]))
					AddQueryParam(pair[0], pair[1]);
			}
			
			ServicePath = path;
		}else{
			ServicePath = restPath;
		}
		
		//now we have to determine which of the last segments are the command name and which is the servicepath, first we will see whether it ends with .svc
		if(ServicePath.toLowerCase().endsWith(".svc")){
			//OK, we know we're safe at this path as this must be the service path
		}else{
			//oh, then we must find the portion which is the service path and which is the command
			String fullPath = ServicePath;
			// With no '/' the ServicePath is empty and the whole string becomes the command. A
			// trailing '/' leaves any earlier command in place.
			int indexOfStart = fullPath.lastIndexOf("/") + 1; 
			ServicePath = fullPath.substring(0, indexOfStart);
			command = fullPath.substring(indexOfStart);
			if(!TextUtils.isEmpty(command)){
				_command = command;
			}
		}
	}
}
