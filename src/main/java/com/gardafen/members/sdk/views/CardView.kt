package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import com.gardafen.ui.NumberUtils

/**
 * A FrameLayout that clips itself and its children to a rounded rectangle.
 */
internal open class CardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * The corner radius of the card view in pixels.
     */
    var cornerRadius: Float = NumberUtils.dpToPx(CORNER_RADIUS)
        set(value) {
            field = value
            // The path must be rebuilt from the current bounds, then redrawn, for a new radius to
            // show.
            invalidateClipPath()
            invalidate()
        }

    /**
     * Stores the bounds of the view (width, height) so we can construct a correct clip path.
     */
    private val bounds = RectF()

    /**
     * The clip path, used to clip the view to the correct shape.
     * This is generated from the bounds and the corner radius.
     */
    private val clipPath = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Bounds start empty, so no clipping shape exists until the first size change.
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        invalidateClipPath()
    }

    private fun invalidateClipPath() {
        clipPath.rewind()
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
        clipPath.close()
    }

    /**
     * Clipping in both draw and dispatchDraw keeps the background and the children inside the
     * rounded corners.
     */
    override fun draw(canvas: Canvas?) {
        canvas?.clipPath(clipPath)
        super.draw(canvas)
    }

    override fun dispatchDraw(canvas: Canvas?) {
        canvas?.clipPath(clipPath)
        super.dispatchDraw(canvas)
    }

    companion object {
        /**
         * In dp; converted to pixels once for the default cornerRadius.
         */
        private const val CORNER_RADIUS = 8f
    }
}
