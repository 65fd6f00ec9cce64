/*
 * Mutable description of one REST call: a relative URL, the verb, an optional JSON body, flags the
 * executor reads, and extra headers.
 */
package com.solrerix.rest.communication;

import com.solrerix.core.enumeration.KeyValuePair;

import java.util.ArrayList;

public class RESTRequest {


	public String URL;
    public Type RequestType;
	public String JSONBody;
	public boolean AllowNullOverwrites;
	/**
	 * Compression is on unless a caller clears it.
	 */
	public boolean AllowCompression = true;
	public boolean DoNotAuthenticate;
	public boolean DoNotLog;
    
	public ArrayList<KeyValuePair<String,String>> HttpHeaders = new ArrayList<KeyValuePair<String,String>>(); 
	
	public void AddHeader(String key, String value){
		HttpHeaders.add(new KeyValuePair<String, String>(key, value));
	}
	
	
	/**
	 * Maps an HTTP verb name to a Type, ignoring case: POST gives Add, PUT gives Update and DELETE
	 * gives Delete. Null, GET or any other value gives Get.
	 */
	public void setTypeFrom(String value){
		if(value == null)
        {
            RequestType = Type.Get;
            return;
        }

		String valueLowerCase = value.toLowerCase();
		
		if(valueLowerCase.equals("post"))
			RequestType = Type.Add;
		else if(valueLowerCase.equals("put"))
			RequestType = Type.Update;
		else if(valueLowerCase.equals("delete"))
			RequestType = Type.Delete;
		else if(valueLowerCase.equals("get"))
			RequestType = Type.Get;
		else 
			RequestType = Type.Get;
	}

	public enum Type{ Get, Add, Update, Delete }
}
