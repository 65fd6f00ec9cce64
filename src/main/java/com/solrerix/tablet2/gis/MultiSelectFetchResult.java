/*
 * Holds, for one ID, the REST call result and any Throwable raised while fetching it; unknown JSON
 * properties are ignored on read.
 */
package com.solrerix.tablet2.gis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solrerix.rest.CommandResponse;
import com.solrerix.rest.communication.RESTCallResult;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MultiSelectFetchResult implements Serializable
{
	public String ID;
	public RESTCallResult<CommandResponse> Response;
	public Throwable Error;
}
