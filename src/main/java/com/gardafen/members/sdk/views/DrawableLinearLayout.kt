package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A vertical LinearLayout that draws itself (its background and any drawing of subclasses), which
 * a plain ViewGroup skips.
 */
open class DrawableLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        if (attrs == null) orientation = VERTICAL
        setWillNotDraw(false)
    }
}
