package com.gardafen.members.sdk.utils;

/**
 * Receives the result of a runtime permission request made through the activity.
 */
public interface RequestPermissionResultCallback {
    void onPermissionRequestResult(int requestCode, String[] permissions, int[] grantResults);
}
