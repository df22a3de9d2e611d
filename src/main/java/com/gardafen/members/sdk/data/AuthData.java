/*
 * ActiveAndroid row in the auth_data table that holds one JSON object as text.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

/**
 * Persisted copy of the "data" object of a login response, kept as JSON text and sent back in the
 * authentication-data header.
 */
@Table(name = "auth_data")
public final class AuthData extends Model {
    @Column(name = "authData")
    public String authData;

    public AuthData() {
    }

    public AuthData(JSONObject credentials) {
        // The object is stored as its JSON string, so readers must parse it back; a null
        // credentials argument throws here.
        authData = credentials.toString();
    }
}
