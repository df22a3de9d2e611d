package com.gardafen.members.sdk.utils.dialogs

// Default animation duration, in milliseconds
const val DEFAULT_ANIMATION_DURATION: Long = 300L
