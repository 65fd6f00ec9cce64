/*
 * Builds a URL query string from custom key/value pairs and from optional paging, filter,
 * view/search, sort and parent fields. GetQueryParamaters writes a leading '?', then each present
 * group followed by '&', and finally drops the last character. With nothing set, it returns an
 * empty string.
 */
package com.solrerix.rest.communication;

import java.util.HashMap;

public class QueryParameterBuilder {

	public String SortPropertyName;
	public String SortDirection;
	public Integer PageSize;
	public Integer PageNumber;
	public Integer ViewID;
	public String SearchString;
	public Integer FilterKeyId;
    public Integer ParentAutoNumber;
	
	/**
	 * Keys and values are appended without encoding, in HashMap iteration order.
	 */
	public final HashMap<String, String> CustomParamaters = new HashMap<String, String>();
	
	public String GetQueryParamaters(){
		
		StringBuilder builder = new StringBuilder();
		builder.append("?");
		
		if(CustomParamaters != null){
			for (String key : CustomParamaters.keySet()){
				builder.append(key);
				builder.append("=");
				builder.append(CustomParamaters.get(key));
				builder.append("&");
			}				
		}

		if(AddPaging(builder))
			builder.append("&");

		if(AddFilterKeyId(builder))
			builder.append("&");

		if(AddViewIDAndSearch(builder))
			builder.append("&");

		if(AddSort(builder))
			builder.append("&");

		if(AddParentID(builder))
			builder.append("&");
		
		//Trim trailing ampersand
		builder.setLength(builder.length() - 1);

		return builder.toString();
	}

	private boolean AddPaging(StringBuilder builder){
		// Paging needs both values. Example: PageSize 20 and PageNumber 3 give take=20&skip=40.
		if(PageSize != null && PageNumber != null){
			builder.append("take=" + PageSize);
			// When PageSize is 1 or less, only take is sent and no skip is added.
			if(PageSize > 1)
				builder.append("&skip=" + String.valueOf(PageSize * (PageNumber -1)));

			return true;
		}
		return false;
	}

	private boolean AddFilterKeyId(StringBuilder builder){
		// A zero or negative id counts as no filter.
		if(FilterKeyId != null && FilterKeyId > 0){
			builder.append("filterid=" + FilterKeyId);
			return true;
		}
		return false;
	}

	private boolean AddViewIDAndSearch(StringBuilder builder){
		// Both ViewID and SearchString are required; either one alone adds nothing.
		if(ViewID != null && SearchString != null){
			builder.append("ViewId=" + ViewID);
			builder.append("&Find=" + EncodeFind(SearchString));
			return true;
		}


		return false;
	}

	/**
	 * Encodes spaces and the characters that would split or end the query. Text that already went
	 * through HelperMethods.EncodeURLUnsafeCharacters keeps its escapes.
	 */
	public static String EncodeFind(String searchText){
		// Replacements run in order. '%' is not replaced, which is why earlier escapes survive;
		// for example, 'a b&c' becomes 'a%20b%26c'.
		return searchText.replace(" ", "%20").replace("&", "%26").replace("#", "%23").replace("+", "%2B").replace("=", "%3D");
	}

	private boolean AddSort(StringBuilder builder){
		if(SortDirection != null && SortPropertyName != null){
			// The space between the property and the direction is written as %20, for example
			// orderby=Name%20asc.
			builder.append("orderby=" + SortPropertyName + "%20" + SortDirection);
			return true;
		}

		return false;
	}

    private boolean AddParentID(StringBuilder builder){
        if(ParentAutoNumber != null){
            builder.append("ParentAutoNumber=" + ParentAutoNumber);
            return true;
        }

        return false;
    }
}
