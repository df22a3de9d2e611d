/*
 * LinearLayout that, on its first layout with children and a height, animates its height from 0 up
 * to that height and then restores WRAP_CONTENT. The listener hears onMeasured before the
 * animation starts and onExpanded after it ends.
 */
package com.gardafen.members.sdk.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Holds fields inserted under a drop-down while they slide open: once laid out, it grows from
 * nothing to its measured height, then tells its listener it is expanded.
 */
class DropdownOptionsLayout(context: Context) : LinearLayout(context) {

    interface LayoutActionsListener {
        fun onMeasured()
        fun onExpanded()
    }

    private var listener: LayoutActionsListener? = null
    private var expansionStarted = false

    init {
        orientation = VERTICAL
    }

    fun setOnLayoutActionsListener(listener: LayoutActionsListener?) {
        this.listener = listener
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Runs only once per view: later layouts never start another expansion.
        if (expansionStarted || childCount == 0 || height == 0) return
        expansionStarted = true
        listener?.onMeasured()
        // The height is read now, before the animation starts shrinking it.
        val fullHeight = height
        // Posted so that the layout params change after the current layout pass rather than during
        // it.
        post { expand(fullHeight) }
    }

    private fun expand(fullHeight: Int) {
        ValueAnimator.ofInt(0, fullHeight).apply {
            duration = EXPAND_DURATION
            addUpdateListener {
                // Each frame sets the height to the animated value, which lays the view out again.
                layoutParams = layoutParams.apply { height = it.animatedValue as Int }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // WRAP_CONTENT afterwards lets the layout follow later changes to its
                    // children.
                    layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                    listener?.onExpanded()
                }
            })
            start()
        }
    }

    private companion object {
        const val EXPAND_DURATION = 250L
    }
}
