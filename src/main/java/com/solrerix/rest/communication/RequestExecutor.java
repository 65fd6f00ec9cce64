package com.solrerix.rest.communication;

import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.IClientVersionProvider;
import com.solrerix.core.enumeration.KeyValuePair;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.ILogRestCalls;
import com.solrerix.rest.IUserSettingsProvider;
import com.solrerix.rest.communication.translation.NoContentResponseTranslator;
import com.solrerix.rest.services.AuthenticationService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

/**
 * Builds HTTP requests from RESTRequest objects and runs them through the provided HttpClient. It
 * adds the common headers, invalidates the token on 401 and logs calls according to the user's
 * full-logging setting.
 */
@Singleton
public class RequestExecutor {
    
	private static final int MAX_CONTENT_LENGTH_FOR_LOGGING = 250000;//ONE QUARTER MB
	private AuthenticationService _authenticationService;
	private HttpClientProvider _clientProvider;
	private ICurrentRestClientProvider _restClientProvider;
	private IConnectivityChecker _connectivityChecker;
	private ILogRestCalls _restCallLogger;
	private IUserSettingsProvider _userSettingsProvider;
	private ICurrentUserProvider _currentUserProvider;
	private IClientVersionProvider _clientVersionProvider;
	
	@Inject
    public RequestExecutor( AuthenticationService authenticationService,
							HttpClientProvider clientProvider,
							ICurrentRestClientProvider restClientProvider,
							IConnectivityChecker connectivityChecker,
							ILogRestCalls restCallLogger,
							ICurrentUserProvider currentUserProvider,
							IUserSettingsProvider userSettingsProvider,
							IClientVersionProvider clientVersionProvider) {
		
		_authenticationService = authenticationService;
		_clientProvider = clientProvider;
		_restClientProvider = restClientProvider;
		_connectivityChecker = connectivityChecker;
		_restCallLogger = restCallLogger;
		_userSettingsProvider = userSettingsProvider;
		_currentUserProvider = currentUserProvider;
		_clientVersionProvider = clientVersionProvider;
	}
	
