/*
 * Sends documents to the server. A local file is streamed as one multipart POST over an
 * authenticated HttpURLConnection, and a web page is added as a Document record through the
 * document provider. UploadDocumentSync wraps UploadFile so that any exception becomes a result
 * carrying the exception message. UploadFile enforces a size limit in megabytes, replaces an empty
 * description with the current time, and copies the server's status, reason and any custom error
 * body into the returned result.
 */
package com.solrerix.tablet2.ui.modules;

import android.app.Activity;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.solrerix.core.HelperMethods;
import com.solrerix.core.serialization.IJSONConverterProvider;
import com.solrerix.core.serialization.JSONCommonObjectConverter;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.NoNetworkException;
import com.solrerix.rest.communication.RESTCallResult;
import com.solrerix.rest.communication.translation.CustomErrorMessage;
import com.solrerix.rest.core.Document;
import com.solrerix.rest.core.DocumentProvider;
import com.solrerix.rest.services.AuthenticationService;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Provider;

public class DocumentUploader
{

    @Inject AuthenticationService _authenticationService;
    @Inject DocumentProvider _documentProvider;
    @Inject Provider<Activity> _activityProvider;
    @Inject IJSONConverterProvider _converterProvider;
    
    public DocumentUploader()
    {
    }
    
    /**
     * Returns a result instead of throwing: a failure leaves a fresh result whose reasonPhrase is
     * the exception message.
     */
    public RESTCallResult<Void> UploadDocumentSync(String path, String postUrl, String description, int maxFileSize)
    {
        RESTCallResult<Void> result = new RESTCallResult<>();
        
        try
        {
        	File uploadFile = new File(path);
            
        	result = UploadFile(uploadFile, postUrl, description, maxFileSize);
        	
            return result;
        }

        catch (Exception ex)
        {
            result.reasonPhrase = ex.getMessage();
            return result;
        }
    }

    /**
     * No file is sent here; only the description and path go to the provider, marked as a web
     * page.
     */
    public RESTCallResult<CommandResponse> UploadDocumentWebSync(String description, String path, String postUrl) throws NoNetworkException {

        Document document = new Document();

        document.Description = description;
        document.IsWebpage = true;
        document.Path = path;

        return _documentProvider.AddFor(postUrl, document);
    }

    /**
     * Ignores its argument and returns the current time in the "MM/dd/yy HH:mm:ss a" pattern using
     * US formatting.
     */
    private  String SetDescriptionToCurrentDateTime(String description)
    {
        final String currentFormat = "MM/dd/yy HH:mm:ss a";
        final Locale locale = Locale.US;

        SimpleDateFormat sdf = new SimpleDateFormat(currentFormat, locale);

        Date date = new Date();

        final String formattedDate = sdf.format(date);

        return formattedDate;
    }

