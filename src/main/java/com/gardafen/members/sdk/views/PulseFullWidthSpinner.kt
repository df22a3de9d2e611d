/*
 * Shows a form field's chosen option as single-line text and opens a list of options in a popup
 * placed over the activity's main layout container. A click or touch-mode focus goes through
 * performClick, which sets the open flag and notifies the events listener. showPopupWindow then
 * reads global bounds, builds the list and adapter, sizes the popup, and shows it above or below
 * the field, whichever side has more room. Tapping a row forwards the choice to
 * onItemSelectedListener and dismisses the popup. A layout listener, removed again on dismiss,
 * closes the popup once a known overlay becomes visible.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.runtime.internal.StabilityInferred
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.view.isVisible

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.FieldUtils
import com.gardafen.members.sdk.utils.findParentViewGroupWithId
import com.gardafen.members.sdk.utils.extensions.setCornerRadius
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.localizedOrEmpty
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.ui.NumberUtils

@StabilityInferred(parameters = 0)
class PulseFullWidthSpinner(
        private val mainAct: ActivityBase,
        private val field: Field,
        private val dropDownItems: List<String>,
        private val selectedValueProvider: SpinnerValueProvider = DefaultSpinnerValueProvider(dropDownItems)
) : TDTextView(mainAct, null) {

    interface OnSpinnerEventsListener {
        fun onSpinnerOpened()

        fun onSpinnerClosed()
    }

    /**
     * Index into dropDownItems of the shown value; it changes only through setSelection, which
     * rejects out-of-range indexes.
     */
    var selectedItemPosition: Int = 0
        private set
    var onItemSelectedListener: AdapterView.OnItemSelectedListener? = null
    private var onSpinnerEventsListener: OnSpinnerEventsListener? = null

    /**
     * Set by performClick and cleared by performClosedEvent; hasBeenOpened reports it.
     */
    private var isOpenInitiated = false

    /**
     * The popup currently or last shown; createPopupWindow dismisses it before replacing it, so at
     * most one is shown from this view.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * Captured when the list view is built, so updateOptions has no effect before the first
     * showPopupWindow call.
     */
    private var adapter: DropDownAdapter? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        gravity = Gravity.CENTER_VERTICAL
        setPadding(NumberUtils.dpToPx(12), 0, 0, 0)
        setTypography(Typography.Input.DEFAULT)
        setTextColor(Color.BLACK)
        // Only the key code is checked, so an Enter event of any action runs performClick and is
        // consumed.
        setOnKeyListener { _, _, keyEvent ->
            if (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                performClick()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
    }

    /**
     * The early return below also skips super, so a locked or view-only field gets no base focus
     * handling.
     */
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (field.params.contains("TDFieldOptionLocked")
                || field.params?.contains("TDFieldOptionViewOnly") == true) {
            // Locked and view-only fields ignore focus changes.
            return
        }
        // In touch mode, gaining focus runs performClick as a tap would.
        if (focused && isInTouchMode)
            performClick()
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
    }

    /**
     * Returns false for locked or view-only fields, without setting the open flag or notifying
     * anyone.
     */
    override fun performClick(): Boolean {
        if (field.params.contains("TDFieldOptionLocked")
                || field.params?.contains("TDFieldOptionViewOnly") == true) {
            return false
        }
        isOpenInitiated = true
        onSpinnerEventsListener?.onSpinnerOpened()
        // Clears any error the activity is showing before the click listener runs.
        mainAct.hideError()
        return super.performClick()
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // The base action runs first and its result is returned whatever extra work follows.
        val wasHandled = super.performAccessibilityAction(action, arguments)
        when (action) {
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                // The hint is posted 100 ms later on the activity's handler; the field's
                // accessibility label or title goes into the message when the title is not empty.
                this.mainAct.handler.postDelayed({
                    when {
                        field.title.isNullOrEmpty() -> announceForAccessibility(
                                "Double tap to change dropdown selection.".localized()
                        )
                        else -> announceForAccessibility(
                                "Double tap to change %s dropdown selection.".localized(
                                        FieldUtils.getAccessibilityLabelOrTitle(field) ?: "")
                        )
                    }
                }, 100)
            }
            // Scroll actions step the selection by one; at the ends setSelection rejects the
            // index, e.g. with 3 items at position 2 a forward scroll asks for 3 and nothing
            // changes.
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> {
                setSelection(selectedItemPosition + 1)
            }
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> {
                setSelection(selectedItemPosition - 1)
            }
        }
        return wasHandled
    }

    override fun sendAccessibilityEvent(eventType: Int) {
        // Selection events are not sent.
        when (eventType) {
            AccessibilityEvent.TYPE_VIEW_SELECTED -> return
        }
        super.sendAccessibilityEvent(eventType)
    }

    fun setSpinnerEventsListener(onSpinnerEventsListener: OnSpinnerEventsListener?) {
        this.onSpinnerEventsListener = onSpinnerEventsListener
    }

    /**
     * Counterpart of performClick; resets the open flag and reports the close to the listener.
     */
    fun performClosedEvent() {
        isOpenInitiated = false
        onSpinnerEventsListener?.onSpinnerClosed()
    }

    fun hasBeenOpened(): Boolean {
        return isOpenInitiated
    }

    /**
     * Bounds come from the constructor's dropDownItems, not from options added later through
     * updateOptions; the text comes from the value provider, not from the item string itself.
     */
    fun setSelection(selectedItemPosition: Int) {
        if (selectedItemPosition < 0 || selectedItemPosition >= dropDownItems.size)
            return
        this.selectedItemPosition = selectedItemPosition
        text = selectedValueProvider.provideValueFor(selectedItemPosition)
    }

    /**
     * The field's parent gives the bounds used for height and vertical placement, while the
     * container gives the width and the space above and below.
     */
    fun showPopupWindow() {
        val spinnerRect = Rect()
        val mainLayoutRect = Rect()
        (parent as View).getGlobalVisibleRect(spinnerRect)
        mainAct.mainLayoutContainer.getGlobalVisibleRect(mainLayoutRect)

        val listView = createListView()
        val popupWidth = calculatePopupWidth(mainLayoutRect, true)
        // The list view is built before sizing because calculateRequiredHeight measures its
        // adapter's rows.
        val popupHeight = calculatePopupHeight(popupWidth, spinnerRect, mainLayoutRect, listView)
        val anchorView = getPopupAnchor()
        val popupGravity = getPopupGravity()
        val popupVerticalOffset = calculatePopupVerticalOffset(spinnerRect, mainLayoutRect, popupHeight)

        popupWindow = createPopupWindow(listView, popupWidth, popupHeight).apply {
            showAtLocation(anchorView, popupGravity, 0, popupVerticalOffset)
        }

        // Registered after the popup exists so the dismiss listener can be attached to this popup.
        addViewTreeObserverForAutoDismiss()
    }

    private fun getPopupGravity(): Int {
        return Gravity.TOP or Gravity.CENTER_HORIZONTAL
    }

    /**
     * Changes only the rows of the built adapter; selection bounds and the shown text keep using
     * the constructor's list.
     */
    fun updateOptions(dropDownItems: List<String>) {
        adapter?.clear()
        adapter?.addAll(dropDownItems)
    }

    private fun createPopupWindow(listView: ListView, popupWidth: Int, popupHeight: Int): PopupWindow {
        // Dismissing the old popup runs its dismiss listener, which removes its layout listener
        // too.
        popupWindow?.dismiss()

        return PopupWindow(popupWidth, popupHeight).apply {
            // A focusable popup takes key and touch input while it is shown.
            isFocusable = true
            elevation = 24f // Elevate popup above other UI elements.
            setBackgroundDrawable(AppCompatResources.getDrawable(context, R.drawable.gardafen_drop_down_background))

            // Assign listener to update dropdown selection and close popup.
            listView.setOnItemClickListener { parent, view, position, id ->
                onItemSelectedListener?.onItemSelected(parent, view, position, id)
                this.dismiss()
            }

            contentView = listView
        }
    }

    /**
     * Each call makes a new adapter from a copy of the constructor list and stores it in the
     * adapter field.
     */
    private fun createListView(): ListView {
        return ListView(context).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
            setCornerRadius(NumberUtils.dpToPx(8f))
            divider = AppCompatResources.getDrawable(context, R.drawable.gardafen_divider_with_paddings)
            dividerHeight = NumberUtils.dpToPx(1)
            choiceMode = ListView.CHOICE_MODE_SINGLE

            adapter = DropDownAdapter(mainAct, R.layout.gardafen_spinner_dropdown_item_2021, dropDownItems.toMutableList()).also {
                this@PulseFullWidthSpinner.adapter = it
            }
        }
    }

    /**
     * Example: a 1080 px container and a found left offset of 48 px give 1080 - 48 - 48 = 984 px;
     * with no offset found, 16 dp is taken from each side.
     */
    private fun calculatePopupWidth(inputFieldContainerBounds: Rect, isFullWidth: Boolean): Int {
        // A full-width popup is inset on both sides by the spinner's left offset, if it can be found.
        val horizontalPadding = when (isFullWidth) {
            true -> calculateLeftOffset(this) ?: POPUP_HORIZONTAL_OFFSET
            false -> POPUP_HORIZONTAL_OFFSET
        }
        return inputFieldContainerBounds.width() - horizontalPadding - horizontalPadding
    }

    /**
     * Walks up the parents and sums left edges until it reaches a parent type it does not handle.
     * That parent returns null, and the level below counts it as 0. Example: a FrameLayout whose
     * children start at 32 and 48, inside a vertical LinearLayout where that FrameLayout sits at
     * left 16, gives 32 + 16 plus any higher levels. Returns null only when this view's own parent
     * has no parent of its own or is an unhandled type.
     */
    private fun calculateLeftOffset(view: View): Int? {
        val parentView = view.parent as? ViewGroup ?: return null

        return when {
            parentView is LinearLayout -> {
                val childView = when (parentView.orientation) {
                    // In a horizontal row the first child's left is used, not this view's own
                    // left.
                    LinearLayout.HORIZONTAL -> parentView.getChildAt(0)
                    else -> view
                }
                val currentViewOffset = childView.left
                currentViewOffset + (calculateLeftOffset(parentView) ?: 0)
            }
            parentView is FormCellWithCheckMultiple -> {
                val currentViewOffset = view.left
                currentViewOffset + (calculateLeftOffset(parentView) ?: 0)
            }
            parentView is FrameLayout
                    || parentView is RelativeLayout
                    || parentView is ConstraintLayout -> {
                // Uses the leftmost sibling edge, so the popup lines up with the row's content and
                // not only with this view.
                val currentViewOffset = parentView.children.minOf { it.left }
                currentViewOffset + (calculateLeftOffset(parentView) ?: 0)
            }
            else -> null
        }
    }

    /**
     * Example: rows needing 364 px, 800 px above the field, 400 px below and a 60 px buffer give
     * min(364, 740) = 364; a long list is cut to the larger free side minus the buffer.
     */
    private fun calculatePopupHeight(popupWidth: Int, inputFieldContainerBounds: Rect, mainLayoutBounds: Rect, listView: ListView): Int {
        val suggestedPopupHeight = calculateRequiredHeight(listView, popupWidth)

        val topOffset = inputFieldContainerBounds.top - mainLayoutBounds.top
        val bottomOffset = mainLayoutBounds.bottom - inputFieldContainerBounds.bottom
        val extraBuffer = POPUP_TO_SCREEN_EDGE_OFFSET + POPUP_TO_INPUT_FIELD_OFFSET
        // The bound uses the larger free side because calculatePopupVerticalOffset puts the popup
        // on that same side.
        val maxAllowedHeight = maxOf(topOffset, bottomOffset) - extraBuffer

        return minOf(suggestedPopupHeight, maxAllowedHeight)
    }

    private fun calculateRequiredHeight(listView: ListView, width: Int): Int {
        val adapter = listView.adapter

        // Rows are measured at the popup width less the list's horizontal padding, with unbounded
        // height.
        val measuredWidth = width - listView.paddingStart - listView.paddingEnd
        var totalHeight = 0
        for (i in 0 until adapter.count) {
            // Each row is inflated afresh with no recycled view, so the cost grows with the option
            // count.
            val child = adapter.getView(i, null, listView)
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            totalHeight += child.measuredHeight
        }

        // Example: three 120 px rows, a 2 px divider and no padding give 360 + 2 * 2 = 364.
        return totalHeight + listView.dividerHeight * (adapter.count - 1) +
                listView.paddingTop + listView.paddingBottom
    }

    private fun calculatePopupVerticalOffset(inputFieldContainerBounds: Rect, mainLayoutBounds: Rect, popupHeight: Int): Int {
        // Show the dropdown above the input field container when there's more room above,
        // otherwise below it.
        val heightAboveDropdown = inputFieldContainerBounds.top - mainLayoutBounds.top
        val heightBelowDropdown = mainLayoutBounds.bottom - inputFieldContainerBounds.bottom

        return when {
            // Ties place the popup below. Example above: top 900, height 364, gap 12 gives y = 900
            // - 364 - 12 = 524, in global coordinates used with TOP gravity.
            heightAboveDropdown > heightBelowDropdown -> {
                // Anchor above.
                inputFieldContainerBounds.top - popupHeight - POPUP_TO_INPUT_FIELD_OFFSET
            }
            else -> {
                // Anchor below the input field container
                inputFieldContainerBounds.bottom + POPUP_TO_INPUT_FIELD_OFFSET
            }
        }
    }

    private fun getPopupAnchor(): View {
        // The popup is anchored to the layout container, falling back to this view.
        return mainAct.mainLayoutContainer ?: this
    }

    /**
     * Dismiss the popup window if it's showing.
     */
    fun forceCloseDropdown() {
        popupWindow?.dismiss()
    }

    /**
     * Dismissing here also removes the layout listener through the popup's dismiss listener.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Make sure dropdown is closed.
        popupWindow?.dismiss()
    }

    /**
     * getDropDownView gives a first row with empty text a spoken description in place of blank
     * text.
     */
    class DropDownAdapter(
            context: Context,
            resource: Int,
            items: List<String>
    ) : ArrayAdapter<String>(context, resource, items) {
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            val result = super.getDropDownView(position, convertView, parent)
            if (position == 0 && result is TextView && TextUtils.isEmpty(result.text)) {
                result.contentDescription = "No option selected".localizedOrEmpty()
            }
            return result
        }
    }

    private fun addViewTreeObserverForAutoDismiss() {
        viewTreeObserver?.apply {
            // Runs on every global layout pass while the popup is shown.
            val listener = ViewTreeObserver.OnGlobalLayoutListener {
                if (isOverlaid()) {
                    popupWindow?.dismiss()
                }
            }

            // Ties the layout listener's life to this popup, so one listener is added per shown
            // popup.
            val dismissListener = PopupWindow.OnDismissListener {
                this.removeOnGlobalLayoutListener(listener)
            }

            this.addOnGlobalLayoutListener(listener)
            popupWindow?.setOnDismissListener(dismissListener)
        }
    }

    /**
     * Looks up the activity root among this view's parents; with no such root the popup is never
     * auto-dismissed.
     */
    private fun isOverlaid(): Boolean {
        val rootView = findParentViewGroupWithId(R.id.gardafen_activity_root) ?: return false

        val dialogLayout = rootView.findViewById<View>(R.id.dialog_parent)
        val authOverlay = rootView.findViewById<View>(R.id.gardafen_auth_overlay)
        val blockingOverlay = rootView.findViewById<View>(R.id.gardafen_blocking_screen_placeholder)
        val errorView = rootView.findViewById<View>(R.id.gardafen_error_view)
        val alertView = rootView.findViewById<View>(R.id.alert_view)

        // Any one of these five views being visible counts as overlaid.
        return dialogLayout.isVisible
                || authOverlay.isVisible
                || blockingOverlay.isVisible
                || errorView.isVisible
                || alertView.isVisible
    }

    /**
     * Offsets are turned from dp into pixels once, when the companion is first used.
     */
    private companion object {
        /**
         * Gap between the field and the popup; it is also part of the height buffer.
         */
        private val POPUP_TO_INPUT_FIELD_OFFSET = NumberUtils.dpToPx(4)

        private val POPUP_TO_SCREEN_EDGE_OFFSET = NumberUtils.dpToPx(16)

        private val POPUP_HORIZONTAL_OFFSET = NumberUtils.dpToPx(16)
    }
}
