/*
 * Turns an HTTP response and its body stream into a RESTCallResult. Status code and reason phrase
 * are always copied. A successful status, or one a subclass accepts through
 * ShouldDeserializeOnError, hands the body to the subclass's Translate. Any other status reads the
 * body and turns it into a CustomErrorMessage when it mentions "ApplicationErrorCode".
 */
package com.solrerix.rest.communication;

import android.text.TextUtils;

import com.solrerix.core.HelperMethods;
import com.solrerix.core.serialization.IConverterProvider;
import com.solrerix.rest.communication.translation.CustomErrorMessage;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public abstract class ResponseTranslator<T> {
	private IConverterProvider _converterProvider;
	
	public ResponseTranslator(IConverterProvider converterProvider) {
		_converterProvider = converterProvider;
	}
	
	public RESTCallResult<T> Process(HttpResponse response, InputStream inputStream) throws Exception {

		RESTCallResult<T> result = new RESTCallResult<T>();
		result.statusCode = response.getStatusLine().getStatusCode();
		result.reasonPhrase = response.getStatusLine().getReasonPhrase();
		
		/* React to the HTTPResponse of this request. */
		if (result.isSuccess() || (ShouldDeserializeOnError(result.statusCode))){
			
			// When a body is required but the stream is null, Content stays unset and no error is
			// raised.
			if (!get_requireBodyToTranslate() || (get_requireBodyToTranslate() && inputStream != null)){
				try {
                    result.Content = Translate(result.statusCode, inputStream, response);
                } catch (Exception e) {
                    // Wraps any failure from Translate in a plain Exception that keeps the
                    // original as its cause.
                    throw new Exception(e.getMessage(), e);
                }
			} 
		}else {
			if (inputStream != null) {
				String content = HelperMethods.convertStreamToString(inputStream);
				String stringTestForInvalid = content;
				// Error bodies without "ApplicationErrorCode" leave CustomError null, and the
				// stream has been consumed either way.
				if (stringTestForInvalid != null && !TextUtils.isEmpty(stringTestForInvalid) && stringTestForInvalid.contains("ApplicationErrorCode")){
					result.CustomError = (CustomErrorMessage) _converterProvider.getConverterFor(CustomErrorMessage.class)
							.Convert(content, CustomErrorMessage.class);
				}
			}	
		}

		return result;
	}
	
	/**
	 * By default, error statuses never reach Translate; a subclass returns true for the codes
	 * whose body it still wants translated.
	 */
	protected boolean ShouldDeserializeOnError(int httpStatusCode)
	{
		return false;
	}
	
	
	public abstract T Translate(int statusCode, InputStream stream, HttpResponse response) throws Exception;
	
	/**
	 * Overriding this to return false lets Translate run even when the stream is null.
	 */
	public boolean get_requireBodyToTranslate(){
		return true;
	}
	
}
