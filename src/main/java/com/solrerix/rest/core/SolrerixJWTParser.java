/*
 * Splits a compact token at its separators into header, payload and an optional signature. It
 * base64url-decodes each part, decompresses the payload when the header names a codec, and reads a
 * JSON body into claims. For a signed token it takes the key from the stored Key, the raw key
 * bytes or the resolver, and checks the digest with a validator for the header's algorithm. Claims
 * are then checked for expiry and against expectedClaims before a Jws or Jwt is returned. The
 * setters must run before parse, since parse reads only these fields and expectedClaims.
 */
package com.solrerix.rest.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.CompressionCodec;
import io.jsonwebtoken.CompressionCodecResolver;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.IncorrectClaimException;
import io.jsonwebtoken.InvalidClaimException;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.MissingClaimException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.SigningKeyResolver;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.impl.DefaultClaims;
import io.jsonwebtoken.impl.DefaultHeader;
import io.jsonwebtoken.impl.DefaultJws;
import io.jsonwebtoken.impl.DefaultJwsHeader;
import io.jsonwebtoken.impl.DefaultJwt;
import io.jsonwebtoken.impl.DefaultJwtParser;
import io.jsonwebtoken.impl.TextCodec;
import io.jsonwebtoken.impl.compression.DefaultCompressionCodecResolver;
import io.jsonwebtoken.impl.crypto.JwtSignatureValidator;
import io.jsonwebtoken.lang.Assert;
import io.jsonwebtoken.lang.Objects;
import io.jsonwebtoken.lang.Strings;

import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

/**
 * Parses a compact JWT string by hand in place of the inherited parser. Key, key bytes and
 * resolver are this class's own fields; the inherited setters are overridden to fill them.
 */
public class SolrerixJWTParser extends DefaultJwtParser {


    /**
     * Used only to format times in expiry messages. The Z prints a numeric zone offset such as
     * +0100.
     */
    private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private Key key;
    private byte[] keyBytes;
    private ObjectMapper objectMapper = new ObjectMapper();
    private SigningKeyResolver signingKeyResolver;
    /**
     * Picks a decompression codec from the parsed header, or none when the header names none.
     */
    private CompressionCodecResolver compressionCodecResolver = new DefaultCompressionCodecResolver();

    /**
     * Claims that validateExpectedClaims requires. The map starts empty, so no claim checks run
     * unless entries are added.
     */
    Claims expectedClaims = new DefaultClaims();

    @Override
    public JwtParser setSigningKey(byte[] key) {
        // super is called too, so the inherited parser's state stays in step with the field parse
        // reads.
        super.setSigningKey(key);
        this.keyBytes = key;
        return this;
    }

    @Override
    public JwtParser setSigningKey(String base64EncodedKeyBytes) {
        super.setSigningKey(base64EncodedKeyBytes);
        // A base64 string and raw bytes end up in the same field, so whichever setter runs last
        // wins.
        this.keyBytes = TextCodec.BASE64.decode(base64EncodedKeyBytes);
        return this;
    }

    @Override
    public JwtParser setSigningKey(Key key) {
        super.setSigningKey(key);
        // The key object is kept apart from keyBytes. If both are set, a signed parse throws
        // IllegalStateException.
        this.key = key;
        return this;
    }

    @Override
    public JwtParser setSigningKeyResolver(SigningKeyResolver signingKeyResolver) {
        super.setSigningKeyResolver(signingKeyResolver);
        this.signingKeyResolver = signingKeyResolver;
        return this;
    }


