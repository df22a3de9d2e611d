/*
 * ActiveAndroid row in sso_auth that holds one JSON object as its JSON text.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

/**
 * Persisted copy of the "authentication_sso" object of a login response, kept as JSON text.
 */
@Table(name = "sso_auth")
public final class SSOAuth extends Model {
    @Column(name = "authentication")
    public String authentication;

    /**
     * ActiveAndroid needs this no-argument constructor to build rows it loads from the table.
     */
    public SSOAuth() {
    }

    public SSOAuth(JSONObject credentials) {
        authentication = credentials.toString();
    }
}
