/*
 * Splits an encoded JWT into header, payload and key segments. It decodes the first two segments
 * into typed header and payload objects and keeps the third as Key.
 */
package com.solrerix.rest.core;

import android.text.TextUtils;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwt;

import java.io.Serializable;
import java.util.Map;

public class AuthorizationToken implements Serializable {

    public boolean DecodeToken = true;
    public String Encoded;
    public String Key;
    public AuthorizationTokenHeader Header;
    public AuthorizationTokenPayload Payload;

    public AuthorizationToken() {

    }

    public AuthorizationToken(String encodedString, boolean decodeToken) {
        // A null or empty string leaves every field at its default, with DecodeToken still true.
        if (TextUtils.isEmpty(encodedString))
            return;
        
        Encoded = encodedString;
        DecodeToken = decodeToken;
        // The token must have three dot-separated segments, because segment 2 is read as Key
        // below.
        String[] headerPayloadKey = encodedString.split("\\.");

        Jwt jws;
        // The token is parsed without its signature; an expired token still throws, so just return in that case.
        try {
            jws = new SolrerixJWTParser().parse(headerPayloadKey[0] + "." + headerPayloadKey[1] + ".");
        }
        catch (ExpiredJwtException ex){

            // Encoded and DecodeToken are already set at this point, but Header, Payload and Key
            // stay null.
            return;
        }

        Map<String, Object> tokenHeaders = jws.getHeader();
        AuthorizationTokenHeader tokenHeader = new AuthorizationTokenHeader();
        tokenHeader.convertFromMap(tokenHeaders);

        // The payload claims arrive as a map, and AuthorizationTokenPayload casts each value to
        // its field's type.
        Map<String, Object> tokenPayloads = (Map<String, Object>)jws.getBody();
        AuthorizationTokenPayload tokenPayload = new AuthorizationTokenPayload();
        tokenPayload.convertFromMap(tokenPayloads);

        Header = tokenHeader;
        Payload = tokenPayload;
        Key = headerPayloadKey[2];
    }
}
