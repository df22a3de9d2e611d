/*
 * Image view for a screen background that can also feed a BlurredTitleBarView. Measuring keeps the
 * image's aspect ratio. Drawing also paints into the target's canvas while needsRedraw is set.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * A screen's background image. It sizes itself to its width at the image's aspect ratio unless
 * [doNotSetSize] is set, and, with a blur target, also draws itself into the target's surface.
 */
class ScreenBackgroundImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    @JvmField
    var doNotSetSize = false

    /**
     * Set by the blur target when it needs a new frame of this view.
     */
    @JvmField
    var needsRedraw = false

    private var target: BlurredTitleBarView? = null

    fun setTarget(target: BlurredTitleBarView?) {
        this.target = target
        // A new target needs a frame straight away, so a redraw is flagged and requested.
        needsRedraw = true
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val image = drawable ?: return
        // Drawables without an intrinsic size report -1, and these or zero sizes keep the normal
        // measure.
        if (doNotSetSize || image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) return
        val width = measuredWidth
        // A 1080px width and a 400 by 300 image give a height of 810.
        setMeasuredDimension(width, width * image.intrinsicHeight / image.intrinsicWidth)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val blurTarget = target ?: return
        if (!needsRedraw) return
        // If the target gives no canvas, needsRedraw stays set and the copy is tried again on the
        // next draw.
        blurTarget.onDrawViewBegin()?.let {
            super.onDraw(it)
            blurTarget.onDrawViewEnd()
            needsRedraw = false
        }
    }
}
