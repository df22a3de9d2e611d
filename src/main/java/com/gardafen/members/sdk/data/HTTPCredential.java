/*
 * ActiveAndroid row in http_credentials. Each public field is one text column, null until it is
 * set, and the class adds no logic of its own.
 */
package com.gardafen.members.sdk.data;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * Persisted basic-auth credential (user and password), with the refresh and two-factor tokens that
 * came with it.
 */
@Table(name = "http_credentials")
public final class HTTPCredential extends Model {
    @Column(name = "user")
    public String user;

    @Column(name = "password")
    public String password;

    @Column(name = "refreshToken")
    public String refreshToken;

    @Column(name = "twoFactorToken")
    public String twoFactorToken;
}
