/*
 * Sends report calls to the server through the injected RequestExecutor: listing reports for
 * mobile, exporting a report run as a byte stream, and emailing one. The two calls that take a
 * ReportRun share one static serializer for the request body and build their URL by stripping the
 * JSON format parameter from postURL and appending an action name.
 */
package com.solrerix.rest.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.RESTRequest;
import com.solrerix.rest.communication.RequestExecutor;
import com.solrerix.rest.communication.RestPathBuilder;
import com.solrerix.rest.communication.translation.CommonObjectJSONSerializer;
import com.solrerix.rest.communication.translation.CommonObjectListJSONTranslator;
import com.solrerix.rest.communication.translation.NoContentResponseTranslator;
import com.solrerix.rest.communication.translation.StreamTranslator;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

@Singleton
public class ReportProvider
{

	@Inject
	IJSONConverterProvider _converterProvider;

	@Inject
	RequestExecutor _requestExecutor;

	public RESTCallResult<ArrayList<Report>> GetReports(String postURL) throws NoNetworkException
	{
		RESTRequest request = new RESTRequest();

		RestPathBuilder rpb = new RestPathBuilder(postURL);
		// Every list request carries MobileOnly=true in its query.
		rpb.AddQueryParam("MobileOnly", "true");

		request.RequestType = RESTRequest.Type.Get;
		request.URL = rpb.getPath();

		return _requestExecutor.Execute(request, new CommonObjectListJSONTranslator<Report>(Report.class, _converterProvider));
	}

	/**
	 * One static serializer serves every instance; getType tells it to convert ReportRun objects.
	 */
	private static CommonObjectJSONSerializer<ReportRun> _serializer = new CommonObjectJSONSerializer<ReportRun>()
			{
		@Override
		protected Class<ReportRun> getType()
				{
			return ReportRun.class;
				}
			};

			public RESTCallResult<ByteArrayOutputStream> DownloadReport(ReportRun reportRun, String postURL) throws NoNetworkException, MalformedURLException
			{
				RESTRequest request = new RESTRequest();
				request.RequestType = RESTRequest.Type.Add;

				postURL = HelperMethods.RemoveJsonFormatParam(postURL);
				// The action name is appended with no separator, so postURL must already end where
				// ExportPDF belongs.
				request.URL = postURL + "ExportPDF";
				request.JSONBody = _serializer.ConvertToJSON(reportRun);
				// StreamTranslator turns the response into the ByteArrayOutputStream result.
				return _requestExecutor.Execute(request, new StreamTranslator(_converterProvider));
			}

			public RESTCallResult<Void> SendEmail(ReportRun reportRun, String postURL) throws NoNetworkException
			{
				RESTRequest request = new RESTRequest();
				request.RequestType = RESTRequest.Type.Add;

				postURL = HelperMethods.RemoveJsonFormatParam(postURL);
				request.URL = postURL + "EmailReport";
				request.JSONBody = _serializer.ConvertToJSON(reportRun);

				// NoContentResponseTranslator yields a Void result, so only success or failure is
				// reported.
				return _requestExecutor.Execute(request, new NoContentResponseTranslator(_converterProvider));
			}
}
