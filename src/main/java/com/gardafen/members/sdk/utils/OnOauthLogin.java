package com.gardafen.members.sdk.utils;

/**
 * Completion of an OAuth web login or password change.
 */
public interface OnOauthLogin {
    void onCompletion(boolean success, boolean needsPasswordChange);
}
