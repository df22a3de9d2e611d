package com.gardafen.members.sdk.utils.dialogs

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import androidx.core.animation.doOnEnd
import androidx.core.animation.doOnStart
import com.gardafen.members.sdk.data.TDDialog
import com.gardafen.members.sdk.ui.EnterAnimationStyle
import com.gardafen.members.sdk.ui.ExitAnimationStyle
import com.gardafen.members.sdk.ui.TransitionStyle
import kotlin.math.abs

// Default animation duration, in milliseconds
const val DEFAULT_ANIMATION_DURATION: Long = 300L

class TransitionHelper(
    val dialog: ViewGroup,
    val shade: View
) {

    /**
     * Animates the display entry of the dialog.
     */
    fun enter(
        animationStyle: EnterAnimationStyle,
        duration: Long = 300L,
        onStart: () -> Unit = {},
        onComplete: () -> Unit = {}
    ): ValueAnimatorWrapper? {
        // With no animation, onComplete still runs at once, but onStart never runs and null is
        // returned.
        if (animationStyle == EnterAnimationStyle.NONE) {
            onComplete()
            return null
        }

        // Built once the dialog has been laid out, so its height is known.
        return ValueAnimatorWrapper.simpleAnimator(dialog) {
            val offset: Float = when (animationStyle) {
                EnterAnimationStyle.SLIDE_FROM_BOTTOM -> dialog.height.toFloat()
                EnterAnimationStyle.SLIDE_FROM_TOP -> -dialog.height.toFloat()
                else -> 0.0f
            }

            interpolator = DecelerateInterpolator()
            this.duration = duration
            setFloatValues(0.0f, 1.0f)

            doOnStart { onStart() }
            doOnEnd { onComplete() }

            addUpdateListener {
                val fraction = it.animatedFraction
                val value = it.animatedValue as Float

                // Starts one dialog height off screen (below for bottom, above for top) and eases
                // to 0. With a height of 600 sliding from bottom, a value of 0.25 gives a
                // translation of 450.
                dialog.translationY = offset * (1.0f - value)
                dialog.alpha = fraction
                shade.alpha = fraction
            }
        }
    }

    /**
     * Animates the display exit of the dialog.
     */
    fun exit(
        animationStyle: ExitAnimationStyle,
        duration: Long = 300L,
        onStart: () -> Unit = {},
        onComplete: () -> Unit = {}
    ): ValueAnimatorWrapper? {
        // With no animation, onComplete still runs at once, but onStart never runs and null is
        // returned.
        if (animationStyle == ExitAnimationStyle.NONE) {
            onComplete()
            return null
        }

        return ValueAnimatorWrapper.simpleAnimator(dialog) {
            val offset = when (animationStyle) {
                ExitAnimationStyle.SLIDE_TO_BOTTOM -> dialog.height.toFloat()
                ExitAnimationStyle.SLIDE_TO_TOP -> -dialog.height.toFloat()
                else -> 0.0f
            }

            // Accelerating on exit is the counterpart of decelerating on enter.
            interpolator = AccelerateInterpolator()
            this.duration = duration
            setFloatValues(0.0f, 1.0f)

            doOnStart { onStart() }
            doOnEnd { onComplete() }

            addUpdateListener {
                val fraction = it.animatedFraction
                val value = it.animatedValue as Float

                // Mirrors enter: moves from 0 to the full height as the value rises, while the
                // dialog and shade fade out together.
                dialog.translationY = offset * value
                dialog.alpha = 1 - fraction
                shade.alpha = 1 - fraction
            }
        }
    }

    /**
     * Animates the transition of the dialog from one page to the other.
     */
    fun transition(oldLayout: View, newLayout: View, dialogData: TDDialog): ValueAnimatorWrapper? {
        val animator = when (dialogData.transition) {
            TransitionStyle.SLIDE -> {
                // Perform a slide transition.
                ValueAnimatorWrapper.simpleAnimator(newLayout) {
                    setShared(this, dialogData)

                    setFloatValues(newLayout.width.toFloat(), 0.0f)
                    interpolator = AccelerateDecelerateInterpolator()

                    addUpdateListener {
                        val value = it.animatedValue as Float

                        // Keeps the old page exactly one width to the left of the new one. With a
                        // width of 400, a value of 400 gives -0 and 0 gives -400, so both pages
                        // slide together.
                        oldLayout.translationX = -(newLayout.width - value)
                        newLayout.translationX = value
                    }

                    // The old page is only detached after the slide finishes, so both pages stay
                    // visible while it runs.
                    doOnEnd { dialog.removeView(oldLayout) }
                }
            }
            TransitionStyle.FADE -> {
                // Perform a fade transition.
                ValueAnimatorWrapper.simpleAnimator(newLayout) {
                    setShared(this, dialogData)

                    setFloatValues(-1.0f, 1.0f)
                    interpolator = LinearInterpolator()

                    addUpdateListener {
                        val value = it.animatedValue as Float

                        // The -1..1 range splits the run into two halves. The old page fades from
                        // 1 to 0 while the value is negative, then the new page fades from 0 to 1.
                        // At -0.5 the old alpha is 0.5 and the new alpha is 0.
                        oldLayout.alpha = abs(value.coerceAtMost(0.0f))
                        newLayout.alpha = value.coerceAtLeast(0.0f)
                    }

                    doOnEnd { dialog.removeView(oldLayout) }
                }
            }
            else -> {
                // No transition, remove the old layout from the dialog view immediately.
                dialog.removeView(oldLayout)
                // Callers get null whenever no animator was built.
                null
            }
        }

        return animator
    }

    private fun setShared(animator: ValueAnimatorWrapper, dialogData: TDDialog) {
        // A zero or negative duration from the dialog data is ignored, so the animator keeps its
        // own default duration.
        if (dialogData.duration > 0) {
            animator.duration = dialogData.duration
        }
    }
}