	/**
	 * Checks connectivity before any header is added, so NoNetworkException is the only checked
	 * exception that leaves this method. Every other failure is logged and rethrown unchecked.
	 */
	public <T> RESTCallResult<T> Execute(final HttpRequestBase request,
										 final ResponseTranslator<T> translator,
										 final boolean doDeepTimeout, 
										 final boolean doNotLog) throws NoNetworkException {
		
		if (!_connectivityChecker.isNetworkingAvailable())
			throw new NoNetworkException();
		
		//Identify the client version, OS release and device model
		request.addHeader("SolrerixClientVersion", _clientVersionProvider.getClientVersion() + " "+ Build.VERSION.RELEASE + " " + Build.MODEL);
		
		//Ask intermediary proxies not to transform the content
		request.addHeader("Cache-Control", "no-transform");
		
        //set the timezone offset of the device in minutes
        request.addHeader("TimezoneOffset", Integer.toString(Calendar.getInstance().getTimeZone().getOffset(new Date().getTime()) / 1000 / 60));
		try {			
			// Taken before execute(). The handler's own timestamp is taken once the response is
			// available, before the body is read, so the fetch span excludes body parsing.
			final long timeOfBeforeFetch = System.currentTimeMillis();
			
            ResponseHandler<RESTCallResult<T>> handler = response -> {
                    long timeOfAfterFetch = System.currentTimeMillis();
                    // doNotLog suppresses only the normal log entry at the end. The 401 entry and
                    // the translation-failure entry are still written.
                    boolean bShouldLogThis = ShouldLogThisResponse(response);
                    if (bShouldLogThis && doNotLog)
                        bShouldLogThis = false;
                    InputStream is = null;
                    String content = null;

                    HttpEntity entity = response.getEntity();
                    // With no entity the stream stays null and the translator receives null. The
                    // text here only feeds the log.
                    if (entity == null) {
                        if (translator instanceof NoContentResponseTranslator)
                            content = "No Content";
                        else
                            content = "No content, which was unexpected.";
                    } else {

                        is = entity.getContent();

                        //Is the content encoded?
                        Header contentEncoding = response.getFirstHeader(HTTP.CONTENT_ENCODING);
                        // Only "gzip" and "deflate" Content-Encodings are unwrapped. Any other
                        // encoding reaches the translator as raw bytes.
                        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        } else if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("deflate")) {
                            is = new InflaterInputStream(is);
                        }

                        // The body is buffered only when it will be logged. Otherwise the
                        // translator reads the live stream and the log content stays null.
                        if (bShouldLogThis) {
                            //Content can be impractical to log (especially downloaded PDF's), so we should check for Content-Length header and only log it if it is reasonable, and has a maximum size 
                            Header contentLengthHeader = response.getFirstHeader(HTTP.CONTENT_LEN);
                            if (contentLengthHeader == null)
                                content = "Content was not logged as content length was not provided.";
                            else {

                                // Content-Length is the length on the wire, so for gzip it is the
                                // compressed size and the logged text can be larger. A non-numeric
                                // header throws NumberFormatException, which the outer catch logs.
                                int contentLength = Integer.parseInt(contentLengthHeader.getValue());
                                if (contentLength > MAX_CONTENT_LENGTH_FOR_LOGGING) {
                                    content = "Content was not logged as it is larger than maximum length of " + MAX_CONTENT_LENGTH_FOR_LOGGING;

                                } else {
                                    // Reading consumes the stream, so the translator gets a fresh
                                    // stream over the same bytes, re-encoded with the platform
                                    // default charset.
                                    content = HelperMethods.convertStreamToString(is);

                                    //We have to turn around and give the entity a new Inputstream, 
                                    //since the old one has been consumed by the read of the response
                                    is = new ByteArrayInputStream(content.getBytes());
                                }

                            }
                        }
                    }

                    //make sure that this json object is correctly formatted for logging
                    final String logContent = HelperMethods.FormatJsonObjectForLogging(content);

                    // Declared final and assigned inside the try. Every path that leaves the try
                    // without assigning them throws.
                    final long timeOfBeforeTranslation;
                    final long timeOfAfterTranslation;

                    RESTCallResult<T> result = null;
                    try {
                        timeOfBeforeTranslation = System.currentTimeMillis();
                        InputStream dataStream = is;
                        // The translator must return a non-null result. A null raises
                        // NullPointerException below, which the catch logs and rethrows.
                        result = translator.Process(response, dataStream);


                        // A 401 is also a non-success, so when doNotLog is false it is logged here
                        // and again at the end.
                        if (result.statusCode == 401) {
                            _restCallLogger.Log(request, response, logContent, result);
							_authenticationService.InvalidateToken();
                        }

                        timeOfAfterTranslation = System.currentTimeMillis();

                    } catch (Exception e) {
                        // The exception then also reaches the outer catch, which logs it a second
                        // time without the response.
                        if (_restCallLogger != null)
                            _restCallLogger.Log(request, response, logContent, e);
                        if (e instanceof RuntimeException) {
                            throw (RuntimeException) e;
                        }
                        throw new RuntimeException(e);
                    }

                    // Stamped after translation so callers can split network time from parsing
                    // time.
                    result.timeOfBeforeFetch = timeOfBeforeFetch;
                    result.timeOfAfterFetch = timeOfAfterFetch;
                    result.timeOfBeforeTranslation = timeOfBeforeTranslation;
                    result.timeOfAfterTranslation = timeOfAfterTranslation;

                    if (bShouldLogThis && _restCallLogger != null)
                        _restCallLogger.Log(request, response, logContent, result);

                    return result;			            
            };
            
