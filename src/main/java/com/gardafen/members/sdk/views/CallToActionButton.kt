/*
 * Builds a tappable button view from a Field, with a view model as the source of its texts,
 * colors, icons and typography. The init block inflates the layout and finds the child views, then
 * applies padding, content, flow width, spinner style, margins, background and enabled state in
 * that order. The background is an animated state-list drawable whose frame callback also fades
 * the label and sub-label text colors toward a color chosen by state and button type. Starting the
 * activity indicator hides the icon, shows the spinner and disables the button, and stopping
 * restores the earlier enabled state. The nested color manager checks the palette first and then
 * falls back to field colors.
 */
package com.gardafen.members.sdk.views

import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IntRange
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.ui.SizeType
import com.gardafen.members.sdk.ui.Styling
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.AnimationViewStateListDrawable
import com.gardafen.members.sdk.utils.ButtonType
import com.gardafen.members.sdk.utils.createButtonAnimationStateList
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IndicatorViewActions
import com.gardafen.members.sdk.utils.GardafenViewUtils
import com.gardafen.members.sdk.utils.UITimer
import com.gardafen.members.sdk.utils.accessibility.CallToActionButtonAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.ConstraintSetUtils
import com.gardafen.members.sdk.utils.extensions.StringUtils
import com.gardafen.members.sdk.utils.extensions.TextViewUtils
import com.gardafen.members.sdk.utils.extensions.colorOrNull
import com.gardafen.members.sdk.utils.palette.PaletteUtil
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import com.gardafen.ui.NumberUtils
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * A custom view representing a Call To Action button.
 *
 * Supports
 * + single/multiline labels
 * + display of icon
 * + display of subLabel
 * + loading state
 * + an 'Image Button' (icon only, no labels)
 */
