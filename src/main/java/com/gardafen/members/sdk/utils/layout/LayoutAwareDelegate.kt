/*
 * Turns a Layout's background, corner, shadow and border settings into two Paints and two
 * rectangles that a view draws with. applyLayout converts dp values to pixels and configures the
 * paints. It then calls invalidateSize, which sizes the rectangles from the view's current width
 * and height. The view must call invalidateSize after every size change, or the rectangles keep
 * the old bounds. Both draw methods only read this state.
 */
package com.gardafen.members.sdk.utils.layout

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.ui.BackgroundStyle
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.ui.NumberUtils

/**
 * Draws a view's [Layout]: the rounded background (with a drop shadow for
 * [BackgroundStyle.DROP_SHADOW]) under the content, and the border, solid or dashed, or a dashed
 * line over it. The owning view calls [drawLayoutUnder] and [drawLayoutOver] around its own drawing
 * and [invalidateSize] when its size changes.
 */
class LayoutAwareDelegate(private val view: View) {

    /** Corner radius in pixels. */
    var cornerRadius = 0f
        private set

    /**
     * True only for the DROP_SHADOW style. It is set on each applyLayout.
     */
    var hasDropShadow = false
        private set

    /** Height in pixels kept free at the bottom for the drop shadow. */
    var bottomOffset = 0f
        private set

    /**
     * Also decides, in drawLayoutOver, whether a centred dashed line or a rounded border is drawn.
     */
    private var backgroundStyle: BackgroundStyle? = null
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.TRANSPARENT }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val backgroundRect = RectF()
    private val borderRect = RectF()

    fun applyLayout(layout: Layout, applyExtrinsic: Boolean) {
        backgroundStyle = layout.backgroundStyle
        // A missing corner radius gives square corners.
        cornerRadius = layout.cornerRadius?.let { NumberUtils.dpToPx(it) } ?: 0f
        hasDropShadow = backgroundStyle == BackgroundStyle.DROP_SHADOW
        // The shadow reaches SHADOW_DY plus its blur radius below the background, so the
        // background is cut short by that much to keep the shadow inside the view.
        bottomOffset = if (hasDropShadow) SHADOW_DY + SHADOW_RADIUS else 0f

        backgroundPaint.color = layout.backgroundColor?.let { ColorUtils.colorForColorString(view.context, it) } ?: Color.TRANSPARENT
        if (hasDropShadow) {
            backgroundPaint.setShadowLayer(SHADOW_RADIUS, 0f, SHADOW_DY, SHADOW_COLOR)
            // A shadow needs something to cast it, so a transparent background becomes white.
            if (Color.alpha(backgroundPaint.color) == 0) backgroundPaint.color = Color.WHITE
        } else {
            // The paint is reused across calls, so a shadow from an earlier layout has to be
            // cleared.
            backgroundPaint.clearShadowLayer()
        }

        val dashed = backgroundStyle in DASHED_STYLES
        // A given thickness wins. Dashed styles without one get 1dp and other styles get 0, which
        // drawLayoutOver treats as no border.
        borderPaint.strokeWidth = layout.borderThickness?.let { NumberUtils.dpToPx(it) } ?: if (dashed) DEFAULT_DASH_WIDTH else 0f
        borderPaint.color = layout.borderColor ?: Color.BLACK
        // Solid borders reset the effect to null, so a dash from an earlier layout does not
        // remain.
        borderPaint.pathEffect = if (dashed) DashPathEffect(floatArrayOf(DASH_LENGTH, DASH_GAP), 0f) else null

        if (applyExtrinsic) {
            layout.innerPadding?.let { view.setPadding(it) }
        }
        // Lets the view pick the layer type the shadow needs (software before API 28).
        view.setLayerType(view.layerType, null)
        // The rectangles depend on the stroke width and bottom offset set above, so they are
        // rebuilt here.
        invalidateSize()
    }

    fun invalidateSize() {
        // A stroke is centred on the rectangle's edge, so an inset of half the stroke keeps it
        // inside the view. For example, a 2px stroke on a 100 by 50 view without a shadow gives a
        // border rectangle from 1,1 to 99,49.
        val inset = borderPaint.strokeWidth / 2
        backgroundRect.set(0f, 0f, view.width.toFloat(), view.height - bottomOffset)
        borderRect.set(inset, inset, view.width - inset, view.height - bottomOffset - inset)
        view.invalidate()
    }

    fun drawLayoutUnder(canvas: Canvas) {
        // A fully transparent background would draw nothing, so the draw is skipped.
        if (Color.alpha(backgroundPaint.color) != 0) {
            canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius, backgroundPaint)
        }
    }

    fun drawLayoutOver(canvas: Canvas) {
        // A Paint with stroke width 0 draws a one-pixel hairline, so a zero width returns early to
        // show no border at all.
        if (borderPaint.strokeWidth <= 0f) return
        when (backgroundStyle) {
            // Line styles draw one dashed line through the middle of the border rectangle instead
            // of its outline.
            BackgroundStyle.DASHED_LINE_VERTICAL ->
                canvas.drawLine(borderRect.centerX(), borderRect.top, borderRect.centerX(), borderRect.bottom, borderPaint)
            BackgroundStyle.DASHED_LINE_HORIZONTAL ->
                canvas.drawLine(borderRect.left, borderRect.centerY(), borderRect.right, borderRect.centerY(), borderPaint)
            else -> canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)
        }
    }

    /**
     * The dp sizes are converted to pixels once, when the class is first used.
     */
    private companion object {
        val DASHED_STYLES = setOf(BackgroundStyle.DASHED_BORDER, BackgroundStyle.DASHED_LINE_VERTICAL, BackgroundStyle.DASHED_LINE_HORIZONTAL)
        val SHADOW_RADIUS = NumberUtils.dpToPx(4f)
        val SHADOW_DY = NumberUtils.dpToPx(2f)
        val SHADOW_COLOR = Color.argb(64, 0, 0, 0)
        val DEFAULT_DASH_WIDTH = NumberUtils.dpToPx(1f)
        val DASH_LENGTH = NumberUtils.dpToPx(4f)
        val DASH_GAP = NumberUtils.dpToPx(4f)
    }
}
