/*
 * Fetches offline data for a set of ids from the offline JSON endpoint. The ids are joined into a
 * comma-separated DataDrillIds query parameter on the path that RESTURLProvider supplies.
 * RequestExecutor sends a Get request and translates the response into an OfflineData. The varargs
 * overload copies its arguments into a list and delegates to the list version.
 */
package com.solrerix.rest.offline;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RESTURLProvider;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;

import java.util.ArrayList;
import java.util.Arrays;

@Singleton
public class OfflineDataProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RESTURLProvider resturlProvider;
    @Inject
    RequestExecutor _requestExecutor;


    public RESTCallResult<OfflineData> GetFor(ArrayList<Integer> ids) throws NoNetworkException {
        String idString = "";

        // Commas go only between ids, so [3, 7, 12] gives "3,7,12". An empty list gives an empty
        // parameter value.
        for(int idx = 0; idx < ids.size(); idx++){
            idString += String.valueOf(ids.get(idx));

            if(idx != ids.size() - 1){
                idString += ",";
            }
        }

        RestPathBuilder restPathBuilder = new RestPathBuilder(resturlProvider.Get().Content.Offlinejson);
        restPathBuilder.AddQueryParam("DataDrillIds", idString);

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = restPathBuilder.getPath();

        return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<OfflineData>(OfflineData.class, _converterProvider), true);
    }

    public RESTCallResult<OfflineData> GetFor(Integer... ids) throws NoNetworkException {
        // Arrays.asList is wrapped in a new ArrayList to match the list overload's parameter type.
        return GetFor(new ArrayList<Integer>(Arrays.asList(ids)));
    }

}