    @Override
    public Jwt parse(String jwtString) throws ExpiredJwtException, MalformedJwtException, SignatureException {

        // A null or empty string throws IllegalArgumentException before any splitting.
        Assert.hasText(jwtString, "JWT String argument cannot be null or empty.");

        String base64UrlEncodedHeader = null;
        String base64UrlEncodedPayload = null;
        String base64UrlEncodedDigest = null;

        int delimiterCount = 0;

        StringBuilder sb = new StringBuilder(128);

        // Each separator closes the current segment, the first being the header and the second the
        // payload. Text after the last separator is the digest. Strings.clean trims each segment
        // and turns an empty one into null.
        for (char c : jwtString.toCharArray()) {
            if (c == SEPARATOR_CHAR) {
                CharSequence tokenSeq = Strings.clean(sb);
                String token = tokenSeq != null ? tokenSeq.toString() : null;

                if (delimiterCount == 0) {
                    base64UrlEncodedHeader = token;
                } else if (delimiterCount == 1) {
                    base64UrlEncodedPayload = token;
                }

                delimiterCount++;
                sb = new StringBuilder(128);
            } else {
                sb.append(c);
            }
        }

        // "a.b.c" and "a.b." pass with two separators, while "a.b" fails with one.
        if (delimiterCount != 2) {
            String msg = "JWT strings must contain exactly 2 period characters. Found: " + delimiterCount;
            throw new MalformedJwtException(msg);
        }
        // An empty trailing segment leaves the digest null, so "h.p." is handled as unsigned.
        if (sb.length() > 0) {
            base64UrlEncodedDigest = sb.toString();
        }

        // An empty middle segment, as in "h..s", is cleaned to null and rejected here.
        if (base64UrlEncodedPayload == null) {
            throw new MalformedJwtException("JWT string '" + jwtString + "' is missing a body/payload.");
        }

        // =============== Header =================
        Header header = null;

        CompressionCodec compressionCodec = null;

        // A token without a header is accepted. Then no codec applies and header stays null.
        if (base64UrlEncodedHeader != null) {
            String origValue = TextCodec.BASE64URL.decodeToString(base64UrlEncodedHeader);

            Map<String, Object> m = readValue(origValue);

            // The header type follows whether a digest exists, so the later JwsHeader casts only
            // run on signed tokens.
            if (base64UrlEncodedDigest != null) {
                header = new DefaultJwsHeader(m);
            } else {
                header = new DefaultHeader(m);
            }

            compressionCodec = compressionCodecResolver.resolveCompressionCodec(header);
        }

        // =============== Body =================
        String origValue;
        Object payload;
        Claims claims;

        if (compressionCodec != null) {
            byte[] decompressed = compressionCodec.decompress(TextCodec.BASE64URL.decode(base64UrlEncodedPayload));
            origValue = new String(decompressed, Strings.UTF_8);
            payload = origValue;
        } else {
            payload = origValue = TextCodec.BASE64URL.decodeToString(base64UrlEncodedPayload);
        }

        // Only text starting with { and ending with } is read as claims. Any other payload stays a
        // plain string body.
        if (origValue.charAt(0) == '{' && origValue.charAt(origValue.length() - 1) == '}') { //likely to be json, parse it:
            Map<String, Object> claimsMap = readValue(origValue);
            claims = new DefaultClaims(claimsMap);
        } else {
            claims = null;
        }

        // =============== Signature =================
        if (base64UrlEncodedDigest != null) { //it is signed - validate the signature

            JwsHeader jwsHeader = (JwsHeader) header;

            SignatureAlgorithm algorithm = null;

            if (header != null) {
                String alg = jwsHeader.getAlgorithm();
                if (Strings.hasText(alg)) {
                    algorithm = SignatureAlgorithm.forName(alg);
                }
            }

            // A digest whose header gives no algorithm, a blank one or "none" is rejected.
            if (algorithm == null || algorithm == SignatureAlgorithm.NONE) {
                //it is plaintext, but it has a signature.  This is invalid:
                String msg = "JWT string has a digest/signature, but the header does not reference a valid signature " +
                        "algorithm.";
                throw new MalformedJwtException(msg);
            }

            // Exactly one key source may be set: a Key object, key bytes or a resolver. Each
            // conflicting pair throws IllegalStateException.
            if (key != null && keyBytes != null) {
                throw new IllegalStateException("A key object and key bytes cannot both be specified. Choose either.");
            } else if ((key != null || keyBytes != null) && signingKeyResolver != null) {
                String object = key != null ? "a key object" : "key bytes";
                throw new IllegalStateException("A signing key resolver and " + object + " cannot both be specified. " +
                        "Choose either.");
            }

            Key key = this.key;

            // The lookup order is the Key object first, then the resolver only when no bytes are
            // set, then the bytes. Bytes are wrapped as a SecretKeySpec under the algorithm's JCA
            // name, for example HS256 gives HmacSHA256, and RSA algorithms refuse raw bytes.
            if (key == null) { //fall back to keyBytes

                byte[] keyBytes = this.keyBytes;

                if (Objects.isEmpty(keyBytes) && signingKeyResolver != null) {
                    if (claims != null) {
                        // The resolver receives the claims when the body parsed as JSON, and the
                        // raw payload text otherwise.
                        key = signingKeyResolver.resolveSigningKey(jwsHeader, claims);
                    } else {
                        key = signingKeyResolver.resolveSigningKey(jwsHeader, origValue);
                    }
                }

                if (!Objects.isEmpty(keyBytes)) {
                    Assert.isTrue(!algorithm.isRsa(), "Key bytes cannot be specified for RSA signatures.  Please " +
                            "specify a PublicKey or PrivateKey instance.");
                    key = new SecretKeySpec(keyBytes, algorithm.getJcaName());
                }
            }

            // If no source yields a key, this throws IllegalArgumentException.
            Assert.notNull(key, "A signing key must be specified if the specified JWT is digitally signed.");

            //digital signature, we can verify it:

            String jwtWithoutDigest = base64UrlEncodedHeader + SEPARATOR_CHAR + base64UrlEncodedPayload;

            // The signed input is the header and payload segments as cleaned during the split,
            // joined by the separator.
            JwtSignatureValidator validator;
            try {
                // A key type that does not fit the algorithm makes the factory throw
                // IllegalArgumentException, which is rethrown as UnsupportedJwtException.
                validator = createSignatureValidator(algorithm, key);
            } catch (IllegalArgumentException e) {
                String algName = algorithm.getValue();
                String msg = "The parsed JWT indicates it was signed with the " + algName + " signature " +
                        "algorithm, but the specified signing key of type " + key.getClass().getName() +
                        " may not be used to validate " + algName + " signatures.  Because the specified " +
                        "signing key reflects a specific and expected algorithm, and the JWT does not reflect " +
                        "this algorithm, it is likely that the JWT was not expected and therefore should not be " +
                        "trusted.  Another possibility is that the parser was configured with the incorrect " +
                        "signing key, but this cannot be assumed for security reasons.";
                throw new UnsupportedJwtException(msg, e);
            }

            // A digest that differs from the one computed from the key throws SignatureException.
            if (!validator.isValid(jwtWithoutDigest, base64UrlEncodedDigest)) {
                String msg = "JWT signature does not match locally computed signature. JWT validity " +
                        "cannot be asserted and should not be trusted.";
                throw new SignatureException(msg);
            }
        }

        // Expiry and expected-claim checks run only for JSON bodies. A plain-text payload skips
        // them.
        if (claims != null) {
            Date expiration = claims.getExpiration();
            if (expiration != null) {
                SimpleDateFormat sdf;
                // The token counts as expired once the current time equals or passes exp, so it is
                // rejected at the exact expiry instant. No tolerance is applied.
                Date now = new Date();

                //token has an expiration time - check that it hasn't expired:

                if (now.equals(expiration) || now.after(expiration)) {
                    sdf = new SimpleDateFormat(ISO_8601_FORMAT);
                    String expVal = sdf.format(expiration);
                    String nowVal = sdf.format(now);

                    String msg = "JWT expired at " + expVal + ". Current time: " + nowVal;
                    throw new ExpiredJwtException(header, claims, msg);
                }
            }

            // Runs only after the signature and expiry checks have passed.
            validateExpectedClaims(header, claims);
        }

        // The body is the claims for a JSON payload, and the decoded string otherwise.
        Object body = claims != null ? claims : payload;

        // A digest yields a Jws carrying the digest. Otherwise a plain Jwt is returned.
        if (base64UrlEncodedDigest != null) {
            return new DefaultJws(((JwsHeader) header), body, base64UrlEncodedDigest);
        } else {
            return new DefaultJwt(header, body);
        }

    }


