/*
 * Typed copy of JWT payload claims, filled from a claims map, with the expiry also kept as a Date.
 */
package com.solrerix.rest.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class AuthorizationTokenPayload implements Serializable {

    public String client_id;
    public String scope;
    public Integer sub;
    public Integer exp;
    public ArrayList<String> amr;
    public Integer auth_time;
    public String temporary_alias;
    public String iss;
    public String aud;
    public Integer nbp;
    private Date _expirationDate;

    public void convertFromMap(Map<String, Object> payload) {
        client_id = (String)payload.get("client_id");
        scope = (String)payload.get("scope");
        // Numeric claims are cast straight to Integer, so a value the parser delivered as another
        // number type throws ClassCastException.
        sub = (Integer)payload.get("sub");
        amr = (ArrayList<String>)payload.get("amr");
        auth_time = (Integer)payload.get("auth_time");
        temporary_alias = (String)payload.get("temporary_alias");
        iss = (String)payload.get("iss");
        aud = (String)payload.get("aud");
        exp = (Integer)payload.get("exp");
        // exp counts seconds since the epoch and is widened to long milliseconds, so exp 1,700
        // gives a Date 1,700,000 ms after the epoch; an absent exp throws on unboxing.
        _expirationDate = new Date(exp * 1000L);
        nbp = (Integer)payload.get("nbp");
    }

    /**
     * Set only by convertFromMap, so this is null until that method has run.
     */
    public Date GetExpirationDate() {
        return _expirationDate;
    }


}
