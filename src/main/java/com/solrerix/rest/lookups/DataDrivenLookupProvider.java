/*
 * Calls lookup endpoints that form definitions describe. It fetches lookup rows as lists of string
 * lists, counts them, reads the header definition, and gets alternate display values or a property
 * value. When a caller object is given, it is serialized to JSON and sent as the body of an Add
 * request, and the URL and its query are built with RestPathBuilder. Every method passes through
 * whatever exception the executor or serialization throws, since each declares Exception.
 */
package com.solrerix.rest.lookups;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.business.IJSONSelfSerialize;
import com.solrerix.core.data.IDataPager;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.ArrayOfArrayOfStringTranslator;
import com.solrerix.rest.communication.translation.ArrayOfStringTranslator;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.IntResponseTranslator;
import com.solrerix.rest.communication.translation.StringResponseTranslator;
import com.solrerix.rest.forms.FormFieldDetail;

import java.util.ArrayList;

public class DataDrivenLookupProvider {
    @Inject
    IJSONConverterProvider _converterProvider;
    @Inject
    RequestExecutor _requestExecutor;

    /**
     * A null objToPassBack makes a bodiless Get request. Otherwise the object is serialized and
     * sent with an Add request. Each row of the reply is one list of strings.
     */
    public RESTCallResult<ArrayList<ArrayList<String>>> GetFor(String url, IJSONSelfSerialize objToPassBack, IDataPager pager, String find, Integer orderByColumn, String orderByDirection) throws Exception {
        RestPathBuilder path = new RestPathBuilder(url);
        RESTRequest request = new RESTRequest();

        if (objToPassBack == null) {
            request.RequestType = RESTRequest.Type.Get;
        } else {
            request.RequestType = RESTRequest.Type.Add;
            request.JSONBody = objToPassBack.JSONSerialize();
        }

        if (pager != null) {
            path.AddPaging(pager);
        }

        // An empty or null find is skipped. Otherwise the search text is run through
        // EncodeURLUnsafeCharacters before it is added as the find parameter.
        if (find != null && !TextUtils.isEmpty(find)) {
            String query = find;
            query = HelperMethods.EncodeURLUnsafeCharacters(query);
            path.AddQueryParam("find", query);
        }

        // The column index and direction are joined with an encoded space. For example, column 2
        // with "asc" gives orderby value "2%20asc". A null orderByColumn leaves the default order.
        if (orderByColumn != null) {
            path.AddQueryParam("orderby", orderByColumn + "%20" + orderByDirection);
        }

        request.URL = path.getPath();

        return _requestExecutor.Execute(request, new ArrayOfArrayOfStringTranslator(_converterProvider));
    }

    /**
     * This request is always an Add. A body is attached only when objToPassBack is non-null.
     * Unlike GetFor, only a null find is skipped, so an empty string is still encoded and sent.
     * Paging is added after find.
     */
    public RESTCallResult<Integer> GetCountFor(String url, IJSONSelfSerialize objToPassBack, IDataPager pager, String find) throws Exception {
        RestPathBuilder path = new RestPathBuilder(url);
        path.AddCommand("$Count");

        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;

        if (objToPassBack != null) {
            request.JSONBody = objToPassBack.JSONSerialize();
        }

        if (find != null) {
            String query = find;
            query = HelperMethods.EncodeURLUnsafeCharacters(query);

            path.AddQueryParam("find", query);
        }

        if (pager != null) {
            path.AddPaging(pager);
        }

        request.URL = path.getPath();

        return _requestExecutor.Execute(request, new IntResponseTranslator(_converterProvider));
    }

    /**
     * The URL comes from the field's LookupDefinitionUrl. The reply is read as a single
     * HeaderInformation object.
     */
    public RESTCallResult<HeaderInformation> GetHeaders(FormFieldDetail formFieldDetail, IJSONSelfSerialize objToPassBack) throws Exception {
        RESTRequest request = new RESTRequest();

        request.URL = formFieldDetail.LookupDefinitionUrl;

        // a POST definition sends the object along with the request
        if (formFieldDetail.LookupDefinitionVerb != null && formFieldDetail.LookupDefinitionVerb.equalsIgnoreCase("POST")) {
            request.RequestType = RESTRequest.Type.Add;
            request.JSONBody = objToPassBack.JSONSerialize();
        } else {
            request.RequestType = RESTRequest.Type.Get;
        }

        return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<>(HeaderInformation.class, _converterProvider));
    }

    /**
     * The request always sends objToPassBack as the body of an Add request to the
     * $alternateDisplayValues/ command, so the object must be non-null. The reply is a flat list
     * of strings.
     */
    public RESTCallResult<ArrayList<String>> GetAlternateDisplayValues(String url, IJSONSelfSerialize objToPassBack) throws Exception {
        RestPathBuilder path = new RestPathBuilder(url);
        path.AddCommand("$alternateDisplayValues/");

        RESTRequest request = new RESTRequest();

        request.RequestType = RESTRequest.Type.Add;
        request.URL = path.getPath();
        request.JSONBody = objToPassBack.JSONSerialize();

        return _requestExecutor.Execute(request, new ArrayOfStringTranslator(_converterProvider));
    }

    public RESTCallResult<String> GetPropertyValueFromInputValue(String url, String commandUrl, IJSONSelfSerialize objectToPassBack) throws Exception {
        RestPathBuilder path = new RestPathBuilder(url);
        // The command text is encoded by EncodeURLUnsafeCharacters before it is appended to the
        // base URL.
        path.AddCommand(HelperMethods.EncodeURLUnsafeCharacters(commandUrl));

        RESTRequest request = new RESTRequest();

        request.RequestType = RESTRequest.Type.Add;
        request.URL = path.getPath();
        request.JSONBody = objectToPassBack.JSONSerialize();

        // The reply is read as a single string value.
        return _requestExecutor.Execute(request, new StringResponseTranslator(_converterProvider));
    }
}
