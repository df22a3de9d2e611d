/*
 * Reports whether touch exploration is turned on, by querying the platform accessibility manager
 * obtained from the given context.
 */
package com.gardafen.members.sdk.internal;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;

public class Utils {
    public static boolean isTalkbackEnabled(@NonNull Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }
}
