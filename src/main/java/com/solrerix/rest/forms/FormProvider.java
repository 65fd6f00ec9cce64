/*
 * Loads form definitions over REST, either from a known form URL or by finding a module's default
 * view and following its FormUrl. When no default form can be found, it returns a result marked
 * 404 instead of throwing. The injected executor, converter and view provider are shared by this
 * singleton.
 */
package com.solrerix.rest.forms;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.core.ModuleProvider;
import com.solrerix.rest.views.ModuleView;
import com.solrerix.rest.views.ModuleViewProvider;
import com.solrerix.rest.views.NoDefaultViewException;

@Singleton
public class FormProvider 
{
	@Inject
	RequestExecutor _requestExecutor;
	@Inject
	IJSONConverterProvider _converterProvider;
	@Inject
	ModuleViewProvider _moduleViewProvider;

	/**
	 * Issues a GET to formUrl and translates the single JSON object in the reply into a Form.
	 */
	public RESTCallResult<Form> GetFor(String formUrl) {
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Get;
		request.URL = formUrl;
		
		RESTCallResult<Form> result = _requestExecutor.Execute(request, new CommonObjectJSONTranslator<Form>(Form.class, _converterProvider));
		return result;
	}

	public RESTCallResult<Form> GetDefaultFormFor(int moduleId) throws ModuleProvider.ModuleNotInListException {
		RESTCallResult<Form> form;

		try {
			// The module's default view supplies the FormUrl to load.
			RESTCallResult<ModuleView> view = _moduleViewProvider.GetViewFor(moduleId);
			// The form is fetched only when the view call succeeded and carries a non-null
			// FormUrl. A failed call, empty content or missing URL all fall to the 404 branch.
			if(view.isSuccess() && view.Content != null && view.Content.FormUrl != null) {
				form = GetFor(view.Content.FormUrl);
			}
			else{
				// This result is built locally with status 404 and a reason phrase; no request is
				// sent.
				form = new RESTCallResult<Form>();
				form.statusCode = 404;
				form.reasonPhrase = "No default form.";
			}
		} catch (NoDefaultViewException e) {
			// A missing default view gives the same 404 result as a view without a form URL.
			form = new RESTCallResult<Form>();
			form.statusCode = 404;
			form.reasonPhrase = "No default form.";
		}
		return form;
	}

}
