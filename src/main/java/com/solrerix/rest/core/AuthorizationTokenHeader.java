/*
 * Holds the four JWT header fields and copies them from a parsed header map and back.
 */
package com.solrerix.rest.core;

import java.util.HashMap;
import java.util.Map;

public class AuthorizationTokenHeader {

    public String typ;
    public String alg;
    public String x5t;
    public String kid;

    public void convertFromMap(Map<String, Object> headers) {
        // A missing key becomes null, and a value that isn't a String throws ClassCastException.
        typ = (String)headers.get("typ");
        alg = (String)headers.get("alg");
        x5t = (String)headers.get("x5t");
        kid = (String)headers.get("kid");
    }

    public Map<String, Object> convertToMap() {
        // Every key is written, including those whose value is null.
        Map<String, Object> map = new HashMap<>();
        map.put("typ", typ);
        map.put("alg", alg);
        map.put("x5t", x5t);
        map.put("kid", kid);

        return map;
    }
}
