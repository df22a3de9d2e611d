/*
 * Draws a circular progress indicator: a faint full ring with a colored arc on top. The arc either
 * spins at a fixed 90-degree length or is sized to a progress percentage. Setters for color,
 * thickness and progress go through invalidatable with callbacks that restyle the paints or switch
 * modes, while layout recomputes square drawing bounds. The spin runs only while the view is
 * visible and attached, and isLoading remembers that state so a later return to indeterminate mode
 * can resume spinning.
 */
package com.gardafen.members.sdk.views.spinner

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.view.invalidatable
import com.gardafen.ui.NumberUtils

open class ProgressSpinner @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * True between start and stop; updateProgress checks it so indeterminate mode spins only when
     * the view is showing.
     */
    private var isLoading = false
    private val circlePaint: Paint = getNewStrokePaint()
    private val arcPaint: Paint = getNewStrokePaint()
    private val rect: RectF = RectF()
    /**
     * Built on first use; each frame writes the animated value into angle, turning the arc once
     * per second until cancelled.
     */
    private val angleAnimator: ValueAnimator by lazy {
        val animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 1000
            interpolator = LinearInterpolator()
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { valueAnimator ->
                angle = valueAnimator.animatedValue as Float
            }
        }
        animator
    }
    var color: Int by invalidatable(ColorUtils.colorForColorString(context!!, "primary"), ::updateColor)
    var thickness: Float by invalidatable(DEFAULT_THICKNESS, ::updateThickness)
    private var angle by invalidatable(-90f)
    private var sweepAngle by invalidatable(90f)
    /**
     * -1 selects indeterminate spinning; other values are read as a percentage of the full circle.
     */
    var progress by invalidatable(-1, ::updateProgress)

    init {
        // Starts or stops the spin according to the visibility the view is created with.
        handleAnimation(visibility == View.VISIBLE)
    }

    internal fun updateProgress(progress: Int) {
        if (progress == -1) {
            sweepAngle = 90f
            if (isLoading && !angleAnimator.isRunning) {
                angleAnimator.start()
            }
        } else {
            // Fifty percent gives 50 * 3.6 = 180 degrees, half the ring; the spin is cancelled so
            // the arc holds still.
            sweepAngle = progress * 3.6f
            if (angleAnimator.isRunning) {
                angleAnimator.cancel()
            }
        }
    }

    internal fun updateThickness(thickness: Float) {
        circlePaint.strokeWidth = thickness
        arcPaint.strokeWidth = thickness
        // Bounds depend on stroke width, so they are recomputed whenever thickness changes.
        updateRect(thickness)
    }

    internal fun updateColor(color: Int) {
        // The track ring takes the same color with its alpha replaced by 0x3F, so it shows as a
        // faded copy beneath the arc.
        circlePaint.color = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 0x3F)
        arcPaint.color = color
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateRect(thickness)
    }

    private fun updateRect(inset: Float) {
        // Insetting by half the stroke keeps the stroke, which is centered on the path, inside the
        // view.
        val adjustedInset = inset / 2
        val width: Int = measuredWidth
        val height: Int = measuredHeight
        // Centers a square on the shorter side; for width 100, height 60 and thickness 4, diff is
        // 20 and rect becomes 22,2 to 78,58, a 56-pixel square.
        if (height > width) {
            val diff = (height - width) / 2f
            rect.set(adjustedInset, adjustedInset + diff, width - adjustedInset, height - diff - adjustedInset)
        } else if (width > height) {
            val diff = (width - height) / 2f
            rect.set(adjustedInset + diff, adjustedInset, width - diff - adjustedInset, height.toFloat() - adjustedInset)
        } else {
            rect.set(adjustedInset, adjustedInset, width - adjustedInset, height - adjustedInset)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Starting at -90 puts the top of the track at twelve o'clock while the whole circle is
        // drawn.
        canvas.drawArc(rect, -90f, 360f, false, circlePaint)
        canvas.drawArc(rect, angle, sweepAngle, false, arcPaint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        handleAnimation(visibility == View.VISIBLE)
    }

    /**
     * Every visibility change re-evaluates the spin; any value other than VISIBLE cancels it.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        handleAnimation(visibility == View.VISIBLE)
    }

    fun handleAnimation(visible: Boolean) {
        if (visible) start() else stop()
    }

    private fun start() {
        this.isLoading = true
        // isLoading is set even in determinate mode, so setting progress back to -1 later starts
        // the spin.
        if (progress == -1) angleAnimator.start()
    }

    private fun stop() {
        angleAnimator.cancel()
        this.isLoading = false
    }

    fun setColorByFieldColor(fieldColor: String) {
        when (fieldColor) {
            // White, clear and empty field colors all map to one fixed arc color; any unlisted
            // string leaves color unchanged.
            COLOR_NAME_WHITE, COLOR_NAME_CLEAR, "" -> {
                color = -0xa4d06f
            }
            COLOR_NAME_PURPLE -> {
                // Matching primary and tertiary colors keep the current color
                if (ApiInstance.primaryColor != null && ApiInstance.tertiaryColor != null) {
                    if (ApiInstance.primaryColor != ApiInstance.tertiaryColor) {
                        color = -0x969495
                    }
                } else {
                    // A missing primary or tertiary color also falls through to the fixed color.
                    color = -0x969495
                }
            }
        }
    }

    companion object {
        //Color Strings
        private const val COLOR_NAME_WHITE = "white"
        private const val COLOR_NAME_CLEAR = "clear"
        private const val COLOR_NAME_PURPLE = "purple"

        /**
         * Default stroke of 3 dp, converted to pixels once.
         */
        private val DEFAULT_THICKNESS = NumberUtils.dpToPx(3f)
    }
}

private fun getNewStrokePaint(): Paint {
    // Each call returns a new Paint, so the ring and arc paints are styled independently; stroke
    // style draws outlines rather than filled wedges.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    paint.style = Paint.Style.STROKE
    return paint
}
