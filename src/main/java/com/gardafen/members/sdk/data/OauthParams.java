/*
 * ActiveAndroid row in oauth_params that holds an access token and a refresh token as text
 * columns, both null until set.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Persisted OAuth token pair (jwt_token and refresh_token of a login response).
 */
@Table(name = "oauth_params")
public final class OauthParams extends Model {
    @Column(name = "accessToken")
    public String accessToken;

    @Column(name = "refreshToken")
    public String refreshToken;
}
