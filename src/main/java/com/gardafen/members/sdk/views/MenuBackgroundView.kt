package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The background behind the side menu; the menu handler slides it with the menu.
 */
class MenuBackgroundView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs)