            // doDeepTimeout selects which client the provider returns. With a ResponseHandler,
            // HttpClient releases the connection after the handler returns.
            return _clientProvider.get(doDeepTimeout).execute(request, handler);

		} catch (Throwable e) {
			if (_restCallLogger != null)
				_restCallLogger.Log(request, e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * 2xx or 304 Not Modified. All other codes count as failures.
	 */
	private boolean WasASuccess(HttpResponse response){
        int statusCode = response.getStatusLine().getStatusCode();
    	return (statusCode > 199 && statusCode < 300) || statusCode == 304;
	}

    private boolean ShouldLogSuccess(){
		//get user setting for whether or not to enable full logging
		RestClientSettings current = _restClientProvider.getCurrentRestClient();
		// Full logging is a per-user setting, keyed by the current client's AutoNumber.
		return _userSettingsProvider.getEnableFullLogging(_currentUserProvider.getCurrentUser(), current.AutoNumber);
	}
    
    /**
     * Failures are always logged. The user setting is consulted only for successes.
     */
    private boolean ShouldLogThisResponse(HttpResponse response){
    	if (!WasASuccess(response))
    		return true;
    	
        return ShouldLogSuccess();
    }
	
	public <T> RESTCallResult<T> Execute(RESTRequest request, ResponseTranslator<T> translator) throws NoNetworkException {
		return Execute(request, translator, false);
	}
	
	public <T> RESTCallResult<T> Execute(RESTRequest request, ResponseTranslator<T> translator, boolean doDeepTimeout) throws NoNetworkException {
		final RestClientSettings current = _restClientProvider.getCurrentRestClient();
		HttpRequestBase httpRequest = null;
		
		//The 10.0.2.2 string is a special address for android emulators which cause this address to forward to the current host.  
		//we hard code this here so that this change is not required in multiple places when running on emulators.
		request.URL = request.URL.replace("localhost", "10.0.2.2");
		
		//If given full URL, use as-is, else construct it using current scheme, host, and application path.
		String url = FormatJsonParameters(request.URL.contains("http")?request.URL : current.Scheme + "://" +  current.Host + "/" + current.ApplicationPath + "/" + request.URL);

		//Extra hoops to jump through given we may already have a query string parameter of our own we need to add.
		if (request.AllowNullOverwrites){
			// Re-parsing stores parameters in a HashMap. Their order can change, a repeated key
			// keeps its last value, and text after a second '=' in a value is dropped.
			RestPathBuilder pathBuilder = new RestPathBuilder(url);
			pathBuilder.AddQueryParam("NULLWRITES","TRUE");
			url = pathBuilder.getPath();
		}

		switch (request.RequestType) {
			case Add:
				httpRequest = new HttpPost(url);
				break;
			case Update:
				httpRequest = new HttpPut(url);
				break;
			case Get:
				httpRequest = new HttpGet(url);
				break;
			case Delete:
				httpRequest = new HttpDelete(url);			
		}		
					
		//pass our json body as the request entity
		if(request.JSONBody != null && httpRequest instanceof HttpEntityEnclosingRequestBase) {				
			// Bodies are set only on POST and PUT. Requests with a body never send
			// Accept-Encoding, because compression is requested only in the else branch.
			try {
				((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new StringEntity(request.JSONBody));
				httpRequest.setHeader("Content-Type", "application/json");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		} else {
			//Add compression support 
			if (request.AllowCompression)
				//Tell the server that this client can inflate compression using gzip or deflate
				httpRequest.setHeader("Accept-Encoding", "gzip, deflate");
			
			//JSON responses come with content type of text/json
			httpRequest.setHeader("Content-Type", "text/json");
		}
		
		// Custom headers are set after authentication, so one with the same name replaces a header
		// authentication set.
		if (!request.DoNotAuthenticate)
			_authenticationService.EnsureRequestAuthenticated(httpRequest);
		
		//now adding all the headers to the request
		for (KeyValuePair<String, String> header : request.HttpHeaders)
		{			
			// setHeader replaces, so for duplicate keys the last one wins.
			httpRequest.setHeader(header.Key, header.Value);
		}
		
		// The overload above adds the version, Cache-Control and TimezoneOffset headers. The
		// TimezoneOffset header is sent as an absolute value, so UTC-6 and UTC+6 both give "360".
		return Execute(httpRequest, translator, doDeepTimeout, request.DoNotLog);
	}
	
	
	/**
	 * Any "json" in the URL, for example "Offlinejson.svc", skips the append. For instance,
	 * "Items" becomes "Items?format=json" and "Items?a=1" becomes "Items?a=1&format=json".
	 */
	private String FormatJsonParameters(String unformattedURL){
		//add json format to this uri if it is not already provided
		if (!unformattedURL.contains("?format=json") && !unformattedURL.contains("&format=json") && !unformattedURL.contains("json")) {
			if (unformattedURL.contains("?")) {
				unformattedURL += "&format=json";
			} else {
				unformattedURL += "?format=json";
			}
		}

        // Moves the flag after a $new segment. For example, "Items?format=json/$new" becomes
        // "Items/$new?format=json".
        if (!unformattedURL.contains("$new?format=json") && unformattedURL.contains("$new") && unformattedURL.contains("?format=json")) {
            unformattedURL = unformattedURL.replace("?format=json", "") + "?format=json";
        }
		
		return unformattedURL;
	}
}
