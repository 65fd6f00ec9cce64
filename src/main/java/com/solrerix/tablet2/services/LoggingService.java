/*
 * Records REST traffic, exceptions, free-form notes and elapsed-time measurements as LogEntry rows
 * in the injected LogEntryRepository. Every Log overload builds a LogEntry, stamps it with the
 * current user and, when a REST client is active, its AutoNumber, and adds it while holding one
 * shared lock. Successful HTTP responses are recorded only when the user's settings enable full
 * logging. Request and response headers named SolrerixMobileAuthorization or SolrerixAuthorization
 * are left out of the text, and request bodies containing a Password element go through
 * RemoveValueBetween before being stored.
 */
package com.solrerix.tablet2.services;

import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.UserSettings;
import com.solrerix.android.core.UserSettingsSQLRepository;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.ILoggingService;
import com.solrerix.rest.ICurrentUserProvider;
import com.solrerix.rest.ILogRestCalls;
import com.solrerix.rest.communication.ICurrentRestClientProvider;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.tablet2.repositories.LogEntryRepository;
import com.solrerix.tablet2.repositories.dataobjects.LogEntry;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;

@Singleton
public class LoggingService implements ILogRestCalls, ILoggingService 
{
	/**
	 * Field-injected rather than passed to the constructor, so it is only usable once injection
	 * has completed.
	 */
	@Inject
	UserSettingsSQLRepository _userSettingsSQLRepository;
	
	//Performance
	private long _startTime = 0;
	private long _endTime = 0;
	
	/**
	 * Serializes repository writes, because this singleton is shared by every caller that logs.
	 */
	Lock lock = new ReentrantLock();
	/**
	 * Output is in seconds with a trailing s, for example 1.5 becomes "1.5s" and 1234.5678 becomes
	 * "1,234.568s".
	 */
	DecimalFormat df = new DecimalFormat("###,###.###s");
	SimpleDateFormat dfSeconds = new SimpleDateFormat("mm:ss.SSS", Locale.US);
	
	/**
	 * Start times in milliseconds keyed by identifier, used by Start and End and guarded by
	 * synchronizing on the map itself.
	 */
	HashMap<String, Long> timings = new HashMap<String, Long>();
	
	private LogEntryRepository _repository;
	
	private final ICurrentRestClientProvider _currentRestClientProvider;
	private final ICurrentUserProvider _currentUserProvider;
	
	@Inject
	public LoggingService(LogEntryRepository repository, ICurrentRestClientProvider currentRestClientProvider, ICurrentUserProvider currentUserProvider)
	{
		_repository = repository;
		_currentRestClientProvider = currentRestClientProvider;
		_currentUserProvider = currentUserProvider;
	}

	/**
	 * Returns false when there is no current REST client or no stored settings for that user and
	 * client; otherwise it returns the EnableFullLogging flag.
	 */
	public boolean shouldLogSuccess()
	{
		boolean result = false;
		if (_currentRestClientProvider.getCurrentRestClient() == null)
			return result;
		UserSettings settings = _userSettingsSQLRepository.GetBy(_currentUserProvider.getCurrentUser(), _currentRestClientProvider.getCurrentRestClient().AutoNumber);
		if (settings != null)
			result = settings.EnableFullLogging;
		
		return result;
	}
	
