/*
 * Builds GET requests for code-and-description lookup lists and translates the replies. The list
 * methods return CodedValue items, optionally paged, sorted by type and filtered by a starting
 * prefix. The count methods append a $Count command and read a single integer. A count call pairs
 * with a list call when both use the same URL and prefix, which lets a caller size paging.
 */
package com.solrerix.rest.lookups;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.data.IDataPager;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.rest.communication.translation.IntResponseTranslator;

import java.util.ArrayList;

@Singleton
public class CodedValueProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RequestExecutor _requestExecutor;

    // returns a list of CodedValue
    public RESTCallResult<ArrayList<CodedValue>> GetFor(String url) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = url;

        return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<>(CodedValue.class, _converterProvider));
    }

    // returns a count <= pager page size
    public RESTCallResult<ArrayList<CodedValue>> GetFor(String url, IDataPager pager, String prefixFilter, boolean orderBy) throws NoNetworkException {
        // The query below is built up on this path in the order paging, then ordering, then
        // prefix.
        RestPathBuilder path = new RestPathBuilder(url);

        // A null or empty prefix both mean no filter, so no StartsWith parameter is sent.
        boolean hasSearch = prefixFilter != null && !prefixFilter.isEmpty();

        // With a null pager, no paging parameters are added and the server decides how many rows
        // come back.
        if (pager != null) {
            path.AddPaging(pager);
        }
        if(orderBy) {
            // The value already holds an encoded space, so it goes out as "Type%20asc", sorting by
            // type ascending.
            path.AddQueryParam("OrderBy", "Type%20asc");
        }
        if(hasSearch) {
            path.AddQueryParam("StartsWith", prefixFilter);
        }

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = path.getPath();

        return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<>(CodedValue.class, _converterProvider));
    }

    // returns $count
    public RESTCallResult<Integer> GetCount(String url) throws NoNetworkException {

        RestPathBuilder path = new RestPathBuilder(url);
        // $Count is added as a command on the base URL before any query, so the reply is one
        // integer, not a list.
        path.AddCommand("$Count");

        RESTRequest request = new RESTRequest();

        request.RequestType = RESTRequest.Type.Get;
        request.URL = path.getPath();

        return _requestExecutor.Execute(request, new IntResponseTranslator(_converterProvider));
    }

    // returns $count - prefixFilter
    public RESTCallResult<Integer> GetCount(String url, String prefixFilter) throws NoNetworkException {

        RestPathBuilder path = new RestPathBuilder(url);
        path.AddCommand("$Count");

        // This uses the same null-or-empty rule as the paged GetFor, so the count matches a
        // filtered list fetched with the same prefix.
        boolean hasSearch = prefixFilter != null && !prefixFilter.isEmpty();
        if (hasSearch) {
            path.AddQueryParam("StartsWith", prefixFilter);
        }

        RESTRequest request = new RESTRequest();

        request.RequestType = RESTRequest.Type.Get;
        request.URL = path.getPath();

        return _requestExecutor.Execute(request, new IntResponseTranslator(_converterProvider));
    }
}
