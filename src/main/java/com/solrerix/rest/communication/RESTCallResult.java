/*
 * Carries the outcome of one REST call: the HTTP status and reason, the translated content, an
 * optional custom error, and timestamps taken around the fetch and the translation. Each duration
 * is the difference of its two timestamps. Copying carries over only the status and reason, so a
 * result can seed another result with a different content type.
 */
package com.solrerix.rest.communication;

import com.solrerix.rest.communication.translation.CustomErrorMessage;

import java.io.Serializable;

public class RESTCallResult<T> implements Serializable {
	//===============================================================================================
	// Serialization keys 
	//===============================================================================================
	final static long serialVersionUID = -895285606425473060L;
	
	//==============================================================================================
	// Public Properties
	//==============================================================================================
    
	public int statusCode;
	public String reasonPhrase;
	public T Content;	
	public CustomErrorMessage CustomError;

	public long timeOfBeforeFetch;
	public long timeOfAfterFetch;

	public long timeOfBeforeTranslation;
	public long timeOfAfterTranslation;

	//==============================================================================================
	// Public Method
	//==============================================================================================
	public boolean isSuccess(){
		// Only statuses 200 to 299 count as success; the default status of 0 is a failure.
		return  statusCode < 300 && statusCode > 199;
	}

	//==============================================================================================
	// Getters/Setters/Helper Methods
	//==============================================================================================
	public long GetTotalTimeInMilliseconds(){
		// Example: fetch stamps 1000 and 1250 and translation stamps 1250 and 1300 give 250 + 50 =
		// 300.
		return GetFetchDuration() + GetTranslationDuration();
	}

	public long GetFetchDuration(){
		return timeOfAfterFetch - timeOfBeforeFetch;
	}

	public long GetTranslationDuration(){
		return timeOfAfterTranslation - timeOfBeforeTranslation;
	}

	//==============================================================================================
	// Constructors and Copy Methods
	//==============================================================================================
	public RESTCallResult(){

	}

	/**
	 * Raw parameter type, so a result of any content type can be copied. Content, CustomError and
	 * the timestamps keep their defaults.
	 */
	public RESTCallResult(RESTCallResult previousCallResult){
		CopyAllButContent(previousCallResult);
	}

	/**
	 * A null argument throws a NullPointerException.
	 */
	public void CopyAllButContent(RESTCallResult previousCallResult){
		statusCode = previousCallResult.statusCode;
		reasonPhrase = previousCallResult.reasonPhrase;
	}
	
}
