/*
 * Reads and posts signatures through the injected RequestExecutor. GetFor lists the signatures of
 * one record from a given URL, and Post sends a signature as JSON to its own PostURL, parsing the
 * server's reply as a single Signature.
 */
package com.solrerix.rest.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectJSONSerializer;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;

import java.util.ArrayList;

@Singleton
public class SignatureProvider
{
	@Inject
	IJSONConverterProvider _converterProvider;

	@Inject
	RequestExecutor _requestExecutor;

	/**
	 * Static serializer shared by every instance; getType makes it convert Signature objects.
	 */
	private static CommonObjectJSONSerializer<Signature> _serializer = new CommonObjectJSONSerializer<Signature>()
	{
		@Override
		protected Class<Signature> getType()
		{
			return Signature.class;
		}
	};

	public RESTCallResult<ArrayList<Signature>> GetFor(String postURL, int recordID) throws NoNetworkException
	{
		//Query Param: RecordID
        RESTRequest request = new RESTRequest();
        
        RestPathBuilder rpb = new RestPathBuilder(postURL);
        // The record ID is the only query parameter added to postURL.
        rpb.AddQueryParam("RecordID", Integer.toString(recordID));
        
        request.RequestType = RESTRequest.Type.Get;
        request.URL = rpb.getPath();

        return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<Signature>(Signature.class, _converterProvider));
	}

	public RESTCallResult<Signature> Post(Signature signature) throws NoNetworkException
	{
		RESTRequest request = new RESTRequest();
		request.RequestType = RESTRequest.Type.Add;
		// The target comes from the signature itself, so PostURL must be set before calling.
		request.URL = signature.PostURL;
        request.JSONBody = _serializer.ConvertToJSON(signature);

        // The reply is read back as one Signature, not a list.
        return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<Signature>(Signature.class, _converterProvider));
	}
}
