/*
 * Fetches a single DashboardPluginItem by URL. GetSingleFor and GetFor build the same GET request
 * from the caller's URL and decode the response with the same single-object translator, so either
 * gives the same result. They differ only in how the translator's type argument is written.
 */
package com.solrerix.rest.dashboard.plugins;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.dashboard.DashboardPluginItem;

@Singleton
public class DashboardPluginItemProvider {

    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;


    /**
     * Uses CommonObjectJSONTranslator rather than the list translator, so the response body is
     * decoded as one object.
     */
    public RESTCallResult<DashboardPluginItem> GetSingleFor(String url) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = url;
        CommonObjectJSONTranslator<DashboardPluginItem> translator = new CommonObjectJSONTranslator<>(DashboardPluginItem.class,
                _converterProvider);
        return _requestExecutor.Execute(request, translator);
    }

	public RESTCallResult<DashboardPluginItem> GetFor(String url) throws NoNetworkException {
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = url;
		CommonObjectJSONTranslator<DashboardPluginItem> translator = new CommonObjectJSONTranslator<DashboardPluginItem>(
				DashboardPluginItem.class, _converterProvider);
		return _requestExecutor.Execute(request, translator);
	}
}
