/*
 * A single shared implementation of IAcquireTokenFromUser. getToken opens a new LoginPrompt on the
 * top activity and remembers it, so cancelTokenPrompt can cancel it later. The failure action is
 * wrapped so it forwards to the caller and forgets the prompt. clearToken only removes the session
 * token.
 */
package com.solrerix.tablet2.ui.login2;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.android.core.ContextApplication;
import com.solrerix.core.IAction;
import com.solrerix.rest.services.IAcquireTokenFromUser;
import com.solrerix.tablet2.providers.SessionVariablesProvider;

@Singleton
public class LoginPrompter implements IAcquireTokenFromUser {

    @Inject
    private SessionVariablesProvider _sessionVariables;

    private LoginPrompt _currentPrompt;

    @Override
    public void getToken(IAction onSuccessfulAuthentication, IAction onFailedAuthentication) {
        LoginPrompter _loginPrompter = this;

        // The one-element array lets the failure lambda refer to the prompt being constructed,
        // which a plain local could not do before its assignment.
        LoginPrompt[] prompt = new LoginPrompt[1];
        prompt[0] = new LoginPrompt(ContextApplication.getTopActivity(), onSuccessfulAuthentication, () -> {
            if (onFailedAuthentication != null)
                onFailedAuthentication.Do();
            // The identity check stops an older prompt's failure from clearing a newer prompt
            // started by a later getToken call.
            if (_loginPrompter._currentPrompt == prompt[0])
                _loginPrompter._currentPrompt = null;
        });
        _currentPrompt = prompt[0];
    }

    @Override
    public void clearToken() {
        _sessionVariables.setToken(null);
    }

    @Override
    public void cancelTokenPrompt() {
        if (_currentPrompt != null) {
            _currentPrompt.CancelPrompt();
            _currentPrompt = null;
        }
    }
}
