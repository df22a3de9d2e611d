/*
 * Polling defaults read by GardafenSdkPreferences until values are stored; 60 * 2 gives 120
 * minutes.
 */
@file:JvmName("GardafenSdkPreferencesKt")

package com.gardafen.members.sdk

const val INIT_POLLING_DELAY_FOREGROUND_SECONDS = 20
const val INIT_POLLING_DELAY_BACKGROUND_SECONDS = 40
const val POLLING_DELAY_FAILURE_COEFF = 3f
const val MAX_POLLING_TIME_MINUTES = 60 * 2
