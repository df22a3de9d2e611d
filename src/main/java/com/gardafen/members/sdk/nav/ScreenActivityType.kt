package com.gardafen.members.sdk.nav

/**
 * All possible reasons for screen activity that this shell handles
 */
enum class ScreenActivityType {
    APP_INITIALIZATION, //first load of app
    REFRESH_STACK, //whole stack refreshing
    USER_SWIPE_REFRESH, //when the user swipes the content down to refresh
    BACKGROUND_DOWNLOAD, //background whole app/screen set download
    POP_SCREEN, //user pressing go back, backing up to a parent,
    PUSH_SCREEN,
    MODAL_DISMISSED,
    MODAL_PRESENTED,
    LAUNCH_VIDEO_ROOM,
    BLOCKING_SCREEN,
    SSL_ERROR,
    AUTH_PROMPT,
    /**
     * Fallback for activity matching none of the reasons above.
     */
    OTHER

}

/**
 * The transition data handed to a controller's onStart, holding the one given entry.
 */
fun transitionMetadata(key: ScreenTransitionDataKey, value: Any?): HashMap<ScreenTransitionDataKey, Any?> = hashMapOf(key to value)
