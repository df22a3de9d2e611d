/*
 * Classifies a Link: each check first requires a non-null, non-blank url and string, then compares
 * the url with the constants below.
 */
@file:JvmName("LinkUtils")

package com.gardafen.members.sdk.utils.extensions

import com.gardafen.members.sdk.data.Link

const val LINK_URL_CALL = "http://gardafen/action/call"
const val LINK_URL_SCREEN = "http://gardafen/action/screen"
const val LINK_URL_BOLD = "http://bold"

fun Link.isValid(): Boolean =
    url != null && url.isNotBlank() && string != null && string.isNotBlank()

fun Link.isBold(): Boolean =
    url != null && url.isNotBlank() && string != null && string.isNotBlank()
        && url == LINK_URL_BOLD

/**
 * A prefix match, so a url that starts with the call or screen constant and goes on with more text
 * also counts.
 */
fun Link.isInternalAction(): Boolean =
    if (url != null && url.isNotBlank() && string != null && string.isNotBlank()) {
      url.startsWith(LINK_URL_CALL) || url.startsWith(LINK_URL_SCREEN)
    } else false
