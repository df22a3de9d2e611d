/*
 * Callback with no arguments, run whenever a screen scrolls.
 */
package com.gardafen.members.sdk.views;

/**
 * Told when a screen's scroll position changes.
 */
public interface ScrollChangeListener {
    void onScroll();
}