@SuppressLint("ViewConstructor")
open class CallToActionButton @JvmOverloads constructor(
    context: Context,
    private val tdField: Field,
    private var isInAlertView: Boolean = false,
    colorManager: ColorManager = createColorManager(context, tdField)
) : ConstraintLayout(context),
    FieldValueHandler, IndicatorViewActions {

    val icon: ImageView
    val label: TextView
    private val iconLeft: ImageView
    private val subLabel: TextView
    private val flow: Flow
    protected val spinner: ProgressSpinner
    /**
     * Created only when the view model returns timer values; otherwise it stays null.
     */
    private var uiTimer: UITimer? = null
    @JvmField
    protected var layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    /**
     * Kept as a field so every animation frame reuses one evaluator instead of allocating one per
     * update.
     */
    private val argbEvaluator = ArgbEvaluator()
    /**
     * Written by startActivityIndicatorView and read back by stopActivityIndicatorView; a second
     * start before a stop records the already-disabled state.
     */
    private var wasEnabledBeforeLoading: Boolean = isEnabled
    private val viewModel = CallToActionButtonViewModel(context, tdField, colorManager)
    /**
     * Resolved on first use: the nearest ancestor with the screen items container id, else the
     * direct parent, and the result is then cached.
     */
    private val sceneRootForTransition by lazy {
        val gardafenScreenItemsContainer = R.id.gardafen_screen_items_container
        GardafenViewUtils.findParentViewGroupWithId(this, gardafenScreenItemsContainer)
            ?: parent as? ViewGroup
    }

    /**
     * Read by setBackgroundColor, so the drawable always uses the view model's stored color.
     */
    val bgColor: Int get() = viewModel.bgColor

    companion object {

        /** Type name of this field. */
        const val TYPE = "callToActionButton"

        /**
         * These sizes are in pixels, converted once from dp; SPINNER_SIZE also feeds the padding
         * math and getSpinnerCenterLocation.
         */
        private val SPINNER_SIZE = NumberUtils.dpToPx(16)
        private val SPINNER_THICKNESS = NumberUtils.dpToPx(2.0f)
        private val SPINNER_TO_LABEL_MARGIN = NumberUtils.dpToPx(8)

        private val HORIZONTAL_PADDING = NumberUtils.dpToPx(24)
        private val VERTICAL_PADDING = NumberUtils.dpToPx(8)

        /**
         * Returns whatever the add helper reports; layout params are applied as well when the root
         * is a ConstraintLayout.
         */
        fun create(context: Context, root: ViewGroup, field: Field, index: Int): Boolean {
            val view = CallToActionButton(context, field)

            val addedFieldWithParams =
                UIFactory.Helpers.addFieldWithParams(context, root, index, view, field)
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }

            return addedFieldWithParams
        }

        /**
         * Collects the field's color, text color, layout background, border color and palette into
         * one ColorSet for the nested manager; any null color falls through to that manager's
         * fallbacks.
         */
        private fun createColorManager(context: Context, field: Field): ColorManager {
            val layout = field.layout

            val tdColor = field.color.colorOrNull(context)
            val tdTextColor = field.textColor.colorOrNull(context)
            val layoutBackgroundColor = layout?.backgroundColor?.colorOrNull(context)
            val layoutBorderColor = layout?.borderColor

            val palette = PaletteUtil.getPalette(field)

            val colorSet = ColorSet(
                tdColor,
                tdTextColor,
                layoutBackgroundColor,
                layoutBorderColor,
                palette
            )

            return CallToActionButtonColorManager(colorSet, context)
        }
    }

    init {
        // Inflation must come first because every findViewById below looks inside the inflated
        // layout.
        inflate(context, R.layout.gardafen_call_to_action_button, this)

        iconLeft = findViewById(R.id.gardafen_id_cta_icon_left)
        icon = findViewById(R.id.gardafen_id_cta_icon)
        label = findViewById(R.id.gardafen_id_cta_label)
        subLabel = findViewById(R.id.gardafen_id_cta_sub_label)
        flow = findViewById(R.id.gardafen_id_cta_flow)
        spinner = findViewById(R.id.gardafen_id_cta_spinner)

        tdField.view = this

        configureForAutomationIfNeeded()

        // Each side gets half of both horizontal paddings plus spinner width and spinner gap,
        // rounded up: (24 + 24 + 16 + 8) / 2 gives the pixel value of 36 dp.
        val padding = ceil((HORIZONTAL_PADDING * 2 + SPINNER_SIZE + SPINNER_TO_LABEL_MARGIN) / 2f).roundToInt()
        this.setPadding(padding, VERTICAL_PADDING, padding, VERTICAL_PADDING)
        this.setClipToPadding(false)

        // Runs after the padding is set because setIconLeft zeroes the left padding so the left
        // icon sits at the edge.
        viewModel.iconLeftResId?.let { setIconLeft(it) }

        setIcon()
        setLabel()
        setSubLabel()
        setFlowDefaultWidth()
        setSpinner()
        applyLayoutParams()

        // Runs after the content setters; the override ignores its argument and builds the
        // drawable from the view model's color, or uses a fixed drawable when there is a left
        // icon.
        this.setBackgroundColor(viewModel.bgColor)
        this.setOnClickListener {
            tdField.clickActionListener?.onFieldClicked(tdField)
        }

        icon.rotation = viewModel.iconRotation

        viewModel.iconTintColor?.let {
            icon.setColorFilter(it)
        }
        // Each setLabelFor call replaces the one before, so after init the icon id is the one
        // kept.
        setLabelFor(icon.id)

        // Goes through the overridden setEnabled, which checks child visibility, so it must follow
        // setIcon, setLabel and setSubLabel.
        this.isEnabled = !viewModel.isInactive

        viewModel.elevation?.let {
            this.elevation = it
        }

        viewModel.textAlign?.let { this.setTextAlign(it) }

        setUITimer()

        ViewCompat.setAccessibilityDelegate(this, CallToActionButtonAccessibilityDelegate(this, tdField, label))
    }

    /**
     * An image button has a visible icon and both texts gone; this decides flow width, whether
     * loading hides the icon, and icon dimming.
     */
    private fun isImageButton(): Boolean {
        return (icon.visibility == View.VISIBLE
                && label.visibility == View.GONE
                && subLabel.visibility == View.GONE)
    }

    /**
     * The left icon is tinted only when the field color is non-blank; otherwise the drawable keeps
     * its own colors.
     */
    private fun setIconLeft(iconRes: Int) {
        setPadding(0, paddingTop, paddingRight, paddingBottom)
        iconLeft.visibility = View.VISIBLE
        iconLeft.setImageResource(iconRes)
        tdField.color?.takeIf { it.isNotBlank() }?.let {
            iconLeft.setColorFilter(ColorUtils.colorForColorString(iconLeft.context, it))
        }
    }

    private fun setIcon() {
        viewModel.iconResId?.let {
            icon.setImageResource(it)
            icon.visibility = View.VISIBLE
        } ?: run {
            icon.visibility = View.GONE
        }
    }

    private fun setLabel() {
        TextViewUtils.setTypography(label, viewModel.labelTextTypography)
        TextViewUtils.setTextOrGone(label, viewModel.labelText)
        label.setTextColor(viewModel.labelTextColor)
        setLabelFor(label.id)
    }

    private fun setSubLabel() {
        TextViewUtils.setTextOrGone(subLabel, viewModel.subLabelText)
        TextViewUtils.setTypography(subLabel, viewModel.subLabelTypography)
        subLabel.setTextColor(viewModel.subLabelTextColor)
        setLabelFor(subLabel.id)
    }

    /**
     * Default width 1 is ConstraintSet.MATCH_CONSTRAINT_WRAP, so an image button's flow wraps the
     * icon; 0 is MATCH_CONSTRAINT_SPREAD, filling the space between constraints.
     */
    private fun setFlowDefaultWidth() {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)
        constraintSet.constrainDefaultWidth(R.id.gardafen_id_cta_flow, if (isImageButton()) 1 else 0)
        constraintSet.applyTo(this)
        ConstraintSetUtils.applyFlowChildrenVisibilityTo(constraintSet, this)
    }

    private fun setSpinner() {
        updateSpinnerColor()
        spinner.thickness = SPINNER_THICKNESS
        setLabelFor(spinner.id)
    }

    /**
     * The content description is set only when automated testing is on and the view model supplies
     * one.
     */
    private fun configureForAutomationIfNeeded() {
        if (ApiInstance.isAutomatedTesting) {
            viewModel.getContentDescriptionForAutomation()?.let { contentDescription ->
                setContentDescription(contentDescription)
            }
        }
    }

    /**
     * The color is stored before the call because setBackgroundColor reads it back from the view
     * model rather than from its argument.
     */
    fun changeBackgroundColor(color: Int) {
        viewModel.bgColor = color
        setBackgroundColor(color)
    }

    override fun setBackgroundColor(color: Int) {
        if (viewModel.iconLeftResId != null) {
            setBackgroundResource(R.drawable.gardafen_bg_general_focusable_rounded)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setDefaultFocusHighlightEnabled(false)
        }

        // A SettingsButton gets rounded corners only when both corner radius and border thickness
        // are above zero; for example, radius 8 with thickness 0 gives a corner of 0.
        val shouldApplyCornerRadius = if (this is SettingsButton) {
            val radius = tdField.layout?.cornerRadius
            val borderThickness = tdField.layout?.borderThickness
            !(radius == null || radius <= 0 || borderThickness == null || borderThickness <= 0)
        } else {
            true
        }

        val radius = tdField.layout?.cornerRadius?.let { r ->
            NumberUtils.dpToPx(r)
        } ?: 0f

        // Priority: the chat style option uses the chat bubble radius, then a positive field
        // radius converted from dp, then the default CTA radius; 0 when corners are switched off.
        val borderRadiusInDp: Float = if (shouldApplyCornerRadius) {
            val shape = tdField.params?.contains("TDFieldOptionStyleChat") == true
            if (shape) {
                ChatBubble.getCornerRadius().toFloat()
            } else if (radius > 0) {
                radius
            } else {
                Styling.Dimen.CTA_BORDER_RADIUS
            }
        } else {
            0f
        }

        background = createButtonAnimationStateList(bgColor, borderRadiusInDp, tdField.layout).apply {
            setOnAnimationUpdateListener(object : AnimationViewStateListDrawable.OnAnimationUpdateListener {
                override fun onUpdate(animationViewState: AnimationViewStateListDrawable.State, animValue: Float) {
                    updateAnimationTextColor(animationViewState, animValue)
                }
            })
        }
    }

    /**
     * Called for each frame of the background's state animation with animValue as the fraction,
     * starting from the colors the texts show now.
     */
    private fun updateAnimationTextColor(
        state: AnimationViewStateListDrawable.State,
        animValue: Float
    ) {
        val isPrimaryBtn = viewModel.buttonType == ButtonType.PRIMARY
        val isSecondaryBtn = viewModel.buttonType == ButtonType.SECONDARY

        val startColor = label.currentTextColor
        val startSubColor = subLabel.currentTextColor

        // Focused, pressed and disabled choose a fixed color only for primary and secondary
        // buttons; other types keep the current color, and any other state returns to the view
        // model's label color.
        val endColor = when (state) {
            AnimationViewStateListDrawable.State.FOCUSED -> {
                if (isPrimaryBtn || isSecondaryBtn) 0xFF3E267F.toInt() else startColor
            }
            AnimationViewStateListDrawable.State.PRESSED -> {
                if (isPrimaryBtn) {
                    -1
                } else if (isSecondaryBtn) {
                    0xFF3E267F.toInt()
                } else {
                    startColor
                }
            }
            AnimationViewStateListDrawable.State.DISABLED -> {
                when {
                    isPrimaryBtn -> 0xFF696B6B.toInt()
                    isSecondaryBtn -> 0xFFB1B3B3.toInt()
                    else -> startColor
                }
            }
            else -> viewModel.labelTextColor
        }

        // Both texts move toward the same end color; the check only compares the label, so a
        // sub-label is recolored only when the label still has to change.
        if (startColor != endColor) {
            val animatedColor = argbEvaluator.evaluate(animValue, startColor, endColor) as Int

            val animatedSubLabelColor = argbEvaluator.evaluate(animValue, startSubColor, endColor) as Int

            label.setTextColor(animatedColor)

            subLabel.setTextColor(animatedSubLabelColor)
        }
    }

    private fun setUITimer() {
        uiTimer = viewModel.getUITimerValues()?.let { UITimer(this, it) }
    }

    /**
     * The spinner color depends only on whether the stored background equals -1, and it is set
     * once in init, not when the background changes later.
     */
    private fun updateSpinnerColor() {
        spinner.color = if (viewModel.bgColor == -1) 0xFFB1B3B3.toInt() else 0xFF696B6B.toInt()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled button returns false so it never claims the touch stream, even though the
        // background drawable stays in place.
        return if (!isEnabled) false else super.onTouchEvent(event)
    }

    /**
     * Updates the button label and sub-label with specified text.
     * @param title Text to show on the label
     */
    fun setText(title: String) {
        // The view model updates its own texts first; a text left null afterwards leaves its view
        // as it was.
        viewModel.updateText(title)

        viewModel.labelText?.let {
            TextViewUtils.setTextOrGone(label, it)
        }
        viewModel.subLabelText?.let {
            TextViewUtils.setTextOrGone(subLabel, it)
        }
        // Rerun because changing the texts can turn the button into an image button or back, which
        // changes the flow's width mode.
        setFlowDefaultWidth()
    }


    /**
     * Sets whether or not this button is enabled.
     * @param enabled Whether or not this button is enabled.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        label.isEnabled = enabled
        // Same test as isImageButton: only an icon-only button dims its icon to half opacity,
        // since it has no label whose enabled state shows it.
        if (icon.visibility == View.VISIBLE && label.visibility == View.GONE && subLabel.visibility == View.GONE) {
            icon.alpha = if (enabled) 1f else 0.5f
        }
    }

    private fun beginDelayedTransitionForParent() {
        sceneRootForTransition?.let {
            TransitionManager.beginDelayedTransition(it)
        }
    }

    override fun startActivityIndicatorView() {
        // The transition must begin before any visibility change so that the icon and spinner
        // changes are animated in the scene root.
        beginDelayedTransitionForParent()

        // An image button keeps its icon during loading, since it would otherwise show only the
        // spinner.
        if (!isImageButton()) {
            icon.visibility = View.GONE
        }
        spinner.visibility = View.VISIBLE

        /* Disable the button and remember the previous enabled state */
        wasEnabledBeforeLoading = isEnabled
        isEnabled = false
        announceForAccessibility(StringUtils.localized("Loading."))
    }

    override fun stopActivityIndicatorView() {
        beginDelayedTransitionForParent()

        // The icon comes back only if it has a drawable, so a button without one stays icon-free
        // after loading.
        if(icon.drawable != null){
            icon.visibility = View.VISIBLE
        }
        spinner.visibility = View.GONE

        /* Restore the button `enabled` state */
        isEnabled = wasEnabledBeforeLoading
    }

    /**
     * The annotation allows -1 to 100; the value is passed to the spinner unchanged.
     */
    fun setProgress(@IntRange(from = -1, to = 100) progress: Int) {
        spinner.progress = progress
    }

    /** Spacing below the button. */
    override fun getBottomMargin(): Int =
        resources.getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_bottom_padding)

    override fun getField(): Field? = tdField

    /**
     * Reloads drawables and re-runs the text and layout setters so resources that depend on the
     * configuration are read again.
     */
    override fun onConfigurationChanged() {
        applyLayoutParams()
        viewModel.iconResId?.let {
            icon.setImageResource(it)
        }
        viewModel.iconLeftResId?.let {
            iconLeft.setImageResource(it)
        }
        setLabel()
        setSubLabel()
        setFlowDefaultWidth()
    }

    override fun conditionalFieldAction() {}

    override fun getFieldValue(): String? = null

    override fun setFieldValue(value: Any) {}

    class CallToActionButtonColorManager(colorSet: ColorSet, context: Context) :
        DefaultColorManager(colorSet, context) {
        /**
         * A palette color wins when present; otherwise TEXT uses the field text color, BACKGROUND
         * uses the layout background, then the field color, and both fall back to -1; other names
         * go to the default manager.
         */
        override fun getColorByName(colorName: PaletteValues): Int {
            return ColorManager.paletteColor(context, colorName, palette)
                ?: when (colorName) {
                    PaletteValues.TEXT -> colorSet.fieldTextColor?.colorOrNull() ?: -1

                    PaletteValues.BACKGROUND -> colorSet.layoutBackgroundColor?.colorOrNull()
                        ?: colorSet.fieldColor?.colorOrNull()
                        ?: -1

                    else -> super.getColorByName(colorName)
                }
        }
    }

    private fun applyLayoutParams() {
        if (layoutParams == null) {
            return
        }

        // The side margin is zero for footers, for buttons in an alert view, and for fields with
        // the zero padding option.
        var sideMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        if (this.tdField.isFooter || isInAlertView) {
            sideMargin = 0
        } else {
            sideMargin = if (tdField.params?.contains("TDFieldOptionZeroPadding") == true) {
                0
            } else {
                sideMargin
            }
        }

        val topMargin: Int = if (isInAlertView) {
            NumberUtils.dpToPx(15)
        } else {
            tdField.topMargin
        }

        // Each margin is the field padding converted from dp plus the side or top margin; for
        // example, a 4 dp left padding gives the pixel value of 4 dp plus the side margin.
        layoutParams.setMargins(
            NumberUtils.dpToPx(tdField.padding.left).roundToInt() + sideMargin,
            NumberUtils.dpToPx(tdField.padding.top).roundToInt() + topMargin,
            NumberUtils.dpToPx(tdField.padding.right).roundToInt() + sideMargin,
            NumberUtils.dpToPx(tdField.padding.bottom).roundToInt()
        )

        // The chat style option replaces the left and right margins outright, discarding the field
        // padding on those sides.
        if (tdField.params?.contains("TDFieldOptionStyleChat") == true)
        {
            layoutParams.leftMargin = ((ChatBubble.getIconSize() + (2 * ChatBubble.getIconMargin())))
            layoutParams.rightMargin = ((2 * ChatBubble.getMarginLabel()))
        }

        //TODO: How to calculate layout with SizeType.PERCENTAGE, this only handles SizeType.DP for now
        this.minHeight = if (tdField.layout?.height?.type == SizeType.DP) {
            // A DP height with a value sets the minimum height; a missing value or any other size
            // type uses the default button height dimension.
            tdField.layout?.height?.value?.let { NumberUtils.dpToPx(it).roundToInt() }
                ?: resources.getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_height)
        } else {
            resources.getDimensionPixelSize(R.dimen.gardafen_call_to_action_button_height)
        }

        setLayoutParams(layoutParams)
    }

    protected fun setTextAlign(textAlign: TextAlign) {
        val constraintSet = ConstraintSet()
        constraintSet.clone(this)

        // Style 2 is ConstraintSet.CHAIN_PACKED for centered content, and 1 is CHAIN_SPREAD_INSIDE
        // for left and right; the style is set on the left icon as the chain head.
        val chainStyle = when (textAlign) {
            TextAlign.CENTER -> 2
            else -> 1
        }

        // The bias then pins the label and sub-label to the start, middle or end of their free
        // space.
        val bias = when (textAlign) {
            TextAlign.LEFT -> 0f
            TextAlign.CENTER -> 0.5f
            TextAlign.RIGHT -> 1f
        }

        constraintSet.setHorizontalChainStyle(R.id.gardafen_id_cta_icon_left, chainStyle)
        constraintSet.setHorizontalBias(R.id.gardafen_id_cta_label, bias)
        constraintSet.setHorizontalBias(R.id.gardafen_id_cta_sub_label, bias)
        constraintSet.applyTo(this)

        ConstraintSetUtils.applyFlowChildrenVisibilityTo(constraintSet, this)
    }

    /**
     * Adds half the spinner size to its on-screen top-left corner; for example, a corner at (100,
     * 200) with a 42 px spinner gives (121, 221).
     */
    fun getSpinnerCenterLocation(): FloatArray {
        val halfSpinnerSize = SPINNER_SIZE / 2f
        val spinnerLocation = intArrayOf(0, 0)
        spinner.getLocationOnScreen(spinnerLocation)
        val spinnerLocationXCenterX = spinnerLocation[0] + halfSpinnerSize
        val spinnerLocationYCenterY = spinnerLocation[1] + halfSpinnerSize
        return floatArrayOf(spinnerLocationXCenterX, spinnerLocationYCenterY)
    }

    override fun getBaseline(): Int {
        // Reporting half the measured height aligns the button with baseline-aligned siblings by
        // its vertical center.
        return (measuredHeight / 2f).roundToInt()
    }
}