	@Override
	public void Log(HttpRequestBase request, HttpResponse response, String bodyContent, RESTCallResult timings) 
	{
	    StatusLine responseStatus = response.getStatusLine();
	    final int status = responseStatus.getStatusCode();
		
		// Only 2xx codes count as success here, so a 302 or a 500 is always logged whatever the
		// setting is.
		if (!shouldLogSuccess() && status < 300 && status > 199)
			return;//We aren't set up to log successful requests, so just exit
		
	    
		final String reason = responseStatus.getReasonPhrase();
		final String destination = request.getURI().toString();
		final String method = request.getClass().getSimpleName();
		
		LogEntry entry = new LogEntry();
		entry.Category = "REST";
		entry.Header = method + " - " + status + ": " + reason;
		entry.Summary = destination;
		entry.User = _currentUserProvider.getCurrentUser();
		if (_currentRestClientProvider.getCurrentRestClient() != null)
			entry.ClientID = _currentRestClientProvider.getCurrentRestClient().AutoNumber;
		
		StringBuilder sb = new StringBuilder();
		// Timing details are added only when a RESTCallResult is supplied; the Throwable overload
		// passes null, which leaves them out.
		if (timings != null)
		{
			Header encoding = response.getFirstHeader("Transfer-Encoding");
    		if (encoding != null)
    		{
    			String encodingValue = encoding.getValue();
    			if (encodingValue != null && encodingValue.equalsIgnoreCase("chunked") )
    			{
    				sb.append("\r\nWarning: Content was chunked, request duration was only for first chunk. Translation assumed to includes remaining chunks.\r\n");
    			}
    		}
			
			// GetTotalTimeInMilliseconds is divided by 1000 to give seconds, so 1500 ms is shown
			// as "Duration: 1.5s".
			sb.append("\r\nDuration: " + formatSeconds(timings.GetTotalTimeInMilliseconds() / 1000.0F) + "\r\n");
			AddDuration(sb, "Request", timings.GetFetchDuration(), timings.timeOfBeforeFetch, timings.timeOfAfterFetch);
			AddDuration(sb, "Translation", timings.GetTranslationDuration(), timings.timeOfBeforeTranslation, timings.timeOfAfterTranslation);
		}
		
		appendRequest(request, sb);
		
		sb.append("\r\nResponse Information:\r\n");
		sb.append("Status Code: " + status + "\r\n");
		sb.append("Reason: " + reason);
		Header[] headers = response.getAllHeaders();
		for (Header h : headers) {
			if (h.getName() == null || !(TextUtils.equals(h.getName(), "SolrerixMobileAuthorization") || TextUtils.equals(h.getName(), "SolrerixAuthorization")) )
				sb.append("\r\n\t" + h.getName() + ": " + h.getValue());
		}
		
		// A null body leaves out the whole Details block, while an empty body still writes the
		// heading and a line break.
		if (bodyContent != null)
		{
			sb.append("\r\nDetails:\r\n");
			if (bodyContent != null && !bodyContent.isEmpty())
				sb.append(bodyContent);
			sb.append("\r\n");
		}
		entry.Details = sb.toString();
		
		lock.lock();
		try {
			_repository.Add(entry);
		} finally {
			lock.unlock();
		}
 	}
	
	/**
	 * StartTime, StopTime and TimeElapsed share one pair of fields, so overlapping measurements
	 * overwrite each other.
	 */
	public void StartTime()
	{
		_startTime = System.currentTimeMillis();
	}
	public void StopTime()
	{
		_endTime = System.currentTimeMillis();
	}
	
	public long TimeElapsed()
	{
		return _endTime - _startTime;
	}
	
	@Override
	public void Log(HttpRequestBase request, HttpResponse response, String bodyContents, Throwable e)
	{
		Log(request, response, bodyContents, (RESTCallResult)null);
		Log(request, e);
	}
	
	private void AddDuration(StringBuilder sb, String durationName, long duration, long start, long end)
	{
		sb.append("\t" + durationName + ": " + formatSeconds(duration / 1000.0F) + "\r\n");
	}
	
	private String formatSeconds(float seconds)
	{
		// DecimalFormat is not thread-safe, so all callers use the shared instance under its own
		// monitor.
		synchronized (df)
		{
			return df.format(seconds);
		}
	}
	
