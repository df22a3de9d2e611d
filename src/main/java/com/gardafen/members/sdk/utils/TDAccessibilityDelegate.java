/*
 * Keeps accessibility services away from views carrying this delegate while the auth overlay
 * shows. It drops hover-enter and focused events and refuses focus requests; focus is also refused
 * while a video consult runs.
 */
package com.gardafen.members.sdk.utils;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.gardafen.members.sdk.ApiInstance;
import com.gardafen.members.sdk.MainActivity;

/**
 * AccessibilityDelegate for Views that shouldn't take accessibility focus while the auth overlay is presented
 */
public class TDAccessibilityDelegate extends View.AccessibilityDelegate {
    @Override
    public void sendAccessibilityEvent(View host, int eventType) {

        if ((eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER ||
                eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) &&
                MainActivity.mainActivity.isAuthOverlayShowing()) {
            return;
        }

        super.sendAccessibilityEvent(host, eventType);
    }

    @Override
    public boolean performAccessibilityAction(View host, int action, Bundle args) {

        // Returning false reports the focus action as not performed. Other actions, and focus at
        // other times, go to the default handling.
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS &&
                (MainActivity.mainActivity.isAuthOverlayShowing() || ApiInstance.videoConsultRunning)) {
            return false;
        }
        return super.performAccessibilityAction(host, action, args);
    }
}
