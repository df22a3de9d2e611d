/*
 * LinearLayout that runs an optional drawing callback on each draw. The callback draws over the
 * background and under the children.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A vertical LinearLayout that draws itself (its background and any drawing of subclasses), which
 * a plain ViewGroup skips.
 */
open class DrawableLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /** Extra drawing done after the background and before the children; callers invalidate to redraw. */
    @JvmField
    var drawableLinearLayoutAction: DrawableLinearLayoutAction? = null

    init {
        // Only views built in code are set vertical. Inflated ones keep the orientation their
        // attributes give.
        if (attrs == null) orientation = VERTICAL
        // Without this, a LinearLayout with no background never calls onDraw, so the callback
        // would not run.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawableLinearLayoutAction?.onDraw(canvas)
    }

    fun interface DrawableLinearLayoutAction {
        fun onDraw(canvas: Canvas)
    }
}
