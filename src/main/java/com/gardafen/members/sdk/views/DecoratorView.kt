/*
 * Draws a row of five dots whose size and opacity pulse in a wave, for use as a screen element. A
 * `ValueAnimator` stores a phase in radians and calls `invalidate()` on each frame, and `onDraw`
 * turns that phase into one radius and alpha per dot. The view height, set once from the field
 * layout, fixes the dot radius and spacing. The animator starts during construction, is cancelled
 * when the view is hidden or detached, and restarts when it is shown again or re-attached.
 */
package com.gardafen.members.sdk.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.extensions.pxValueOrNull
import com.gardafen.members.sdk.utils.parseDecorationType
import com.gardafen.ui.NumberUtils
import kotlin.math.sin

/**
 * [View] implementation used in screen elements
 *
 * @property context the [Context] containing the parent controller and layout inflater of UI elements
 * @property field the [Field] object containing the properties necessary to construct the view and its layout
 */
@SuppressLint("ViewConstructor")
class DecoratorView(
    context: Context,
    private val field: Field
) : View(context), FieldValueHandler {
    override fun getField(): Field = field

    /**
     * Defines the one type of decoration currently available
     */
    enum class DecorationType(val value: String) {
        /**
         * Any parsed type that matches no `value` here falls back to this constant.
         */
        ANIMATED_DOTS("animatedDots")
    }

    companion object {
        const val TYPE = "decoratorView"
        private const val DOT_COUNT = 5
        private const val DOT_ANIMATION_DURATION = 1000L

        private const val DOT_VARIABLE_ALPHA = 155
        private const val DOT_MIN_ALPHA = 100

        /**
         * Builds the view, inserts it into `root` at `index` through `UIFactory` and applies the
         * field's layout params. It returns whatever `addFieldWithParams` reports.
         */
        fun create(context: Context, root: ViewGroup, field: Field, index: Int): Boolean {
            val decoratorView = DecoratorView(context, field)
            val addField = UIFactory.addFieldWithParams(context, root, index, decoratorView, field)
            UIFactory.applyFieldLayoutParams(context, field)

            return addField
        }
    }

    val decorationType: DecorationType
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Set by `configureLayout` before anything else in `init`, so the dot radius (half of this)
     * and the stride are known before the first draw.
     */
    private var heightPx: Int = 0

    /**
     * Assigned in `init` by `setDotsAnimation`. The visibility and attach/detach overrides read it
     * to start or cancel the loop.
     */
    private lateinit var animator: Animator
    /**
     * Current angle in radians, between pi and 3*pi, written by the animator and read in
     * `drawAnimatedDots`.
     */
    private var phase = 0F

    init {
        configureLayout()

        val parsedType = parseDecorationType(field)
        // A null or unrecognised type string yields `ANIMATED_DOTS`.
        decorationType = DecorationType.values().find {
            parsedType == it.value
        } ?: DecorationType.ANIMATED_DOTS

        when (decorationType) {
            DecorationType.ANIMATED_DOTS -> setDotsAnimation()
        }

        // A blank colour string is treated as absent, so the dots are drawn white.
        val colorValue: String? = field.color.takeIf { it.isNotBlank() }

        paint.color = colorValue?.let { colorValue ->
            ColorUtils.colorForColorString(context, colorValue)
        } ?: Color.WHITE

        field.view = this
    }

    private fun configureLayout() {
        val layout = field.layout
        // Width comes from the layout in pixels when present; otherwise the view fills its parent.
        val layoutWidth = layout?.width?.pxValueOrNull() ?: ViewGroup.LayoutParams.MATCH_PARENT
        // Falls back to a 16dp tall view when the layout gives no height
        heightPx = layout?.height?.pxValueOrNull() ?: NumberUtils.dpToPx(16)
        layoutParams = ViewGroup.LayoutParams(
            layoutWidth,
            heightPx,
        )
    }

    override fun getBottomMargin(): Int {
            return 0
        }

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun onConfigurationChanged() {}

    /**
     * Initializes the fade in/out color animation
     */
    private fun setDotsAnimation() {
        // The value falls linearly from 3*pi to pi, a full sine period. The restart jump back to
        // 3*pi therefore lands on the same sine values. Because the phase falls, the peak of
        // `sin(phase + 2*pi*i/5)` moves toward higher `i`, so the wave travels left to right.
        animator = ValueAnimator.ofFloat(3 * Math.PI.toFloat(), Math.PI.toFloat()).apply {
            duration = DOT_ANIMATION_DURATION
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()

            // Each frame stores the new angle and requests a redraw.
            addUpdateListener {
                phase = animatedValue as Float
                invalidate()
            }

            start()
        }
    }

    /**
     * Starts the loop when the view becomes visible and it is not already started. Any other
     * visibility cancels a running loop so no frames are drawn while hidden.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            if (!animator.isStarted) {
                animator.start()
            }
        } else {
            if (animator.isRunning) {
                animator.cancel()
            }
        }
    }

    /**
     * Resumes the loop after re-attachment, since detaching cancels it.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == View.VISIBLE && !animator.isStarted) {
            animator.start()
        }
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun conditionalFieldAction() {
        // no-op
    }

    /**
     * Gap between dots is 1.125 times the radius. For example, heightPx 16 gives radius 8 and
     * stride 9.
     */
    private fun dotStride(): Float = heightPx / 2F * 1.125F

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        when (decorationType) {
            DecorationType.ANIMATED_DOTS -> drawAnimatedDots(canvas)
        }
    }

    /**
     * With heightPx 16 and width 200, totalWidth is 5*8 + 4*9 = 76 and centerStart is 100 - 38 =
     * 62. The dot centres then fall at x = 70, 87, 104, 121 and 138.
     */
    private fun drawAnimatedDots(canvas: Canvas) {
        val dotRadius = heightPx / 2F
        val totalWidth = dotCount() * dotRadius + (dotCount() - 1) * dotStride()
        val centerStart = width / 2 - totalWidth / 2

        for (i in 0 until dotCount()) {
            val x = (dotStride() + dotRadius) * i + dotRadius + centerStart
            // Maps sine to 0..1, with each dot shifted by 2*pi/5 so the five dots are spread over
            // one period.
            val sineFunction = (sin((phase + i * 2 * Math.PI / dotCount())) + 1) / 2

            // Add slight dot size delta to appear more "bouncy"
            val radiusInsetDeltaPct = sineFunction
            // Scales the radius between half and full size. At heightPx 16 a dot ranges from 4 px
            // (sine 0) to 8 px (sine 1). The same sine value also sets alpha from 100 to 255.
            val yRadiusDelta = (1F + radiusInsetDeltaPct) / 2
            val radius = dotRadius * yRadiusDelta.toFloat()

            // Animate between 100 and 255 for dot visibility
            paint.alpha = (DOT_MIN_ALPHA + (DOT_VARIABLE_ALPHA * sineFunction)).toInt()

            // Every dot is centred vertically at half the view height.
            canvas.drawCircle(x, dotRadius, radius, paint)
        }
    }

    private fun dotCount() = DOT_COUNT
}
