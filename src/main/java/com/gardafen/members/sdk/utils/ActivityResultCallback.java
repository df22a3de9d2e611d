/*
 * A single abstract method, so a Java or Kotlin lambda can implement it.
 */
package com.gardafen.members.sdk.utils;

import android.content.Intent;

/**
 * Receives the result of an activity started for a result.
 */
public interface ActivityResultCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
