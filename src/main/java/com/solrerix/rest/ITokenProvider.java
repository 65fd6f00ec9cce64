package com.solrerix.rest;

import com.solrerix.rest.core.AuthorizationToken;

/**
 * This is where authorization tokens are defined for your application.
 */
public interface ITokenProvider {
    /**
     * Return a valid authorization token.
     *
     * @return An authorization token for the current application.
     */
    AuthorizationToken getToken();

    /**
     * Called when the token is either not found or too old.
     */
    void ClearToken();
}
