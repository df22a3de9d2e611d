/*
 * Builds a padded vertical block for one chat action: a title line above a horizontal row that
 * holds the action text and, when an icon name is given, a tinted icon. A single enabled flag
 * drives the action text and icon colors, how accessibility services treat the view, and what a
 * tap does. The flag comes from the action data and can later change through setActionEnabled or
 * an IS_ENABLED field property. An enabled tap goes to the listener, and a disabled tap shows the
 * action's tooltip text instead. ActionButtonColorManager lets palette colors override fixed
 * fallback colors.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.data.message.ChatActionData
import com.gardafen.members.sdk.data.palette.PaletteValues
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.TooltipManager
import com.gardafen.members.sdk.utils.accessibility.message.MessagingBubbleActionAccessibilityDelegate
import com.gardafen.members.sdk.utils.colormanager.ColorManager
import com.gardafen.members.sdk.utils.colormanager.ColorSet
import com.gardafen.members.sdk.utils.colormanager.DefaultColorManager
import com.gardafen.members.sdk.utils.extensions.getDrawableIdByName
import com.gardafen.members.sdk.utils.extensions.hasNoNullText
import com.gardafen.members.sdk.utils.extensions.setFieldPropertyAwareTags
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.ui.dpToPx

@SuppressLint("ViewConstructor")
class MessagingBubbleActionButton(
    context: Context,
    val chatActionData: ChatActionData,
    private val colorManager: ColorManager,
    private val actionClickListener: OnActionButtonClickListener? = null
) : LinearLayout(context, null), IFieldPropertyAware {

    /**
     * Both text views are assigned once in init, and setActionEnabled recolors actionTextView
     * afterwards.
     */
    val titleTextView: TextView
    val actionTextView: TextView
    /**
     * Created on the first disabled tap that has tooltip text, then reused for later taps.
     */
    private var tooltipManager: TooltipManager? = null
    private var icon: ImageView? = null
    /**
     * Readable from outside but changed only here in init or through setActionEnabled.
     */
    var isActionEnabled = true
        private set

    init {
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        orientation = VERTICAL
        // A missing isEnabled value counts as disabled. The flag is set before the child views are
        // built because their colors read it.
        isActionEnabled = chatActionData.isEnabled ?: false
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        chatActionData.tags?.let {
            setFieldPropertyAwareTags(it)
        }
        setPadding(
            horizontalMargin,
            horizontalMargin,
            horizontalMargin,
            horizontalMargin
        )
        // Without an action no click listener is attached, so taps do nothing whatever the flag
        // says. A disabled tap whose tooltip data has no text is also ignored.
        if (chatActionData.action != null) {
            setOnClickListener {
                if (isActionEnabled) {
                    actionClickListener?.onActionButtonClick(chatActionData)
                } else {
                    chatActionData.tooltipData?.text?.let { text ->
                        if (tooltipManager == null) {
                            tooltipManager = TooltipManager(context)
                        }
                        tooltipManager?.showToolTip(
                            this,
                            text,
                            true
                        )
                    }
                }
            }
        }

        // Order matters: the title is added first so it sits above the action row, and the icon is
        // added after the text so it ends up to its right.
        titleTextView = createTitleTextView()
        actionTextView = createActionTextView()
        icon = checkAndCreateIcon()
        val actionContainer = createActionContainer()

        actionContainer.addView(actionTextView)

        icon?.let {
            actionContainer.addView(it)
        }

        addView(titleTextView)
        addView(actionContainer)

        // A disabled button hides itself and its children from accessibility services, and
        // setActionEnabled keeps this in step with the flag.
        setAccessibilityImportant(isActionEnabled)

        ViewCompat.setAccessibilityDelegate(this, MessagingBubbleActionAccessibilityDelegate(this))
    }

    private fun setAccessibilityImportant(actionEnabled: Boolean) {
        val activeMode = if (actionEnabled) {
            IMPORTANT_FOR_ACCESSIBILITY_YES
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        importantForAccessibility = activeMode
    }

    /**
     * Returns null, so no icon is added, when the resource name is null or fails hasNoNullText.
     */
    private fun checkAndCreateIcon(): ImageView? {
        return chatActionData.iconResourceName
            ?.takeIf { it.hasNoNullText() }
            ?.let { createIcon(it) }
    }

    private fun createIcon(resourceName: String): ImageView {
        val imageView = ImageView(context)
        imageView.layoutParams =
            LayoutParams(
                DimensionUtils.dpResToPx(
                    imageView.context,
                    R.dimen.gardafen_messaging_bubble_action_icon_size
                ),
                DimensionUtils.dpResToPx(
                    imageView.context,
                    R.dimen.gardafen_messaging_bubble_action_icon_size
                )
            ).apply {
                marginStart = DimensionUtils.dpResToPx(
                    imageView.context,
                    R.dimen.gardafen_messaging_bubble_action_icon_start_margin
                )
            }

        imageView.setImageResource(imageView.context.getDrawableIdByName(resourceName))
        updateIconColor(imageView, isActionEnabled)
        return imageView
    }

    private fun updateIconColor(icon: ImageView, isEnabled: Boolean) {
        icon.setColorFilter(getClickableActionColor(isEnabled))
    }

    private fun createTitleTextView(): TextView {
        val textView = createTextVew(chatActionData.text, colorManager.getColorByName(PaletteValues.TEXT))
        val layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.bottomMargin = 4.dpToPx()
        textView.layoutParams = layoutParams
        return textView
    }

    private fun createActionTextView(): TextView {
        val textView = createTextVew(
            chatActionData.actionText, getClickableActionColor(isActionEnabled)
        )
        // Weight 1 lets the action text take the row's leftover width, so the fixed-size icon
        // stays at the end and long text is ellipsized.
        textView.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        return textView
    }

    /**
     * Shared single-line builder. Text is trimmed for display, but visibility checks the raw
     * value, so null or empty text makes the view GONE while whitespace-only text stays VISIBLE
     * with nothing shown.
     */
    private fun createTextVew(text: String?, color: Int): TextView {
        val textView = TextView(context)
        textView.isSingleLine = true
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.text = text?.trim()
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        textView.setTextColor(color)
        TDFont.setFont(textView, TDFonts.regularFont())
        return textView
    }

    private fun createActionContainer(): LinearLayout {
        return LinearLayout(context).apply {
            layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    /**
     * Handles only IS_ENABLED and returns true to report it consumed; any other type returns false
     * and changes nothing. Kotlin's toBoolean means only "true" in any letter case enables the
     * action.
     */
    override fun applyProperty(property: FieldProperty): Boolean {
        return when (property.type) {
            FieldProperty.Type.IS_ENABLED -> {
                setActionEnabled(property.value.toBoolean())
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Updates everything that depends on the flag in one pass: the stored flag the click listener
     * reads, the action text color, the icon tint when an icon exists, and accessibility
     * importance. The title color is not touched.
     */
    fun setActionEnabled(actionEnabled: Boolean) {
        this.isActionEnabled = actionEnabled
        actionTextView.setTextColor(getClickableActionColor(actionEnabled))
        icon?.let {
            updateIconColor(it, actionEnabled)
        }
        setAccessibilityImportant(actionEnabled)
    }

    /**
     * Maps the flag to ACTION_TEXT or ACTION_DISABLE_TEXT and resolves that name through the
     * supplied colorManager.
     */
    private fun getClickableActionColor(actionEnabled: Boolean): Int {
        return colorManager.getColorByName(
            if (actionEnabled) {
                PaletteValues.ACTION_TEXT
            } else {
                PaletteValues.ACTION_DISABLE_TEXT
            }
        )
    }

    fun interface OnActionButtonClickListener {
        fun onActionButtonClick(chatActionData: ChatActionData)
    }

    /**
     * Color manager whose lookups try the palette first, then the constructor colors for the three
     * names the button uses, and finally the default value.
     */
    class ActionButtonColorManager(
        context: Context,
        colorSet: ColorSet,
        @ColorInt private val actionTextColor: Int?,
        @ColorInt private val actionDisabledTextColor: Int?,
        @ColorInt private val textColor: Int?
    ): DefaultColorManager(colorSet, context) {
        /**
         * Example: for ACTION_TEXT with no palette color and actionTextColor null, the when yields
         * null and DEFAULT_COLOR_VALUE is returned. Other names fall back to the parent lookup.
         */
        override fun getColorByName(colorName: PaletteValues): Int {
            return ColorManager.paletteColor(context, colorName, palette)
                ?: when (colorName) {
                    PaletteValues.ACTION_TEXT -> actionTextColor
                    PaletteValues.ACTION_DISABLE_TEXT -> actionDisabledTextColor
                    PaletteValues.TEXT -> textColor
                    else -> super.getColorByName(colorName)
                }
                ?: ColorManager.DEFAULT_COLOR_VALUE
        }
    }
}
