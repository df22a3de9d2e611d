package com.gardafen.members.sdk.nav

/**
 * Commonly used keys for Screen Transition data bundles
 */
enum class ScreenTransitionDataKey {
    /**
     * The only key this enum defines.
     */
    FROM_CONTROLLER
}
