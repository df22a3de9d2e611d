/*
 * Builds a LinearLayout, horizontal by default, that shows a form field's title label and an
 * optional tinted icon, and serves as the field's value handler. The init block creates the text
 * view and view model, then lays out, styles and wires the click and accessibility behavior in
 * sequence. configureLabel must run before addIconView because the icon is inserted relative to
 * the label's child index. Touches dim the icon while pressed and, on release, route to the
 * field's click listener; getFieldValue returns the field text without dollar signs.
 */
package com.gardafen.members.sdk.views.form.text.label

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.DefaultErrorHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.FormFields
import com.gardafen.members.sdk.utils.FormTextLabelUtils
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.ActionableLabelAccessibilityDelegate
import com.gardafen.members.sdk.utils.extensions.ViewUtils
import com.gardafen.ui.NumberUtils
import kotlin.jvm.JvmField

@SuppressLint("ViewConstructor")
class FormTextLabel(context: Context, private val tdField : Field) :
        LinearLayout(context),
        FieldValueHandler,
        IErrorHandler by DefaultErrorHandler() {

    private val viewModel: FormTextLabelViewModel

    @JvmField
    val label: FormTextLabelTextView
    /**
     * Set by addIconView; stays null when no icon position is given or the image resource cannot
     * be resolved.
     */
    var image: ImageView? = null
        private set

    enum class IconPosition {
        LEFT, RIGHT
    }

    init {
        label = FormTextLabelTextView(context, tdField)
        viewModel = FormTextLabelViewModel(context, tdField)
        tdField.view = this

        // RelativeLayout params only take effect inside a RelativeLayout parent, and the right
        // option pins the view to the parent's right edge only in these two modes.
        if (viewModel.isSingleLine || viewModel.isTheSameLine) {
            val params = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            if (viewModel.hasOptionRight) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
            layoutParams = params
        }

        configureLabel()

        // Runs after configureLabel so indexOfChild(label) finds the label when placing the icon.
        viewModel.iconPosition?.let { addIconView(it) }

        // A background drawable is built only when a corner radius is set; a background color
        // without a radius is not applied here.
        viewModel.labelCornerRadius?.let {
            background = FormTextLabelUtils.createBackgroundDrawable(context, it, viewModel.labelBackgroundColor)
        }

        viewModel.labelInnerPadding?.let { ViewUtils.setPadding(this, it) }

        this.setOnClickListener {
            tdField.clickActionListener?.onFieldClicked(tdField)
        }

        tdField.view = this

        // Footer labels with an icon get equal top and bottom padding from the label
        // bottom-padding dimension, replacing any vertical inner padding applied above.
        if (viewModel.isFooter && viewModel.hasIcon) {
            val padding = resources.getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding)
            this.setPadding(paddingLeft, padding, paddingRight, padding)
        }

        this.isFocusable = viewModel.isFocusable
        // Keeps focus off the label and icon so the whole row is one focus target, which the
        // accessibility delegate then describes using the label.
        this.descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        this.setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
        val a11yDelegate = ActionableLabelAccessibilityDelegate(this, tdField, label)
        ViewCompat.setAccessibilityDelegate(this, a11yDelegate)
    }

    private fun configureLabel() {
        label.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            val margin = 0
            setMargins(margin, margin, margin, margin)
        }
        label.text = viewModel.labelText
        label.setTextColor(viewModel.labelTextColor)

        label.setDefaultKerning()
        setTextSize()

        addView(label)
    }

    private fun addIconView(position: IconPosition) {
        // The icon is tinted with the field's color string, and its side margin depends on the
        // option: fax labels, adjusted icons (which also move 1dp down), or the normal spacing.
        val image = FormFields.getImageViewForResourceName(context, tdField.image)

        if (image != null) {
            image.setColorFilter(ColorUtils.colorForColorString(context, tdField.color))
            (image.layoutParams as LinearLayout.LayoutParams).let {
                val horizontalMargin = when {
                    tdField.params.contains("TDFieldOptionLabelFax") -> {
                        resources.getDimensionPixelSize(R.dimen.spacing_22)
                    }
                    tdField.params.contains("TDFieldOptionAdjustIcon") -> {
                        it.topMargin = NumberUtils.dpToPx(1)
                        resources.getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_mh_horizontal_padding)

                    }
                    else -> {
                        resources.getDimensionPixelSize(R.dimen.gardafen_form_text_label_icon_normal_padding)
                    }
                }

                setIconHorizontalMargin(position, it, horizontalMargin)
                it.gravity = android.view.Gravity.CENTER_VERTICAL
            }
            val index = indexOfChild(label)
            // A left icon takes the label's index and pushes the label right; a right icon goes
            // just after it. With the label at 0, LEFT inserts at 0 and RIGHT at 1.
            addView(image, if (position == IconPosition.LEFT) index else index + 1)
        }
        this.image = image
    }

    /**
     * The margin goes on the side facing the label: right margin for a left icon, left margin for
     * a right icon.
     */
    private fun setIconHorizontalMargin(position: IconPosition, params: LinearLayout.LayoutParams, value: Int) {
        when (position) {
            IconPosition.LEFT -> {
                params.rightMargin = value
            }
            IconPosition.RIGHT -> {
                params.leftMargin = value
            }
        }
    }

    override fun setFieldValue(objects: Any) {}

    override fun conditionalFieldAction() {
        // Not implemented
    }

    override fun getFieldValue(): String? {
        // Empty text yields null rather than an empty string; for example "$12.50" returns
        // "12.50".
        if (tdField.text.isEmpty()) return null
        // we are removing the $
        return tdField.text.replace("$", "")
    }

    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding)
    }

    override fun getField(): Field {
        return tdField
    }

    /**
     * With a click listener the event is always consumed: DOWN and MOVE dim the icon, any other
     * action restores it, and UP triggers callOnClick only when enableClick is true. Without a
     * listener the default LinearLayout handling decides.
     */
    fun onTouchEvent(event: MotionEvent, enableClick: Boolean): Boolean {
        if (tdField.clickActionListener != null) {
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                setPressedState(true)
            } else {
                setPressedState(false)
            }

            if (event.action == MotionEvent.ACTION_UP && enableClick) {
                this.callOnClick()
            }
        } else {
            return super.onTouchEvent(event)
        }

        return true
    }

    /**
     * The framework touch path always allows the click.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return onTouchEvent(event, true)
    }

    /**
     * Header and medium-header options apply the field header font, and the header option also
     * lifts the text with a negative 6dp top padding; otherwise the label's own
     * onConfigurationChanged handles sizing.
     */
    private fun setTextSize() {
        val font = TDFonts.fieldHeaderFont()
        when {
            tdField.params.contains("TDFieldOptionFontHeader") -> {
                TDFont.setFont(label, font)
                label.setPadding(0, NumberUtils.dpToPx(-6), 0, 0)
            }
            tdField.params.contains("TDFieldOptionFontMediumHeader") ->
                TDFont.setFont(label, font)
            else -> label.onConfigurationChanged()
        }
    }

    private fun setPressedState(isPressed: Boolean) {
        if (isPressed) {
            this.image?.alpha = 0.45f
        } else {
            this.image?.alpha = 1.0f
        }
    }

    /**
     * Re-runs setTextSize so the font choice is applied again after a configuration change.
     */
    override fun onConfigurationChanged() {
        setTextSize()
    }
}
