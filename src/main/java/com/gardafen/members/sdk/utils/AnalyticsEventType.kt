/*
 * A fixed set of five categories; any other category needs a new constant here.
 */
package com.gardafen.members.sdk.utils

/**
 * Category of an event handed to the host's analytics through ActivityHelper.logEvent.
 */
enum class AnalyticsEventType {
    ACTION,
    ACTIVITY,
    NETWORK,
    SCREEN,
    UI
}
