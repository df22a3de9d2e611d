package com.gardafen.members.sdk.utils

import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.StateListDrawable

import com.gardafen.members.sdk.R

/**
 * A [StateListDrawable] that can animate between states
 */
class AnimationViewStateListDrawable : StateListDrawable() {
    /**
     * Represents the avaliable states for the drawable
     */
    enum class State {
        DEFAULT,
        PRESSED,
        FOCUSED,
        ERROR,
        SELECTED,
        DISABLED
    }

    /**
     * Holds all the information associated with a color state
     */
    data class ViewState @JvmOverloads constructor(
        var backgroundColor: Int = Color.TRANSPARENT,
        var strokeColor: Int = Color.TRANSPARENT,
        var strokeWidth: Float = 0f,
        var cornerRadius: Float = 0f
    )

    fun interface OnAnimationUpdateListener {
        /**
         * Called during the animation, to let view know what to update on [State]
         */
        fun onUpdate(state: State, fraction: Float)
    }

    /**
     * Holds the bounds of the drawable
     */
    private val rect: RectF = RectF()

    /**
     * Used to draw the drawable border stroke
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /**
     * Used to draw the background for the drawable
     */
    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /**
     * Holds the stored view states for each [State]
     */
    private val viewStates = mutableMapOf<State, ViewState>()

    /**
     * Used to evaluates the integer color values
     */
    private val argbEvaluator = ArgbEvaluator()

