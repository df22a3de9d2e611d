/*
 * Renders a Field's options as a horizontally scrolling row of tappable text segments and reports
 * the chosen option's value through FieldValueHandler. The constructor builds one TextView per
 * option inside a LinearLayout and takes the option flagged selected as the starting choice. A
 * tap, or selectSegment(String), goes through the private index-based selectSegment, which
 * restyles every segment, updates selectedOption and selectedIndex, then notifies the listener.
 * getFieldValue reads selectedOption, and onConfigurationChanged reapplies typography from
 * selectedIndex.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.children
import com.gardafen.accessibility.BaseAccessibilityDelegate
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.createControlSegmentBackgroundDrawable
import com.gardafen.members.sdk.utils.createControlSegmentTextColorStateList
import com.gardafen.members.sdk.utils.defaultStringResource
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

class SegmentedControlField(context: Context, private val field: Field) :
    HorizontalScrollView(context), FieldValueHandler {

    interface OnSelectionChangeListener {
        fun onSelectionChanged()
    }

    private var listener: OnSelectionChangeListener? = null

    private val segmentsContainer = LinearLayout(context)
    private val bottomMargin =
        DimensionUtils.dpResToPx(context, R.dimen.gardafen_call_to_action_button_bottom_padding)
    private val options: List<FieldOption> = field.options
    /**
     * Starts at 0 even when no option is flagged selected; in that case selectedOption stays null
     * and getFieldValue returns an empty string.
     */
    private var selectedIndex: Int = 0
    private var selectedOption: FieldOption? = null

    init {
        val itemMarginPx = DimensionUtils.dpResToPx(context, R.dimen.spacing_10)
        // A null params list counts as not containing the key, so the spacing_10 top margin is
        // applied. This writes field.topMargin, which the layout params below then add to the top
        // padding.
        if (field.params?.contains("TDFieldOptionSkipVerticalPadding") != true) {
            field.topMargin = itemMarginPx
        }

        this.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Footer fields span the full width with no side margin, and every other field gets
            // the general horizontal margin on both sides.
            val margin = when {
                field.isFooter() -> 0
                else -> DimensionUtils.dpResToPx(
                    context,
                    R.dimen.gardafen_general_horizontal_margin
                )
            }
            // Top margin is field.padding.top passed through NumberUtils.dpToPx and rounded, plus
            // the field.topMargin set above. Bottom uses padding.bottom only.
            setMargins(
                margin,
                (NumberUtils.dpToPx(field.padding.top)).roundToInt() + field.topMargin,
                margin,
                (NumberUtils.dpToPx(field.padding.bottom)).roundToInt()
            )
        }

        this.isHorizontalScrollBarEnabled = false
        this.overScrollMode = OVER_SCROLL_NEVER

        val height = DimensionUtils.dpResToPx(context, R.dimen.gardafen_control_segment_height)

        // If several options are flagged selected, each of them is drawn selected, but the last
        // one wins for selectedIndex and selectedOption.
        options.forEachIndexed { index, option ->
            val isSelected = option.selected
            val text = option.text
            segmentsContainer.addView(
                createSegmentView(height, itemMarginPx, text, isSelected, index)
            )
            if (isSelected) {
                selectedIndex = index
                selectedOption = option
            }
        }

        this.addView(segmentsContainer)

        field.view = this
    }

    fun setOnSelectionChangeListener(listener: OnSelectionChangeListener) {
        this.listener = listener
    }

    private fun applySegmentStyle(textView: TextView, isSelected: Boolean, updateTextAppearance: Boolean) {
        textView.setTypography(if (isSelected) Typography.Input.STRONG else Typography.Input.DEFAULT)
        if (updateTextAppearance) {
            textView.isSelected = isSelected
        }
    }

    private fun applySegmentsStyle(newSelectedIndex: Int, updateTextAppearance: Boolean) {
        // Indices here count only TextView children. They match option indices because the
        // container holds only the segment TextViews, added in option order.
        segmentsContainer.children
            .filterIsInstance<TextView>()
            .forEachIndexed { i, textView ->
                applySegmentStyle(textView, i == newSelectedIndex, updateTextAppearance)
            }
    }

    /**
     * Styles are applied before the state is updated and the listener runs last, so a listener
     * calling getFieldValue sees the new option. Reselecting the current segment still notifies
     * the listener.
     */
    private fun selectSegment(newSelectedIndex: Int) {
        applySegmentsStyle(newSelectedIndex, true)
        selectedOption = options[newSelectedIndex]
        selectedIndex = newSelectedIndex
        listener?.onSelectionChanged()
    }

    /**
     * Values with no matching option are ignored. With duplicate values, the first matching option
     * is chosen.
     */
    fun selectSegment(segmentValue: String) {
        val optionIndex = options.indexOfFirst { it.value == segmentValue }
        if (optionIndex != -1) {
            selectSegment(optionIndex)
        }
    }

    private fun createSegmentView(
        height: Int,
        itemMarginPx: Int,
        text: String,
        isSelected: Boolean,
        segmentIndex: Int
    ): TextView {
        val textView = TextView(context)

        textView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            height
        ).apply {
            // Each segment has itemMarginPx on both sides, so adjacent segments are separated by
            // twice that value.
            setMargins(itemMarginPx, 0, itemMarginPx, 0)
        }

        textView.setPadding(itemMarginPx, 0, itemMarginPx, 0)
        textView.gravity = Gravity.CENTER
        textView.text = text
        textView.setTextColor(createControlSegmentTextColorStateList())
        textView.background = createControlSegmentBackgroundDrawable(
            ColorUtils.colorForColorString(context, this.field.color),
            0xFFE2F3FF.toInt()
        )

        // Passing true sets the view's selected state from the start, not only after the first
        // tap.
        applySegmentStyle(textView, isSelected, true)

        // segmentIndex is captured per segment, so each click selects its own option by position.
        textView.setOnClickListener {
            selectSegment(segmentIndex)
        }

        addAccessibilityToSegmentView(textView)

        return textView
    }

    private fun addAccessibilityToSegmentView(textView: TextView) {
        ViewCompat.setAccessibilityDelegate(textView, SegmentItemAccessibilityDelegate(textView))
    }



    override fun getFieldValue(): String {
        val selected = selectedOption
        return selected?.value.orEmpty()
    }

    override fun setFieldValue(value: Any) {}

    override fun conditionalFieldAction() {}

    override fun getBottomMargin(): Int {
        return bottomMargin
    }

    override fun getField(): Field {
        return field
    }

    /**
     * Passing false reapplies only the typography. The views' selected state is left as it was.
     */
    override fun onConfigurationChanged() {
        applySegmentsStyle(selectedIndex, false)
    }

    /**
     * The lambda given to the base delegate checks that TalkBack is enabled and that automated
     * testing is off.
     */
    private class SegmentItemAccessibilityDelegate(
        view: TextView
    ) : BaseAccessibilityDelegate<TextView>(view,
        defaultStringResource(),
        {
            ApiInstance.isTalkbackEnabled() && !ApiInstance.isAutomatedTesting
        }
    ) {

        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat
        ) {
            super.onInitializeAccessibilityNodeInfo(host, info)

            // Segments get a click listener in createSegmentView, which makes them clickable, so
            // they are reported with the Button class.
            info.className = if (accessibleView.isClickable) {
                Button::class.qualifiedName
            } else {
                TextView::class.qualifiedName
            }
        }

        override fun getTitlePrefix(): String? {
            return accessibleView.text?.toString()
        }

        override fun getLocalizedRoleActionDescription(): String? {
            // The hint is offered only for clickable segments; otherwise no role action is
            // described.
            return if (accessibleView.isClickable) localized("Double tap to select.") else null
        }
    }

    companion object {
        const val TYPE = "segmentControlField"

        /**
         * Adds the view to rootView at fieldPosition. For ConstraintLayout roots, the field layout
         * params are applied only after the view is added. It always returns true.
         */
        fun create(
            context: Context,
            rootView: ViewGroup,
            field: Field,
            fieldPosition: Int
        ): Boolean {
            UIFactory.Helpers.addToRootView(
                SegmentedControlField(context, field),
                rootView,
                fieldPosition
            )

            if (rootView is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
