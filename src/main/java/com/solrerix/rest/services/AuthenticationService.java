package com.solrerix.rest.services;

import android.os.Handler;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solrerix.rest.ITokenProvider;
import com.solrerix.rest.core.AuthorizationToken;
import com.solrerix.rest.core.AuthorizationTokenPayload;

import java.net.URLConnection;
import java.util.Date;

import org.apache.http.HttpMessage;

// This class will ALWAYS block the calling thread while it interrogates the user for a token. If you wish
// to run this on a background thread (which is recommended), this call has to be made on a background thread.
@Singleton
public class AuthenticationService {

    /**
     * Handler() binds to the looper of the thread that constructs this singleton, so the prompt
     * posted below runs there and not on the waiting thread.
     */
    private Handler handler = new Handler();
    /**
     * These are volatile because the prompt callbacks set them on the handler thread while the
     * waiting thread polls them.
     */
    private volatile boolean success;
    private volatile boolean failure;

    @Inject
    private ITokenProvider _tokenProvider;

    @Inject
    private IAcquireTokenFromUser _userAcquiredToken;


    /**
     * Repeats until a header is obtained. A null from failure or timeout just starts another
     * attempt, so this can block for a long time. An interrupted thread returns without a header.
     */
    public void EnsureRequestAuthenticated(HttpMessage request) {
        String header = null;

        while (header == null && !Thread.currentThread().isInterrupted()) {
            header = GetAuthorizationHeader();
        }

        if (header == null)
            return;

        request.setHeader("SolrerixAuthorization", header);
    }

    public void EnsureRequestAuthenticated(URLConnection request) {
        String header = null;

        while (header == null && !Thread.currentThread().isInterrupted()) {
            header = GetAuthorizationHeader();
        }

        if (header == null)
            return;

        request.setRequestProperty("SolrerixAuthorization", header);
    }

    public void InvalidateToken() {
        this._userAcquiredToken.clearToken();
    }

    private String GetAuthorizationHeader() {
        // Serialised so only one prompt runs at a time. Later callers wait here and then see the
        // token the prompt stored.
        synchronized (this) {
            Date timeNow = new Date();
            AuthorizationToken token = _tokenProvider.getToken();
            AuthorizationTokenPayload payload = (token != null) ? token.Payload : null;
            Date tokenExpiresAt = (payload != null) ? payload.GetExpirationDate() : null;

            // Prompts when there is no token or encoded value. For decodable tokens it also
            // prompts when the payload or expiry is missing or already past. DecodeToken false
            // skips the expiry check.
            if (token == null ||
                    TextUtils.isEmpty(token.Encoded) || (token.DecodeToken && (payload == null || tokenExpiresAt == null || (timeNow.getTime() - tokenExpiresAt.getTime()) > 0))) {
                int waitTime = 0;
                // Polls every 300 ms for up to 600000 ms, about 2000 sleeps.
                final int maxWaitMilliseconds = 10 * 60 * 1000;
                final int sleepMilliseconds = 300;
                success = false;
                failure = false;

                handler.post(() -> {
                    _userAcquiredToken.getToken(() -> success = true,
                            () -> failure = true);
                });

                while (!success && !failure && (waitTime <= maxWaitMilliseconds)) {
                    waitTime += sleepMilliseconds;

                    try {
                        Thread.sleep(sleepMilliseconds);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        _userAcquiredToken.cancelTokenPrompt();
                        return null;
                    }
                }

                if (failure) {
                    return null;
                } else if (!success && waitTime <= 610000) {
                    // they didn't get us a successful token AND we already made it over that time limit,
                    // so end the modal prompt

                    _userAcquiredToken.cancelTokenPrompt();

                    return null;
                }
            }

            // Re-read because the prompt may have stored a new token. An empty value clears the
            // stored token and is still returned.
            String encoded = this._tokenProvider.getToken().Encoded;
            if (android.text.TextUtils.isEmpty(encoded))
                this._tokenProvider.ClearToken();

            return encoded;
        }
    }
}
