/*
 * Receives video event messages, each tagged with a debug, info or error level.
 */
package com.gardafen.members.sdk.internal;

public interface VideoEventListener {
    enum EventType {
        DEBUG,
        INFO,
        ERR
    }

    void onEvent(EventType type, String message);
}
