/*
 * Builds a field view that shows tappable suggestion chips parsed from a Field, arranges them in
 * wrapping rows with a ConstraintLayout Flow helper, fades them in, and forwards taps to the
 * controller. Property initializers (color manager, parsed chip data, flow) run before the init
 * block, which then sets margins, adds the flow, adds the chips and starts the reveal. Each Chip
 * keeps its own selected state, and the field value is read from the first selected chip. The
 * hasBeenActivated flag is shared by the outer view and every Chip: while it is true, chip taps
 * are ignored and activate() returns false. Only the CLEAR_INPUT property resets it.
 */
package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.ChatViewController
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.ChipData
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.dpResToPx
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.createSuggestionChipBackgroundDrawable
import com.gardafen.members.sdk.utils.createSuggestionChipContentColorStateList
import com.gardafen.members.sdk.utils.createSuggestionChipsColorManager
import com.gardafen.members.sdk.utils.extensions.setTypography
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.utils.parseChipsData
import com.gardafen.ui.dpFloatToPxInt
import com.gardafen.ui.dpToPx

@SuppressLint("ViewConstructor")
class SuggestionChips constructor(
    context: Context,
    private val field: Field,
    private val controller: IFieldControllerActions
) : ConstraintLayout(context), FieldValueHandler, IFieldPropertyAware {

    private val bottomMargin: Int = context.dpResToPx(R.dimen.gardafen_call_to_action_button_bottom_padding)

    override fun getField(): Field = field

    override fun getBottomMargin(): Int = bottomMargin

    private val fieldLayout = field.layout
    private val colorManager = createSuggestionChipsColorManager(context, field)
    private val chipsData = parseChipsData(field)
    private val flow = createFlow()

    /**
     * Shared by all chips. A chip's handleAction overwrites it from its own preNavigation, so a
     * later action without the activate marker can set it back to false.
     */
    private var hasBeenActivated = false

    @SuppressLint("ViewConstructor")
    inner class Chip constructor(private val chipData: ChipData) : LinearLayout(context) {
        val text: String
            get() = label.text.toString()

        private lateinit var label: TextView
        private var closeIcon: ImageView? = null

        /**
         * configureLayout must run first because it creates label, which text and the padding code
         * depend on.
         */
        init {
            configureLayout()
            isSelected = chipData.isSelected
        }

        fun getOptionValue(): String? {
            return chipData.optionValue
        }

        @Suppress("UNCHECKED_CAST")
        fun handleAction() {
            // A chip without an action does nothing here, not even a selection change.
            val action = chipData.action ?: return
            val preNavigation = action.preNavigation
            hasBeenActivated = checkHasBeenActivated(preNavigation)
            // The placeholder bubble is shown before the action is dispatched, and only when the
            // controller is a ChatViewController.
            if (controller is ChatViewController) {
                if (preNavigation.contains("TDActionNavShowPlaceholderBubble")) {
                    controller.setPlaceholderChatBubble()
                    controller.scrollDown()
                }
            }
            controller.handleAction(action, null)

            // Selection changes only when preNavigation has the highlight marker. The toggle
            // option lets a second tap unselect the chip; otherwise the chip stays selected.
            if (isChipHighlight(preNavigation)) {
                if (field.params?.contains("TDFieldOptionToggleSuggestionChip") == true) {
                    toggleChip()
                } else {
                    selectChip()
                }
            }
            // In single-select mode every other chip is cleared, even when this chip did not
            // become selected.
            checkAndDeselectOtherChips()

            // States come from the first selected chip in child order, which need not be the
            // tapped chip. When no chip is selected, no states are dispatched.
            val selectedChip = getSelectedChip()
            selectedChip?.chipData?.actionEventStates?.forEach {
                controller.handleStates(it.states)
            }
        }

        private fun selectChip() {
            isSelected = true
        }

        private fun toggleChip() {
            isSelected = !isSelected
        }

        private fun isChipHighlight(preNavigation: ArrayList<String>): Boolean {
            return preNavigation.contains("TDActionNavHighlightSuggestionChip")
        }

        private fun checkHasBeenActivated(preNavigation: ArrayList<String>): Boolean {
            return preNavigation.contains("TDActionNavActivateSuggestionChip")
        }

        private fun checkAndDeselectOtherChips() {
            if (field.params?.contains("TDFieldOptionSelectSingleSuggestionChip") == true) {
                chips.forEach {
                    if (it != this) {
                        it.isSelected = false
                    }
                }
            }
        }

        /**
         * Re-applies the resource-dependent padding, layout params and typography to the existing
         * label.
         */
        fun onConfigurationChanged() {
            setLabelPadding()
            setLabelLayoutParams(label)
            setLabelTypography(label)
        }

        private fun configureLayout() {
            id = generateViewId()
            orientation = HORIZONTAL
            gravity = Gravity.CENTER
            // The minimum height matches the 44dp close icon, so chips with and without the icon
            // start at the same height.
            minimumHeight = CHIP_CLOSE_ICON_SIZE

            // Corner radius and border width come from the field layout when it is present,
            // otherwise from the companion defaults.
            background = createSuggestionChipBackgroundDrawable(
                cornerRadius = fieldLayout?.cornerRadius?.dpToPx() ?: CHIP_CORNER_RADIUS,
                strokeWidth = fieldLayout?.borderThickness?.dpFloatToPxInt() ?: CHIP_BORDER_THICKNESS,
                backgroundStrokeColorSelected = colorManager.getColorByName(PaletteValues.SELECTED_BORDER),
                backgroundFillColorSelected = colorManager.getColorByName(PaletteValues.SELECTED_BACKGROUND),
                borderColor = colorManager.getColorByName(PaletteValues.BORDER),
                backgroundFillColor = colorManager.getColorByName(PaletteValues.BACKGROUND)
            )
            // Starts fully transparent; reveal() raises the alpha.
            alpha = 0f
            setOnClickListener {
                if (!hasBeenActivated) {
                    handleAction()
                }
            }

            val contentColor = createSuggestionChipContentColorStateList(
                activeColor = colorManager.getColorByName(PaletteValues.ACTIVE),
                defaultColor = colorManager.getColorByName(PaletteValues.DEFAULT)
            )

            label = TextView(context).apply {
                setLabelTypography(this)
                setLabelLayoutParams(this)
                setTextColor(contentColor)
                // Lets the label's color state list follow the chip's selected state.
                isDuplicateParentStateEnabled = true

                chipData.title?.let { text = it }
            }
            addView(label)

            // A close icon is added only when dismissAction exists. Its tap sends that action
            // directly, bypassing hasBeenActivated and selection.
            chipData.dismissAction?.let { action ->
                closeIcon = ImageView(context).apply {
                    layoutParams = LayoutParams(CHIP_CLOSE_ICON_SIZE, CHIP_CLOSE_ICON_SIZE)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    imageTintList = contentColor
                    setImageResource(R.drawable.ic_pulse_close_default)
                    setPadding(CHIP_CLOSE_ICON_PADDING, CHIP_CLOSE_ICON_PADDING, CHIP_CLOSE_ICON_PADDING, CHIP_CLOSE_ICON_PADDING)
                    setOnClickListener {
                        controller.handleAction(action, null)
                    }
                }
                addView(closeIcon)
            }

            // Runs after closeIcon may have been assigned, because the right padding depends on
            // it.
            setLabelPadding()
        }

        private fun setLabelTypography(view: TextView) {
            val tdTypography = fieldLayout?.let { TextTypography.fromLayoutOrNull(it) } ?: Typography.Input.STRONG
            view.setTypography(tdTypography)
        }

        private fun setLabelPadding() {
            // Right padding is 0 when a close icon follows, since the icon's own padding supplies
            // the gap. A layout innerPadding replaces all four default values.
            val rightPadding = if (closeIcon != null) 0f else HORIZONTAL_CHIP_PADDING
            val defaultPadding = Padding(
                left = HORIZONTAL_CHIP_PADDING,
                top = VERTICAL_CHIP_PADDING,
                right = rightPadding,
                bottom = VERTICAL_CHIP_PADDING
            )
            label.setPadding(fieldLayout?.innerPadding ?: defaultPadding)
        }

        private fun setLabelLayoutParams(view: TextView) {
            // Zero width with weight 1 makes the label fill the space left beside the fixed-size
            // close icon.
            view.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
        }
    }

    /**
     * Recomputed from children on each access. The filter skips the Flow helper, and the order is
     * insertion order.
     */
    private val chips get() = children.filterIsInstance<Chip>()
    private fun getSelectedChip() = chips.find { it.isSelected }

    /**
     * Assumes the current layoutParams are MarginLayoutParams; the cast fails otherwise.
     */
    fun setMargins(l: Int, t: Int, r: Int, b: Int) {
        val params = layoutParams as MarginLayoutParams
        params.setMargins(l, t, r, b)
    }

    /**
     * The flag is set before the search, so a text that matches no chip still blocks later taps
     * and calls. The match ignores case, and a matched chip's handleAction then overwrites the
     * flag from its own preNavigation.
     */
    @Suppress("unused")
    fun activate(text: String): Boolean {
        if (!hasBeenActivated) {
            hasBeenActivated = true
            chips.find { it.text.equals(text, ignoreCase = true) }?.let {
                it.handleAction()
                return true
            }
        }
        return false
    }

    /**
     * Each side gets the field padding converted from dp. Left and right also get the general
     * horizontal margin unless the field is edge-to-edge. For example, 8dp left padding gives the
     * 8dp pixel value plus that margin.
     */
    private fun applyLayoutParams() {
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        val padding = field.padding
        val isEdgeToEdge = field.params?.contains("TDFieldOptionEdgeToEdge") ?: false
        val horizontalMargin = if (isEdgeToEdge) 0 else resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        layoutParams.setMargins(
            padding.left.dpFloatToPxInt() + horizontalMargin,
            padding.top.dpFloatToPxInt(),
            padding.right.dpFloatToPxInt() + horizontalMargin,
            padding.bottom.dpFloatToPxInt()
        )
        this.layoutParams = layoutParams
    }

    /**
     * Horizontal packed chains wrap onto new rows, and start alignment with bias 0 keeps each row
     * against the start edge.
     */
    private fun createFlow(): Flow {
        return Flow(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            setOrientation(Flow.HORIZONTAL)
            setWrapMode(Flow.WRAP_CHAIN)
            setHorizontalStyle(Flow.CHAIN_PACKED)
            setHorizontalAlign(Flow.HORIZONTAL_ALIGN_START)
            setHorizontalBias(0f)
            setFlowGaps(this)
        }
    }

    private fun setFlowGaps(flow: Flow) {
        flow.setHorizontalGap(CHIP_MARGIN)
        flow.setVerticalGap(CHIP_MARGIN)
    }

    /**
     * The flow is added before the chips because addChip registers each chip with it. The reveal
     * starts only after the chips exist.
     */
    init {
        applyLayoutParams()

        addView(flow)

        initChips()
        reveal()


        field.view = this
    }

    private fun initChips() {
        chipsData.forEach { addChip(it) }
    }

    /**
     * A Flow positions only views that are children of the same ConstraintLayout, so each chip is
     * added both to this layout and to the flow.
     */
    private fun addChip(chipData: ChipData) {
        Chip(chipData).also {
            addView(it)
            flow.addView(it)
        }
    }

    private fun reveal() {
        // Animates from 0 to 255 over 750ms after a 60ms delay. The int value drives the
        // background alpha and the fraction drives the view alpha, so at fraction 0.5 the
        // background alpha is 127 and the view alpha is 0.5.
        ValueAnimator.ofInt(REVEAL_ANIMATION_VALUE_FROM, REVEAL_ANIMATION_VALUE_TO).apply {
            duration = REVEAL_ANIMATION_DURATION
            startDelay = REVEAL_ANIMATION_START_DELAY
            addUpdateListener { animator ->
                chips.forEach {
                    it.background.alpha = animator.animatedValue as Int
                    it.alpha = animator.animatedFraction
                }
            }
            start()
        }
    }

    /**
     * Returns an empty string when no chip is selected or when the selected chip has no option
     * value.
     */
    override fun getFieldValue(): String {
        return getSelectedChip()?.getOptionValue() ?: ""
    }

    override fun setFieldValue(value: Any?) {
        // No op...
    }

    override fun conditionalFieldAction() {
        // No op...
    }

    override fun onConfigurationChanged() {
        chips.forEach { it.onConfigurationChanged() }
        setFlowGaps(flow)
    }

    /**
     * Only CLEAR_INPUT is handled. It unselects every chip and re-enables taps; any other type
     * returns false.
     */
    override fun applyProperty(property: FieldProperty): Boolean {
        var handled = true
        when (property.type) {
            FieldProperty.Type.CLEAR_INPUT -> {
                chips.forEach { it.isSelected = false }
                hasBeenActivated = false
            }

            else -> handled = false
        }
        return handled
    }

    companion object {
        private const val REVEAL_ANIMATION_DURATION = 750L
        private const val REVEAL_ANIMATION_START_DELAY = 60L
        private const val REVEAL_ANIMATION_VALUE_FROM = 0
        private const val REVEAL_ANIMATION_VALUE_TO = 255
        private val CHIP_MARGIN = 10.dpToPx()
        private const val HORIZONTAL_CHIP_PADDING = 16f
        private const val VERTICAL_CHIP_PADDING = 8f
        private val CHIP_CORNER_RADIUS = 4f.dpToPx()
        private val CHIP_BORDER_THICKNESS = 1.dpToPx()
        /**
         * Also used as the chip's minimum height.
         */
        private val CHIP_CLOSE_ICON_SIZE = 44.dpToPx()
        private val CHIP_CLOSE_ICON_PADDING = 16.dpToPx()

        const val TYPE = "suggestionChips"

        /**
         * Always returns true. Field layout params are applied only when the root is a
         * ConstraintLayout.
         */
        fun create(context: Context, root: ViewGroup, field: Field, index: Int, controllerActions: IFieldControllerActions): Boolean {
            val view = SuggestionChips(context, field, controllerActions)
            with(UIFactory.Helpers) {
                addToRootView(view, root, index)
                if (root is ConstraintLayout) {
                    applyFieldLayoutParams(context, field)
                }
            }
            return true
        }
    }
}