	private void appendRequest(HttpRequestBase request, StringBuilder sb)
	{
		sb.append("\r\nRequest Information:\r\n");
		sb.append("Destination: " + request.getURI().toString() + "\r\n");
		sb.append("Method: " + request.getClass().getSimpleName());
		
		for (Header header : request.getAllHeaders())
		{
			if (header.getName() == null 
					|| !(TextUtils.equals(header.getName(), "SolrerixMobileAuthorization") 
							|| TextUtils.equals(header.getName(), "SolrerixAuthorization")) )
				sb.append("\r\n\r\n\t" + header.getName() + ": " + header.getValue());
		}
		
		sb.append("\r\n");
		// Only request types that carry an entity, such as POST or PUT, have a body to read; if
		// reading it throws, a placeholder is written instead.
		if (HttpEntityEnclosingRequestBase.class.isInstance(request))
		{
			try {
				HttpEntity entity = ((HttpEntityEnclosingRequestBase)request).getEntity();
				String contents = EntityUtils.toString(entity);
				if (contents != null && contents.contains("<Password>"))
				{
					String tagName = "Password";
					contents = HelperMethods.RemoveValueBetween(contents, "<" + tagName + ">", "</" + tagName + ">");
				}
				sb.append("Details:\r\n" + contents + "\r\n");
			}
			catch (Throwable ex)
			{
				sb.append("Details:\r\n[Unable to Read]\r\n");
			}
		}
	}
	
	@Override
	public void Log(HttpRequestBase request, Throwable exception)
	{
		StringBuilder details = new StringBuilder();
		
		appendRequest(request, details);
		
		details.append("\r\n\r\nException:\r\n")
			.append(exception.getClass().getName() + "\r\n")
			.append(exception.getMessage() + "\r\n\r\n")
			.append("Stack Trace: \r\n" + HelperMethods.getStackTrace(exception));
		
		// The exception's simple class name becomes the summary, and the full type, message and
		// stack trace go in details.
		Log("REST", "Exception", exception.getClass().getSimpleName(), details.toString());
	}
	
	/**
	 * Stored under the category "Notes" with an empty summary.
	 */
	public void Log(String header, String details)
	{
		Log("Notes", header, "", details);
	}
	
	@Override
	public void Log(String category, String header, String summary, String details)
	{
		LogEntry entry = new LogEntry();
		entry.Category = category;
		entry.Header = header;
		entry.Summary = summary;
		entry.Details = details;
		// Null details are replaced with an empty string before the entry is stored.
		if (entry.Details == null)
			entry.Details = "";
		entry.User = _currentUserProvider.getCurrentUser();
		if (_currentRestClientProvider.getCurrentRestClient() != null)
			entry.ClientID = _currentRestClientProvider.getCurrentRestClient().AutoNumber;
		
		lock.lock();
		try {
			_repository.Add(entry);
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public void Log(String header, String details, Throwable exception)
	{
		Log("Exceptions", header, details, exception);
	}
	
	public void Log(String category, String header, String summary, Throwable exception)
	{
		StringBuilder details = new StringBuilder();
		
		details.append(exception.getClass().getName() + "\r\n")
			.append(exception.getMessage() + "\r\n\r\n")
			.append("Stack Trace: \r\n" + HelperMethods.getStackTrace(exception));
		
		Log(category, header, summary, details.toString());
	}
	
	////// Timings
	
	public void Start(String identifier)
	{
		synchronized (timings)
		{
			// Calling Start again with the same identifier replaces the earlier start time.
			timings.put(identifier, System.currentTimeMillis());
		}
	}
	
	public void End(String identifier)
	{
		long end = System.currentTimeMillis();
		synchronized (timings)
		{
			// End with no matching Start does nothing; a match is removed, so each Start produces
			// at most one Timing entry.
			if (timings.containsKey(identifier))
			{
				long start = timings.get(identifier);
				timings.remove(identifier);
				
				// The elapsed time is cast to int before formatting and then logged with a null
				// summary.
				int diff = (int) (end - start);
				
				Log("Timing", identifier, null, HelperMethods.formatMilliseconds(diff));
			}
		}
	}
}
