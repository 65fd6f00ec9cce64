/*
 * Contract for prompting the user for a token, clearing it, or cancelling an open prompt.
 */
package com.solrerix.rest.services;

import com.solrerix.core.IAction;

public interface IAcquireTokenFromUser {
    /**
     * Exactly one of the two callbacks is expected to signal how the prompt ended.
     */
    public void getToken(IAction success, IAction failure);
    public void clearToken();
    public void cancelTokenPrompt();
}
