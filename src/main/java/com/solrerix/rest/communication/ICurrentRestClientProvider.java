/*
 * Returns the RestClientSettings currently in use.
 */
package com.solrerix.rest.communication;

public interface ICurrentRestClientProvider {
	RestClientSettings getCurrentRestClient();
}
