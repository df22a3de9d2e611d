/*
 * Defines string keys for field, screen and action tracking, plus an internal event key.
 */
@file:JvmName("TrackingTriggersKt")

package com.gardafen.members.sdk.utils

const val FIELD_TRACKING_KEY = "fieldTracking"

const val SCREEN_TRACKING_KEY = "screenTracking"

const val ACTION_TRACKING_KEY = "actionTracking"

internal const val PIWIK_EVENT_KEY = "piwikEvent"