    /**
     * Animates the view state change
     */
    private val valueAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = ANIMATION_DURATION
    }

    /**
     * Handles animation updates for sub-components
     */
    private var onAnimationUpdateListener: OnAnimationUpdateListener? = null

    /**
     * Keeps track of what the previous view state was for animation interpolation
     */
    private var animFromViewState: ViewState? = null

    /**
     * Keeps track of what the state we are animating to for animation interpolation
     */
    private var animToViewState: ViewState? = null

    /**
     * Keeps track of what the current view state is
     */
    private var currentViewState: ViewState? = null

    /**
     * Keeps track of what the state the view state is set to
     */
    private var currentState: State? = null

    /**
     * The last time the view was clicked. Used for determine if the pressed state animation should show
     */
    private var pressedTime = 0L

    /**
     * Does a quick check to see whether we should animate the pressed state or not
     */
    private var shouldShowPressedAnimation = false

    /**
     * Listens to the [valueAnimator] updates to update the state and invalidate
     */
    private val updateListener = ValueAnimator.AnimatorUpdateListener {
        val value = it.animatedValue as Float
        updateCurrentColorState(value)
        invalidateSelf()

        currentState?.let { state ->
            onAnimationUpdateListener?.onUpdate(state, value)
        }
    }

    private val animatorListener = object : android.animation.Animator.AnimatorListener {
        override fun onAnimationStart(p0: android.animation.Animator) {
            // The start point is captured when the animation starts, so a restarted animation
            // continues from the colours shown mid-animation rather than jumping.
            animFromViewState = currentViewState
        }

        override fun onAnimationEnd(p0: android.animation.Animator) {
            // Replays the deferred release: currentState becomes DEFAULT, and the animator runs
            // again from the pressed look.
            if (shouldShowPressedAnimation) {
                shouldShowPressedAnimation = false
                updateCurrentState()
                valueAnimator.start()
            }
        }

        override fun onAnimationCancel(p0: android.animation.Animator) {
            if (shouldShowPressedAnimation) {
                shouldShowPressedAnimation = false
                updateCurrentState()
                valueAnimator.start()
            }
        }

        override fun onAnimationRepeat(p0: android.animation.Animator) = Unit
    }

    init {
        valueAnimator.addListener(animatorListener)
        valueAnimator.addUpdateListener(updateListener)
    }

    /**
     * Always returns false, so the framework never redraws because of this call; redraws come from
     * invalidateSelf or the animator instead.
     */
    override fun onStateChange(stateSet: IntArray): Boolean {
        if (stateSet.isEmpty()) {
            return false
        }

        val newState = getState(stateSet)
        if (currentState == newState) {
            return false
        }

        //Track when the pressed state is called
        if (newState == State.PRESSED) {
            pressedTime = System.currentTimeMillis()
        }

        //If a user has released, switched to default, and pressed time is before
        //our animation time
        shouldShowPressedAnimation = newState == State.DEFAULT &&
                currentState == State.PRESSED &&
                System.currentTimeMillis() - pressedTime < ANIMATION_DURATION

        // currentState stays PRESSED here; the animator listener switches to DEFAULT and restarts
        // once the running press animation ends or is cancelled.
        if (shouldShowPressedAnimation) {
            return false
        }

        currentState = newState
        val newViewState = viewStates[newState]

        // A state with no registered ViewState changes currentState but leaves the drawn look as
        // it was.
        if (newViewState != null) {
            if ( currentViewState != null) {
                animToViewState = newViewState
                startAnimation()
            } else {
                onAnimationUpdateListener?.onUpdate(newState, 1f) // Ensuring local defaults are updated immediately
                // Kept as a copy because updateCurrentColorState mutates currentViewState in
                // place; without the copy, the registered ViewState in viewStates would be
                // overwritten by the animation.
                currentViewState = newViewState.copy()
                invalidateSelf()
            }
        }

       return false
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The rect is inset by half the stroke width so the stroke, which is centred on the path,
        // stays inside the bounds.
        invalidateBounds(currentViewState?.strokeWidth ?: 0f)
    }

    override fun draw(canvas: Canvas) {
        val viewState = currentViewState ?: return

        invalidatePaintForState(viewState)
        canvas.drawRoundRect(rect, viewState.cornerRadius, viewState.cornerRadius, bgPaint)

        // The stroke is skipped when it would be invisible.
        if (viewState.strokeWidth != 0f && viewState.strokeColor != Color.TRANSPARENT) {
            canvas.drawRoundRect(rect, viewState.cornerRadius, viewState.cornerRadius, strokePaint)
        }
    }

    /**
     * Adds a new view to the states map
     */
    fun addColorState(state: State, viewState: ViewState) {
        viewStates[state] = viewState
    }

    /**
     * Sets the internal animation listener
     */
    fun setOnAnimationUpdateListener(onAnimationUpdateListener: OnAnimationUpdateListener) {
        this.onAnimationUpdateListener = onAnimationUpdateListener
    }

    /**
     * Get the [State] value based on the [stateSet]
     */
    private fun getState(stateSet: IntArray): State {
        //We need to check for and use this because sometimes no states are passed here, and the default view state should be set
        val stateSetIsEnabled = stateSet.contains(android.R.attr.state_enabled) || stateSet.isEmpty()

        return when {
            stateSetIsEnabled && stateSet.contains(android.R.attr.state_pressed) -> State.PRESSED
            stateSetIsEnabled && stateSet.contains(android.R.attr.state_focused) -> State.FOCUSED
            stateSetIsEnabled && stateSet.contains(R.attr.pulse_state_error) -> State.ERROR
            stateSetIsEnabled && stateSet.contains(android.R.attr.state_selected) -> State.SELECTED
            // Any non-empty state set without state_enabled counts as disabled, whatever other
            // states it holds.
            !stateSetIsEnabled -> State.DISABLED
            else -> State.DEFAULT
        }
    }

    /**
     * Update the bounds for this drawable
     */
    private fun invalidateBounds(strokeWidth: Float) {
        // For example, a stroke width of 4 with bounds 0..100 gives a rect of 2..98. Left and top
        // use only the offset, ignoring bounds.left and bounds.top.
        val strokeOffset = strokeWidth / 2
        rect.set(
            strokeOffset,
            strokeOffset,
            bounds.right - strokeOffset,
            bounds.bottom - strokeOffset
        )
    }

    /**
     * Assign the paint objects the values from the [ViewState]
     */
    private fun invalidatePaintForState(viewState: ViewState) {
        bgPaint.color = viewState.backgroundColor

        strokePaint.apply {
            color = viewState.strokeColor
            strokeWidth = viewState.strokeWidth
        }
    }

    /**
     * Updates the [currentViewState] interpolating between [animFromViewState] to [animToViewState]
     * on the percentage provided in [fraction]
     */
    private fun updateCurrentColorState(fraction: Float) {
        // Nothing is interpolated until both end points and a current state exist.
        val currentViewState = currentViewState ?: return
        val animFromViewState = animFromViewState ?: return
        val animToViewState = animToViewState ?: return

        currentViewState.backgroundColor = getColorFractionValue(fraction, animFromViewState.backgroundColor, animToViewState.backgroundColor)
        currentViewState.strokeColor = getColorFractionValue(fraction, animFromViewState.strokeColor, animToViewState.strokeColor)
        currentViewState.strokeWidth = getFractionValue(fraction, animFromViewState.strokeWidth, animToViewState.strokeWidth)
        currentViewState.cornerRadius = getFractionValue(fraction, animFromViewState.cornerRadius, animToViewState.cornerRadius)
        invalidateBounds(currentViewState.strokeWidth)
    }

    private fun startAnimation() {
        valueAnimator.apply {
            // Cancelling first fires onAnimationCancel, which may itself restart the deferred
            // release before start() runs again.
            if (isRunning) {
                cancel()
            }

            start()
        }
    }

    /**
     * Sets the current state for the drawable
     */
    private fun updateCurrentState(state: State = State.DEFAULT) {
        currentState = state
        // May be null when DEFAULT was never registered; the interpolation then stops updating.
        animToViewState = viewStates[state]
    }

    /**
     * Interpolates between two integer color values
     */
    private fun getColorFractionValue(fraction: Float, from: Int, to: Int): Int {
        return if (from == to) {
            from
        } else {
            // The shortcut skips ArgbEvaluator when there is nothing to blend.
            argbEvaluator.evaluate(fraction, from, to) as Int
        }
    }

    /**
     * Interpolates between two float values
     */
    private fun getFractionValue(fraction: Float, from: Float, to: Float): Float {
        return if (from == to) {
            from
        } else {
            // For example, from 0, to 8 and a fraction of 0.25 give 2.
            from + fraction * (to - from)
        }
    }

    companion object {
        /**
         * The duration for the state animations
         */
        const val ANIMATION_DURATION = 300L
    }
}
