/*
 * Performs the document REST calls: GetFor lists documents, DeleteFor removes one, and EditFor and
 * AddFor send a document as JSON. Each call builds a RESTRequest from the method and a
 * caller-supplied URL and passes it with a translator to the injected RequestExecutor. List reads
 * decode Document objects and writes decode a CommandResponse. Outgoing bodies come from one
 * static reflection-based serializer.
 */
package com.solrerix.rest.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.translation.CommonObjectJSONSerializer;
import com.solrerix.rest.communication.translation.CommonObjectJSONTranslator;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;

import java.util.ArrayList;

@Singleton
public class DocumentProvider
{
    @Inject
    RequestExecutor _requestExecutor;
    @Inject
    IJSONConverterProvider _converterProvider;
    /**
     * Shared by all instances, it writes every public field of Document except the last-modified
     * date and time, under the root name "Document".
     */
    private static CommonObjectJSONSerializer<Document> _serializer = new CommonObjectJSONSerializer<Document>() {

        @Override
        protected Class<Document> getType()
        {
            return Document.class;
        }
    };

    public RESTCallResult<ArrayList<Document>> GetFor(String parentTypeBaseURL) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Get;
        request.URL = parentTypeBaseURL;
        // The translator builds a typed Document array, so each list element is a Document.
        return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<Document>(Document.class, _converterProvider));
    }

    public RESTCallResult<CommandResponse> DeleteFor(String APIUrl) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Delete;
        request.URL = APIUrl;
        // Delete sends no body, and the server's reply is read as a CommandResponse.
        return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<CommandResponse>(CommandResponse.class, _converterProvider));
    }

    public RESTCallResult<CommandResponse> EditFor(String APIEditURL, Document selectedDocument) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        // Update and Add differ only in request type and URL, and both send the full serialized
        // document as the body.
        request.RequestType = RESTRequest.Type.Update;
        request.URL = APIEditURL;
        request.JSONBody = _serializer.ConvertToJSON(selectedDocument);
        return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<CommandResponse>(CommandResponse.class, _converterProvider));
    }

    public RESTCallResult<CommandResponse> AddFor(String APIAddURL, Document document) throws NoNetworkException {
        RESTRequest request = new RESTRequest();
        request.RequestType = RESTRequest.Type.Add;
        request.URL = APIAddURL;
        request.JSONBody = _serializer.ConvertToJSON(document);
        return _requestExecutor.Execute(request, new CommonObjectJSONTranslator<CommandResponse>(CommandResponse.class, _converterProvider));
    }

}
