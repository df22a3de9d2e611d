package com.gardafen.members.sdk.utils.dialogs

import android.animation.ValueAnimator
import android.view.View
import androidx.core.view.doOnLayout

/**
 * A [ValueAnimator] set up and started only once a view has been laid out, so the setup can read
 * the view's size.
 */
class ValueAnimatorWrapper private constructor() : ValueAnimator() {
    companion object {
        /**
         * Runs [setup] on a new animator and starts it when [view] has been laid out (at once when
         * it already is). The animator is returned right away, so it can be changed or cancelled.
         */
        fun simpleAnimator(view: View, setup: ValueAnimatorWrapper.() -> Unit): ValueAnimatorWrapper =
            ValueAnimatorWrapper().also { animator ->
                view.doOnLayout {
                    animator.setup()
                    animator.start()
                }
            }
    }
}
