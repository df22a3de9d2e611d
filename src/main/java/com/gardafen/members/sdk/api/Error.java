/*
 * A public, mutable pair of a failure's code and message.
 */
package com.gardafen.members.sdk.api;

/**
 * An API failure: the HTTP (or SDK) status code with a message that can be shown to the user.
 */
public class Error {
    public int code;
    public String errorString;

    public Error(int code, String errorString) {
        this.code = code;
        this.errorString = errorString;
    }
}
