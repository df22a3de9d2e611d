/*
 * Shows one reusable popup tooltip anchored to a view, with the text set on each call. The
 * constructor inflates and styles the content once. showToolTip then measures the content, places
 * it above the anchor and schedules an automatic dismissal after six seconds. Tapping the tooltip
 * closes it, and every dismissal clears pending delayed dismissals before invoking the optional
 * callback.
 */
package com.gardafen.members.sdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.DimensionUtils.dpResToPx
import com.gardafen.members.sdk.utils.DimensionUtils.dpToPx
import com.gardafen.members.sdk.views.TDTextView

class TooltipManager(private val context: Context, private val onTooltipDismissAction: (() -> Unit)? = null) {
  companion object {
    private const val DISMISS_DELAY_MILLIS: Long = 6000
  }

  private val tooltipWindow = PopupWindow(context)
  private var isFirstShow: Boolean = true
  private val dismissHandler = Handler(Looper.getMainLooper())
  private val runnable = Runnable { tooltipWindow.dismiss() }

  init {
    val tooltipView = View.inflate(context, R.layout.gardafen_tooltip_view, null)
    val tooltipTdTextView = tooltipView.findViewById<TextView>(R.id.tooltipTdTextView)

    TDFont.setFont(tooltipTdTextView, TDFonts.regularFont())
    tooltipView.setOnClickListener {
      tooltipWindow.dismiss()
    }

    tooltipWindow.apply {
      contentView = tooltipView
      elevation = 30f
      isOutsideTouchable = true
      isFocusable = true
      width = dpResToPx(context, R.dimen.gardafen_vpcp_tooltip_width)
      setDrawable(R.drawable.gardafen_bg_tooltip)
      // Clearing the handler here stops an old delayed dismiss from closing a later showing too
      // early.
      setOnDismissListener { dismissHandler.removeCallbacksAndMessages(null); onTooltipDismissAction?.invoke() }
    }
  }

  fun showToolTip(anchor: View, text: String, topCentered: Boolean, nudgeTop: Boolean = false) {
    val view = tooltipWindow.contentView.apply {
      findViewById<TDTextView>(R.id.tooltipTdTextView)!!.text = text
      // measure(0, 0) uses unspecified specs, so the measured size reflects the new text before
      // the popup is shown.
      measure(0, 0)
    }
    val anchorHeight = anchor.height

    val xOffset = if (topCentered) view.measuredWidth / 2 else 0

    // With nudgeTop, the first show uses a fixed 76dp because the content has not been laid out
    // yet and view.height would be zero; later shows use the laid-out height.
    val extraVerticalOffset = if (nudgeTop) {
      if (isFirstShow) dpToPx(context, 76f) else view.height
    } else {
      view.measuredHeight
    }
    val yOffset = -anchorHeight - extraVerticalOffset

    tooltipWindow.showAsDropDown(anchor, xOffset, yOffset)
    if (ApiInstance.isTalkbackEnabled()) {
      view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED)
    }
    if (isFirstShow) {
      isFirstShow = false
    }
    dismissHandler.postDelayed(runnable, DISMISS_DELAY_MILLIS)
  }

  private fun setDrawable(drawableId: Int) {
    tooltipWindow.setBackgroundDrawable(ContextCompat.getDrawable(context, drawableId))
  }

  fun isTooltipShowing(): Boolean {
    return tooltipWindow.isShowing
  }
}
