package com.gardafen.accessibility

import android.content.Context
import android.view.accessibility.AccessibilityManager

/** true while a touch-exploring screen reader such as TalkBack is on; false without a context */
fun touchExplorationEnabled(context: Context?): Boolean =
    (context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)?.isTouchExplorationEnabled == true