    /**
     * Throws if the file cannot be opened or the connection fails. The finally block still closes
     * the file, closes the output stream and disconnects.
     */
    public RESTCallResult<Void> UploadFile(File file, String urlToPostTo, String description, int maxFileSize) throws Exception
    {
        RESTCallResult<Void> result = new RESTCallResult<>();
        
		HttpURLConnection conn = null;
		String twoHyphens = "--";
		// The same boundary text is used in the Content-Type header and in the body, and the
		// server relies on it to split the parts.
		String boundary =  "*****";
		DataOutputStream dos = null;
		int bytesRead;
		byte[] buffer;

		int maxBufferSize = 1024*8;

        FileInputStream fileInputStream;

        urlToPostTo = HelperMethods.RemoveJsonFormatParam(urlToPostTo);	

        // maxFileSize is in megabytes of 1,000,000 bytes: with 5 the file must be smaller than
        // 5,000,000 bytes, and a file of exactly that size is refused.
        if ((1000000 * maxFileSize) > file.length())
        {
        fileInputStream = new FileInputStream(file);
        try
        {

        if (description.isEmpty())
		{
		description = SetDescriptionToCurrentDateTime(description);
		}
            URL url;
        if (urlToPostTo.contains("localhost"))
        {
            urlToPostTo = urlToPostTo.replace("localhost", "10.0.2.2");
            // The description is URL-encoded as a query parameter because it is never written into
            // the multipart body.
            url = new URL(urlToPostTo + "?format=json" + "&DocDescription=" + URLEncoder.encode(description, "UTF-8"));
        }
        else
        {
            url = new URL(urlToPostTo + "?format=json" + "&DocDescription=" + URLEncoder.encode(description, "UTF-8"));
        }

            conn = (HttpURLConnection)url.openConnection();
            // Authentication headers must be added before the output stream is opened, because
            // request headers can no longer change after that.
            _authenticationService.EnsureRequestAuthenticated(conn);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            final String firstBoundary = twoHyphens + boundary + "\r\n";
            final String contentDisposition = "Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                    + file.getName() + "\"\r\n";
            final String secondBoundary = "\r\n";
            final String closingBoundary = twoHyphens + boundary + twoHyphens + "\r\n";
            // Fixed-length mode needs the exact byte count of everything written below.
            // secondBoundary is counted twice because it is written before and after the file
            // data. With the "*****" boundary that gives 9 bytes for the opening line, 2 + 2 for
            // the two line breaks and 11 for the closing line, plus the header line and the file
            // length.
            final int contentLength = firstBoundary.getBytes().length + contentDisposition.getBytes().length + secondBoundary.getBytes().length + secondBoundary.getBytes().length + closingBoundary.getBytes().length + (int)file.length();
            conn.setFixedLengthStreamingMode(contentLength);

            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(firstBoundary);
            dos.writeBytes(contentDisposition);
            dos.writeBytes(secondBoundary);

            // create a buffer of maximum size

            buffer = new byte[maxBufferSize];

            // read file and write it into form...
            bytesRead = fileInputStream.read(buffer);

            // read returns -1 at end of file, which ends the loop; the buffer is 8 KB.
            while (bytesRead > 0) {
                dos.write(buffer, 0, bytesRead);
                bytesRead = fileInputStream.read(buffer);
            }

            // send multipart form data necesssary after file data...
            dos.writeBytes(secondBoundary);
            dos.writeBytes(closingBoundary);

            // getResponseCode completes the request, so every body byte must already have been
            // written.
            result.statusCode = conn.getResponseCode();
            result.reasonPhrase = conn.getResponseMessage();

            if (result.statusCode >= 400) {
                try {
                    InputStream iStream = conn.getErrorStream();
                    if (iStream != null) {
                        String errorContent = HelperMethods.convertStreamToString(iStream);

                        // The error body is parsed only when it contains "CustomErrorMessage". Any
                        // failure while reading or converting it is swallowed and leaves
                        // CustomError unset, while the status code and reason are still returned.
                        if (errorContent != null && !TextUtils.isEmpty(errorContent) && errorContent.contains("CustomErrorMessage")) {
                            JSONCommonObjectConverter<CustomErrorMessage> converter = new JSONCommonObjectConverter<>(_converterProvider);
                            result.CustomError = converter.Convert(errorContent, CustomErrorMessage.class);
                        }
                    }
                } catch (Exception err) {
                    //do nothing
                }
            }

            // close streams
            fileInputStream.close();

            dos.flush();
            dos.close();
        }
        finally
        {
            // Closing a second time after the normal path is harmless, and errors are ignored so
            // that disconnect always runs.
            try { fileInputStream.close(); } catch (Exception ignored) { }
            try { if (dos != null) dos.close(); } catch (Exception ignored) { }
            if (conn != null) conn.disconnect();
        }
        }
        else
        {
            // Status 1 is not an HTTP code; it marks a local refusal that never contacted the
            // server.
            result.statusCode = 1;
            result.reasonPhrase = "Cannot upload. The file size exceeds the max size of " + maxFileSize + " MB.";
        }
        
		return result;			
    }
    
}
