package com.solrerix.rest;

/**
 * Used for getting the User property in the request.
 */
public interface ICurrentUserProvider {
    /**
     * Gets the currently logged in user.
     * @return The current user.
     */
    String getCurrentUser();

    /**
     * Gets a value indicating whether the user is logged in.
     */
    boolean IsLoggedIn();
}
