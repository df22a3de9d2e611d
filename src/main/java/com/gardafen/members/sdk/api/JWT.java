/*
 * Reads the domain claims from a login response's token by base64url-decoding its middle segment
 * as JSON; any failure gives empty claims, leaving the fields null.
 */
package com.gardafen.members.sdk.api;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The JWT of an authentication response ("jwt_token"). The claims are read from the token's
 * payload without checking its signature; the backend does that.
 */
public class JWT {
    public final String token;
    public final String domain;
    public final String domainId;

    public JWT(JSONObject authentication) {
        token = authentication.optString("jwt_token", null);
        JSONObject claims = decodeClaims(token);
        domain = claims.optString("domain", null);
        domainId = claims.optString("domain_id", null);
    }

    // A token that is missing or not header.payload.signature gives no claims.
    private static JSONObject decodeClaims(String token) {
        try {
            // Index 1 is the payload of header.payload.signature. A null token, or one with no
            // dot, throws and lands in the catch.
            String payload = token.split("\\.")[1];
            byte[] json = Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(json, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
