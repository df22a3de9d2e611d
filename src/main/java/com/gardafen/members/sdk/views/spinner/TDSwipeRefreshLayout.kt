/*
 * A downward drag that starts while no child can scroll up is intercepted once it passes the touch
 * slop. From then on, onTouchEvent moves and fills the spinner using half of the finger's travel.
 * Releasing at or past the trigger distance sets refreshing, which pins and starts the spinner,
 * and then calls the listener. A shorter release or a cancel hides the spinner. Refreshing stays
 * on until setRefreshing(false), and no new pull begins while refreshing or disabled.
 */
package com.gardafen.members.sdk.views.spinner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds a screen's scroll view (gardafen_screen_swipe_refresh) and refreshes on a pull down from
 * the top: pulling shows the refresh spinner growing, and letting go past the trigger distance
 * keeps it spinning and tells the listener.
 */
class TDSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), SwipeRefreshActions {

    /**
     * The spinner view's side is twice the diameter in px. For example, at density 3 it is 20 × 2
     * × 3.0 = 120px, which makes triggerDistance 240px.
     */
    private val spinnerSize = (SPINNER_DIAMETER_DP * 2 * resources.displayMetrics.density).roundToInt()
    private val triggerDistance = spinnerSize * 2f
    /**
     * The minimum downward travel before a drag counts as a pull, so taps and small jitters still
     * reach the children.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val spinner = TDRefreshSpinner(context, SPINNER_DIAMETER_DP).apply {
        // Placed at the top centre; showPull moves it down with translationY.
        layoutParams = LayoutParams(spinnerSize, spinnerSize, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
        visibility = View.GONE
    }
    private var refreshListener: SwipeRefreshActions.OnRefreshListener? = null
    private var refreshing = false
    private var refreshEnabled = true
    private var startY = 0f
    private var pulling = false

    init {
        addView(spinner)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children inflated from XML are added after the spinner added in init, so the spinner is
        // raised to be drawn above them.
        spinner.bringToFront()
    }

    /**
     * A pull may start only when refreshing is enabled, no refresh is running, and no child other
     * than the spinner can scroll further up, which means the content is at its top.
     */
    private val canPull: Boolean
        get() = refreshEnabled && !refreshing &&
            (0 until childCount).map(::getChildAt).none { it !== spinner && it.canScrollVertically(-1) }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false leaves the whole gesture with the children while a pull is not possible.
        if (!canPull) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startY = ev.y
                pulling = false
            }
            // Only downward travel counts, because ev.y grows as the finger moves down.
            MotionEvent.ACTION_MOVE -> if (ev.y - startY > touchSlop) pulling = true
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> pulling = false
        }
        // Once this returns true, the children receive ACTION_CANCEL and the rest of the gesture
        // comes to onTouchEvent.
        return pulling
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startY = ev.y
                // This is reached only when no child took the down event. Claiming the event here
                // keeps the following moves coming to this method.
                return canPull
            }
            MotionEvent.ACTION_MOVE -> {
                // Starts a pull for gestures that come straight here without passing through
                // interception.
                if (!pulling && canPull && ev.y - startY > touchSlop) pulling = true
                if (pulling) showPull((ev.y - startY) * DRAG_RATE)
            }
            MotionEvent.ACTION_UP -> if (pulling) {
                pulling = false
                // With DRAG_RATE 0.5 and a 240px trigger, the finger must travel 480px below
                // startY. Releasing at 400px, which is 200 damped, hides the spinner instead.
                if ((ev.y - startY) * DRAG_RATE >= triggerDistance) {
                    setRefreshing(true)
                    refreshListener?.onRefresh()
                } else {
                    hideSpinner()
                }
            }
            MotionEvent.ACTION_CANCEL -> if (pulling) {
                pulling = false
                hideSpinner()
            }
        }
        // Outside a pull, the FrameLayout default decides whether the event is consumed.
        return pulling || super.onTouchEvent(ev)
    }

    private fun showPull(distance: Float) {
        spinner.visibility = View.VISIBLE
        // Progress is the ratio of the damped distance to the trigger and goes above 1 past it.
        // For example, 300 / 240 = 1.25.
        spinner.setSpinnerProgress(distance / triggerDistance)
        // The drop is capped at half the trigger distance, so a 300px damped pull still moves the
        // spinner only 120px.
        spinner.translationY = min(distance, triggerDistance) / 2
    }

    private fun hideSpinner() {
        spinner.stop()
        spinner.visibility = View.GONE
    }

    override fun isRefreshing(): Boolean = refreshing

    override fun setRefreshing(refreshing: Boolean) {
        // Setting the current state again does nothing, so calling setRefreshing(true) twice does
        // not call start a second time.
        if (this.refreshing == refreshing) return
        this.refreshing = refreshing
        if (refreshing) {
            // Shows the full-pull position and progress 1 even when the refresh is started from
            // code without a drag.
            showPull(triggerDistance)
            spinner.start()
        } else {
            // This also ends refreshes started by a drag, because those went through
            // setRefreshing(true).
            hideSpinner()
        }
    }

    override fun isRefreshEnabled(): Boolean = refreshEnabled

    override fun setRefreshEnabled(enabled: Boolean) {
        // A refresh that is already running is not stopped by this call.
        refreshEnabled = enabled
    }

    override fun setOnRefreshListener(listener: SwipeRefreshActions.OnRefreshListener?) {
        refreshListener = listener
    }

    /**
     * The parent's layout params must be MarginLayoutParams, or the cast throws
     * ClassCastException.
     */
    override fun getMarginLayoutParams(): ViewGroup.MarginLayoutParams = layoutParams as ViewGroup.MarginLayoutParams

    override fun setMarginLayoutParams(params: ViewGroup.MarginLayoutParams) {
        layoutParams = params
    }

    override fun setBackgroundDark() = spinner.setBackgroundDark()

    private companion object {
        const val SPINNER_DIAMETER_DP = 20f
        // A damping factor: the spinner and the trigger check use half of the finger's travel.
        const val DRAG_RATE = 0.5f
    }
}