    private void validateExpectedClaims(Header header, Claims claims) throws InvalidClaimException {
        for (Iterator iterator = expectedClaims.keySet().iterator(); iterator.hasNext(); ) {
            // Each expected claim is checked in turn, and the first missing or unequal one throws.
            String expectedClaimName = (String) iterator.next();
            Object expectedClaimValue = expectedClaims.get(expectedClaimName);
            Object actualClaimValue = claims.get(expectedClaimName);
            InvalidClaimException invalidClaimException = null;
            // For iat, exp and nbf, both sides are read as Date. For other claims, a Long actual
            // value becomes a Date in milliseconds only when the expected value is a Date.
            if (!"iat".equals(expectedClaimName) && !"exp".equals(expectedClaimName) && !"nbf".equals(expectedClaimName)) {
                if (expectedClaimValue instanceof Date && actualClaimValue != null && actualClaimValue instanceof Long) {
                    actualClaimValue = new Date((Long) actualClaimValue);
                }
            } else {
                expectedClaimValue = expectedClaims.get(expectedClaimName, Date.class);
                actualClaimValue = claims.get(expectedClaimName, Date.class);
            }

            // An absent claim gives MissingClaimException, and a value that is not equal by equals
            // gives IncorrectClaimException.
            if (actualClaimValue == null) {
                String message = String.format("Expected %s claim to be: %s, but was not present in the JWT claims.", expectedClaimName, expectedClaimValue);
                invalidClaimException = new MissingClaimException(header, claims, message);
            } else if (!expectedClaimValue.equals(actualClaimValue)) {
                String message = String.format("Expected %s claim to be: %s, but was: %s.", expectedClaimName, expectedClaimValue, actualClaimValue);
                invalidClaimException = new IncorrectClaimException(header, claims, message);
            }

            // The exception carries the claim name and the expected value, not the actual one.
            if (invalidClaimException != null) {
                ((InvalidClaimException) invalidClaimException).setClaimName(expectedClaimName);
                ((InvalidClaimException) invalidClaimException).setClaimValue(expectedClaimValue);
                throw invalidClaimException;
            }
        }


    }
}
