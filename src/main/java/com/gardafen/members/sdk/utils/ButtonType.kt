/*
 * Classifies buttons so their pressed, focused and disabled colors can be chosen.
 */
package com.gardafen.members.sdk.utils

enum class ButtonType { PRIMARY, SECONDARY, OTHER }
