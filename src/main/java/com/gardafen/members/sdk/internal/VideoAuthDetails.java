/*
 * Holds the credentials for joining a video session: an API key, session id and token, plus a
 * conference JWT. parse builds one from a media JSON object and keeps that object, reading the JWT
 * from its "jwt" field, while the public constructor leaves the JWT null.
 */
package com.gardafen.members.sdk.internal;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class VideoAuthDetails {
    private String tokboxApiKey;
    private String tokboxSessionId;
    private String tokboxToken;
    private String conferenceJWT;
    private JSONObject videoAuthDetails;

    public String getTokboxApiKey() {
        return tokboxApiKey;
    }

    public String getTokboxSessionId() {
        return tokboxSessionId;
    }

    public String getTokboxToken() {
        return tokboxToken;
    }

    public String getConferenceJWT() {
        return conferenceJWT;
    }

    public VideoAuthDetails(@NonNull String tokboxApiKey, @NonNull String tokboxSessionId, @NonNull String tokboxToken) {
        this.tokboxApiKey = tokboxApiKey;
        this.tokboxSessionId = tokboxSessionId;
        this.tokboxToken = tokboxToken;
    }

    private VideoAuthDetails(@NonNull String tokboxApiKey, @NonNull String tokboxSessionId, @NonNull String tokboxToken, JSONObject videoAuthDetails) {
        this(tokboxApiKey, tokboxSessionId, tokboxToken);
        this.videoAuthDetails = videoAuthDetails;
        // optString gives an empty string rather than null when "jwt" is absent, so parsed
        // instances never hold a null JWT.
        this.conferenceJWT = videoAuthDetails.optString("jwt");
    }

    static public VideoAuthDetails parse(JSONObject media) {
        String apiKey = media.optString("apiKey");
        String sessId = media.optString("sessionId");
        String token = media.optString("token");
        // optString also yields an empty string for absent keys, so this rejects missing and blank
        // fields alike; e.g. {"apiKey":"k","sessionId":"s"} returns null.
        if(apiKey.isEmpty() || sessId.isEmpty() || token.isEmpty()) {
            return null;
        }
        return new VideoAuthDetails(apiKey, sessId, token, media);
    }
}
