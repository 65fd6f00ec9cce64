// Stand-in for the app's back-end server: issues the signed JWTs a login returns (HMAC-SHA256 with a key
// made when the server starts) and checks the token that comes back in the SolrerixAuthorization header.
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Tokens {

    static final String ISSUER = "backend-stand-in";
    static final String AUDIENCE = "mobile";

    /** One issued token: who, from where, until when, and whether it was logged out. */
    public static final class Session {
        public final String Id;
        public final String Initials;
        public final String LogonSource;
        public final long ExpiresAtSeconds;
        volatile boolean _loggedOut;

        Session(String id, String initials, String logonSource, long expiresAtSeconds) {
            Id = id; Initials = initials; LogonSource = logonSource; ExpiresAtSeconds = expiresAtSeconds;
        }

        public boolean isLoggedOut() { return _loggedOut; }
    }

    private final byte[] _key = new byte[32];
    private volatile int _lifetimeSeconds;
    private final Map<String, Session> _sessions = Collections.synchronizedMap(new LinkedHashMap<>());

    Tokens(int lifetimeSeconds) {
        new SecureRandom().nextBytes(_key);
        _lifetimeSeconds = lifetimeSeconds;
    }

    /** The lifetime of the tokens issued from now on (0 issues tokens that have already expired). */
    public void setLifetimeSeconds(int lifetimeSeconds) {
        _lifetimeSeconds = lifetimeSeconds;
    }

    /** A signed token for the user; its exp is now + the lifetime, in seconds. */
    String issue(DataStore.User user, String clientId, String logonSource) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        long exp = now + _lifetimeSeconds;
        String id = UUID.randomUUID().toString();

        Map<String, Object> header = new LinkedHashMap<>();
        header.put("typ", "JWT");
        header.put("alg", "HS256");

        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", ISSUER);
        claims.put("aud", AUDIENCE);
        claims.put("client_id", clientId == null ? "" : clientId);
        claims.put("scope", "api");
        claims.put("sub", user.UserId);
        claims.put("unique_name", user.Initials);
        claims.put("amr", List.of("pwd"));
        claims.put("auth_time", now);
        claims.put("iat", now);
        claims.put("exp", exp);
        claims.put("jti", id);

        String unsigned = encode(Call.JSON.writeValueAsBytes(header)) + "." + encode(Call.JSON.writeValueAsBytes(claims));
        _sessions.put(id, new Session(id, user.Initials, logonSource, exp));
        return unsigned + "." + encode(sign(unsigned));
    }

    /** The session of a well-formed, correctly signed, unexpired, not logged-out token; else null. */
    Session verify(String token) {
        if (token == null)
            return null;
        token = token.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7))
            token = token.substring(7).trim();
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || parts[2].isEmpty())
            return null;
        try {
            JsonNode header = Call.JSON.readTree(Base64.getUrlDecoder().decode(parts[0]));
            if (!"HS256".equals(header.path("alg").asText()))
                return null;
            byte[] expected = sign(parts[0] + "." + parts[1]);
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2])))
                return null;
            JsonNode claims = Call.JSON.readTree(Base64.getUrlDecoder().decode(parts[1]));
            long exp = claims.path("exp").asLong(0);
            if (exp <= System.currentTimeMillis() / 1000)
                return null;
            Session session = _sessions.get(claims.path("jti").asText());
            if (session == null || session._loggedOut)
                return null;
            return session;
        } catch (Exception e) {
            return null;
        }
    }

    void logOut(Session session) {
        session._loggedOut = true;
    }

    /** Every token issued so far, oldest first. */
    public List<Session> sessions() {
        synchronized (_sessions) {
            return new ArrayList<>(_sessions.values());
        }
    }

    private byte[] sign(String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(_key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
