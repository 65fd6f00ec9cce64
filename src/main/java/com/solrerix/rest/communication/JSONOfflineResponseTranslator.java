/*
 * Base class for translators that read a JSON response body. It wraps the byte stream in a lenient
 * UTF-8 JsonReader, passes that reader to the subclass's abstract Translate overload, and closes
 * the reader afterwards.
 */
package com.solrerix.rest.communication;

import android.util.JsonReader;

import com.solrerix.core.serialization.IJSONConverterProvider;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public abstract class JSONOfflineResponseTranslator<T> extends ResponseTranslator<T> {

	public JSONOfflineResponseTranslator(IJSONConverterProvider converterProvider) {
		super(converterProvider);
	}

	@Override
	public T Translate(int statusCode, InputStream stream, HttpResponse response) {
		JsonReader jsonReader = null;
		T returnValue = null;
		try {
			try {
				InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
	            jsonReader = new JsonReader(isr);
	            // Lenient mode accepts input that strict JSON parsing rejects, such as unquoted
	            // names or single-quoted strings.
	            jsonReader.setLenient(true);
	            returnValue = Translate(statusCode, jsonReader, response);
			} finally {
				// Closing the JsonReader also closes the wrapped stream; if the reader was never
				// created, this step is skipped.
				if(jsonReader != null)
					jsonReader.close();
			}
		} catch (RuntimeException e) {
			// Unchecked exceptions pass through as they are, so they are not wrapped a second
			// time.
			throw e;
		} catch (Throwable t) {
			// Checked failures are wrapped so callers only see unchecked exceptions
			throw new RuntimeException(t);
		}
		return returnValue;
	}
	
	public abstract T Translate(int statusCode, JsonReader stream, HttpResponse response) throws Throwable;
}
