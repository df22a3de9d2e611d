package com.gardafen.members.sdk.views.form.text.label

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.Font
import com.gardafen.members.sdk.ui.TextAlign
import com.gardafen.members.sdk.ui.TextTypography
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.ui.setFontStyle
import com.gardafen.members.sdk.ui.toTDFont
import com.gardafen.members.sdk.utils.AutoSelectLinkMovementMethod
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.CustomTypefaceSpan
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.LinkTouchMovementMethod
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.accessibility.FormTextLabelAccessibilityDelegate
import com.gardafen.members.sdk.utils.containsLinkInTitle
import com.gardafen.members.sdk.utils.extensions.localized
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.members.sdk.utils.extensions.toStringOrEmpty
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.utils.layout.ILayoutAware
import com.gardafen.members.sdk.utils.layout.LayoutAwareDelegate
import com.gardafen.members.sdk.views.BoldClickableSpan
import com.gardafen.members.sdk.views.FooterIconButton
import com.gardafen.members.sdk.views.FormTextFieldContainer
import com.gardafen.members.sdk.views.FormTextLabelContainer
import com.gardafen.members.sdk.views.calendar.SelectionHeader
import com.gardafen.ui.NumberUtils
import java.util.Locale

/**
 * A form label for general content. The label has an optional heading style. If any title's link
 * starts with either `http://gardafen/action/call` or `http://gardafen/action/screen` then the
 * original text is shown with [AutoSelectLinkMovementMethod].
 * Otherwise, spans will be applied to the title's links and a custom movement method will handle
 * the clicks.
 *
 * If the heading style is used, it's preferred to not set other styles to the textView that might
 * change the font (ex.: bold).
 *
 * The same textView might be used to display different content during its lifecycle (ex.:
 * check/uncheck a checkBox) because the internal [viewModel] and its [originalText] will
 * maintain the original content.
 */
open class FormTextLabelTextView : AppCompatTextView, FieldValueHandler, IFieldPropertyAware, IErrorHandler, ILayoutAware {

    // Flag variables
    private val viewModel: FormTextLabelTextViewViewModel
    private val layoutAwareDelegate = LayoutAwareDelegate(this)

    private var originalText: CharSequence = ""
    var helperText: CharSequence? = null
        set(value) {
            field = value
            // Re-running setText rebuilds the displayed text so the new helper suffix shows at
            // once; an empty text is left untouched, because no suffix would be added to it
            // anyway.
            if (!TextUtils.isEmpty(originalText)) {
                setText(originalText)
            }
        }

    private var isErrorStatus: Boolean = false

    override fun isErrorStatus(): Boolean = isErrorStatus

    override fun setErrorStatus(status: Boolean) {
        isErrorStatus = status
    }

    // Reference variables
    private var tdField: Field? = null
    private var vc: IFieldControllerActions? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.textViewStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Focusable background for older API levels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
        }

        // The view model is built with no field, so label styling and links stay at their defaults
        // until a field is supplied.
        viewModel = FormTextLabelTextViewViewModel(context, null)
        // Text given while inflating was set before the view model existed, so it is set again
        // here to go through the overridden setText.
        val inflatedText: CharSequence = fullText
        if (inflatedText.isNotEmpty()) {
            setText(inflatedText)
        }
        // A null field gives the delegate nothing to describe but still installs it, so
        // accessibility behaves the same in every constructor.
        setFormTextLabelAccessibilityDelegate(null)
    }

    constructor(context: ActivityBase, field: Field, vc: IFieldControllerActions) : this(context, field) {
        this.vc = vc

        if (viewModel.hasLinks) {
            // setLinks returns the text that stays as originalText, so getText reports that value
            // from here on instead of the plain initial text.
            originalText = Misc.setLinks(field, this, 0xFF0060FC.toInt(), vc, context)
        }
    }

    constructor(context: Context, field: Field) : super(context) {
        // Focusable background for older API levels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setBackgroundResource(R.drawable.gardafen_bg_general_focusable)
        }

        this.tdField = field
        tdField!!.view = this

        viewModel = FormTextLabelTextViewViewModel(context, field)

        // Apply the textView text (see [setText]) and the style
        val labelInitialText = viewModel.labelInitialText
        // This goes through the overridden setText, which applies caps, the helper text and link
        // spans; viewModel has to be assigned before this line because setText reads it.
        text = labelInitialText.toStringOrEmpty()

        setAppearance()

        // Text alignment
        when (viewModel.textAlign) {
            TextAlign.RIGHT -> gravity = Gravity.END
            TextAlign.LEFT -> gravity = Gravity.START
            TextAlign.CENTER -> gravity = Gravity.CENTER_HORIZONTAL
        }

        // Apply horizontal margins
        val marginHor: Int = if (!field.isFooter) {
            context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        }
        else {
            0
        }

        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(marginHor, 0, marginHor, 0)

        layoutParams = params

        // This may replace the LinearLayout params set just above with RelativeLayout params, so
        // it has to run after them.
        handlePositionParams()
        handleMaxLinesParams()

        // Check if we have a layout applied
        if (viewModel.layout != null) {
            // false: the layout is applied without animation while the view is still being built.
            applyLayout(viewModel.layout!!, false)
        }

        val padding = viewModel.labelInnerPadding
        if (padding != null) {
            this.setPadding(padding)
        }

        setOnClickListener {
            if (field.clickActionListener != null) {
                field.clickActionListener?.onFieldClicked(field)
            }
            else if (isTappableForTalkback) {
                val title = field.title
                val links = field.links
                // There is a single link and it matches the text, so we will consider it a clickable FormTextLabelText.
                if (title != null && links != null && links.isNotEmpty() && links.size == 1 &&
                    links[0].string.equals(field.text.toString(), ignoreCase = true)) {
                    // A tap opens the link only when the label's whole text equals the single link
                    // string, ignoring case; in any other case the tap does nothing here.
                    vc!!.openUrl(links[0].url)
                }
            }
        }

        // A field with a listener still needs a non-empty action type to become focusable here;
        // otherwise it falls through to the link check below.
        if ((field.action != null || field.clickActionListener != null)
            && field.action?.type?.isNotEmpty() == true) {
            isFocusable = true
            setFormTextLabelAccessibilityDelegate(field)
        }
        else {
            // Only set to focusable if it contains a link in the title that is NOT the http://bold link.

            val hasLinkInTitle = field.title != null
                    && field.links != null
                    && field.links.isNotEmpty()
                    && field.links.any { it.url != "http://bold" && field.containsLinkInTitle(it) }

            isFocusable = hasLinkInTitle
            setFormTextLabelAccessibilityDelegate(field)
        }
    }

    private val fullText: CharSequence
        get() = super.getText()

    val isTappableForTalkback: Boolean
        get() {
            if (ApiInstance.isTalkbackEnabled()) {
                val textFieldObj = tdField
                // With TalkBack off this is always false, even for fields that have links.
                if (textFieldObj != null && textFieldObj.links?.size ?: 0 > 0) {
                    return true
                }
            }
            return false
        }

    /**
     * A label is tappable if it has a click listener, TalkBack links or any links; failing those,
     * it depends on which parent it sits in, since only some containers pass their touches on to
     * it.
     */
    private fun isTappableField(): Boolean {
        val isOnClickAction = tdField?.clickActionListener != null
        var isTappable = isOnClickAction || isTappableForTalkback
        val links = tdField?.links

        // To know if the field is tappable, we read the flags.
        if (!isTappable) {

            // A text field could be either a link or itself a container.
            isTappable = (links?.size ?: 0) > 0

            // Otherwise it is tappable only inside a container that delegates its touch events to it.
            if (!isTappable) {
                val parent: ViewParent? = parent
                if (parent !is FormTextFieldContainer
                    && parent !is FormTextLabelContainer
                    && parent !is FormTextLabel
                    && parent !is FooterIconButton
                    && parent !is SelectionHeader) {
                    // A FTLT could be part of a container which is clickable.
                    // This check recognizes that case and prevents the container from
                    // taking away the tap from the FTLT.
                    if (parent is RelativeLayout) {
                        if (parent.getId() == R.id.gardafen_cell_multiple_relative_layout) {
                            return true
                        }
                    }
                    if (parent is LinearLayout) {
                        // Inside any other LinearLayout the label does not take the tap, which
                        // leaves it to the parent.
                        return parent.getId() == R.id.gardafen_form_text_field_content_container
                    }
                    return false
                }
                // These container parents pass taps down to the label, so it has to accept
                // touches.
                isTappable = true
            }
        }
        return isTappable
    }

    override fun setLayerType(layerType: Int, paint: Paint?) {
        // Markdown fields ignore every layer type request, including a request to turn hardware
        // layers off.
        if (tdField?.params?.contains("TDFieldOptionMarkdown") == true) {
            // Don't set the layer if the field has markdown.

            return
        }
        super.setLayerType(layerType, paint)
    }

    /**
     * If a textField has any constraints (position parameters) this should be
     * implemented by a relative layout, therefore setting positioning for the
     * widget in the relative layout.
     */
    private fun handlePositionParams() {
        if (viewModel.isSingleLine || viewModel.isTheSameLine) {
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

            if (viewModel.hasOptionRight) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }

            layoutParams = params
        }
    }

    /**
     * Limits the number of lines, ellipsizing the end of the text.
     */
    private fun handleMaxLinesParams() {
        if (viewModel.hasMaxLinesLimit) {
            viewModel.numberOfLines?.let {
                // A null numberOfLines leaves the line limit and ellipsis unset even when
                // hasMaxLinesLimit is true.
                maxLines = it
                ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    private fun setAppearance() {

        // The colour is set through super so that viewModel.labelTextColor is not overwritten with
        // itself.
        super.setTextColor(viewModel.labelTextColor)

        if (tdField?.let { Font.isExternalFontStyle(it) } == true) { // This layout is from external styling.
            tdField?.let { field ->
                field.layout?.let {
                    setFontStyle(this, it)
                    // External font styling replaces the typography, bold and font-scale handling
                    // below; only the text colour set above still applies.
                    return // return early so we don't continue to set additional styles.
                }
            }
        }

        var typography: TextTypography = Typography.Body.DEFAULT

        if (viewModel.isHeading) {
            typography = Typography.Heading.LG
        }

        typography.lineHeight?.let {
            TextViewCompat.setLineHeight(this, NumberUtils.dpToPx(it))
        }

        var fontStyle = typography.toTDFont()

        if (viewModel.isBold) {
            fontStyle = fontStyle.inBold()
        }

        if (TDFont.limitFontScale(tdField)) {
            // 1.2f caps the system font scale for fields that ask for it, so large accessibility
            // settings cannot overflow the layout.
            TDFont.setFont(this, fontStyle, 1.2f)
        }
        else {
            TDFont.setFont(this, fontStyle)
        }
    }

    /* FONTS */
    fun setDefaultKerning() {
        applyKerning()
    }

    @Suppress("SENSELESS_COMPARISON")
    override fun setText(text: CharSequence, type: BufferType) {
        // The superclass constructor may call this before viewModel is assigned.
        if (viewModel == null) {
            super.setText(text, type)
            return
        }
        var newText = text
        if (!TextUtils.isEmpty(newText)) {
            if (viewModel.allCaps) {
                // Format the text to uppercase if it has to be CAPS
                newText = newText.toString().uppercase(Locale.getDefault())
            }
            // originalText keeps the uppercased text without the helper suffix, so setting
            // helperText later can rebuild the displayed text from it without adding the suffix
            // twice.
            originalText = newText

            // lets add the helper text in the Text
            val helperText = helperText

            if (!helperText.isNullOrBlank()) {
                // Example: originalText "Phone" with helperText "optional" displays as "Phone
                // (optional)", while getText still returns "Phone".
                newText = String.format("%s (%s)", originalText, helperText)
            }
            else {
                newText = originalText
            }
        }
        else {
            originalText = newText
        }

        // The text is set before kerning because applyKerning reads the displayed text back
        // through fullText and then sets the spanned version over it.
        super.setText(newText, type)

        applyKerning()

        // Blank text skips setAppearance, so clearing the label does not restyle it.
        if (!newText.isBlank()) {
            setAppearance()
        }
    }

    /**
     * Gets the original text
     */
    override fun getText(): CharSequence {
        // super.setText stores the combined text (uppercased, with any helper suffix) while this
        // returns only originalText, so callers never see the "(helper)" part; the displayed text
        // is read through fullText instead.
        return originalText.toString()
    }

    private fun applyKerning() {
        val fullText: CharSequence = fullText
        if (fullText.length == 0) return

        // Spans are built on a copy and set in one go at the end, so the text changes once and not
        // once per link.
        var finalText = SpannableString(fullText)

        tdField?.let { fieldObj ->
            fieldObj.links?.let { links ->
                for (l in links) {
                    if (l.url != null) {
                        //We are going to check if it's a Bolded link or not.
                        if (l.url == "http://bold" && fieldObj.title.contains(l.string)) {
                            movementMethod = LinkMovementMethod.getInstance()

                            val finalTextAsString = finalText.toString()
                            // Only the first match of the link string is made bold; later repeats
                            // of it stay plain.
                            val startPos = finalTextAsString.indexOf(l.string)
                            if (startPos != -1) {
                                finalText.setSpan(
                                    CustomTypefaceSpan(
                                        TDFonts.fieldBodyFont().inBold().typeface
                                    ), startPos, startPos + l.string.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        // Show the original text for those fields with specific urls
                        else if (l.url.startsWith("http://gardafen/action/call") || l.url.startsWith(
                                "http://gardafen/action/screen"
                            )
                        ) {
                            movementMethod =
                            AutoSelectLinkMovementMethod.getInstance()
                            // Leaving here skips the final super.setText, so no bold or clickable
                            // spans from earlier links in the loop survive; originalText goes back
                            // in as the displayed text, which drops any helper suffix as well.
                            super.setText(originalText, BufferType.SPANNABLE)
                            return
                        }
                        // If there's only one link then we make it clickable.
                        else if (l.field != null && l.field.params.contains("TDFieldOptionIsLink") && vc != null
                            && fieldObj.links.size == 1) { // Custom clickable span for tappable action
                            movementMethod =
                            LinkTouchMovementMethod()
                            // Specific case when the link text and the link sub-field text are different.
                            finalText = SpannableString(l.string)
                            val linkSpan = object : BoldClickableSpan(0xFF0060FC.toInt())  {
                                override fun onClick(widget: View) {
                                    // Prevent the click from being handled by the movement method in talkback mode since it should be handled by the link menu.
                                    if (!isTappableForTalkback) {
                                        vc!!.openUrl(l.url)
                                    }
                                }
                            }

                            finalText.setSpan(
                                linkSpan,
                                finalText.toString().indexOf(l.string),
                                finalText.toString().indexOf(l.string) + l.string.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                        else if (l.field != null
                            && vc != null
                            && fieldObj.title.contains(l.string)
                        ) { // Custom clickable span for link sub-fields.
                            // To support talkback link menu ability to open the appropriate link, we need to make sure it's clickable and handled by
                            // the movement method.
                            movementMethod = LinkTouchMovementMethod()

                            // Sub-field links keep the label colour, while single-link fields use
                            // the fixed blue above.
                            val linkSpan = object : BoldClickableSpan(viewModel.labelTextColor) {
                                override fun onClick(widget: View) {
                                    // Prevent the click from being handled by the movement method in talkback mode since it should be handled by the link menu.
                                    if (!isTappableForTalkback) {
                                        vc!!.openUrl(l.url)
                                    }
                                }
                            }

                            val startPos = finalText.toString().indexOf(l.string)
                            if (startPos != -1) {
                                finalText.setSpan(
                                    linkSpan,
                                    startPos,
                                    startPos + l.string.length,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                    }
                }
            }
        }

        super.setText(finalText, BufferType.SPANNABLE)
    }

    fun setBold(bold: Boolean) {
        viewModel.isBold = bold
        setAppearance()
    }

    // Accessibility
    fun setFormTextLabelAccessibilityDelegate(field: Field?) {
        ViewCompat.setAccessibilityDelegate(this, FormTextLabelAccessibilityDelegate(this, field))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }

        if (!isTappableField()) {
            // Otherwise the text might inherit taps for its parent.
            return false
        }

        // A field with links uses the default handling so the movement method can deliver span
        // clicks.
        if (tdField != null && tdField!!.links.size > 0) {
            // We don't want to override the touch event for the normal
            // FormTextLabelTextViews.
            return super.onTouchEvent(event)
        }
        else if (tdField != null && tdField?.clickActionListener == null) {
            // Without a click action listener the default touch handling is used.
            return super.onTouchEvent(event)
        }

        val parent = parent
        if (parent is FormTextFieldContainer) {
            return super.onTouchEvent(event)
        }
        else if (parent is FormTextLabelContainer) {
            return super.onTouchEvent(event)
        }
        else if (parent is RelativeLayout) {
            if (parent.id == R.id.gardafen_cell_multiple_relative_layout) {
                return super.onTouchEvent(event)
            }
        }

        // Press and drag show the highlight colour and any other action puts the normal colour
        // back, which gives tap feedback without a background selector.
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            super.setTextColor(
                ColorUtils.getHighlightColor(viewModel.labelTextColor)
            )
        }
        else {
            super.setTextColor(viewModel.labelTextColor)
        }

        if (event.action == MotionEvent.ACTION_UP) {
            // The click runs before the event is passed to the parent, so the field's own action
            // fires first.
            callOnClick()
        }

        // This is a one-off, but we need something to catch taps on the FTLT
        // and delegate to the ContainerView appropriately.
        if (parent is FormTextLabel) {
            parent.onTouchEvent(event, false)
        }
        else if (parent is FooterIconButton) {
            parent.onTouchEvent(event)
        }

        return true
    }

    /* FORM TEXT LABEL - CONTRACT */

    override fun setTextColor(color: Int) {
        // Storing the colour in the view model lets setAppearance and the press highlight restore
        // it later.
        super.setTextColor(color)
        viewModel.labelTextColor = color
    }

    override fun getBottomMargin(): Int {
        return getResources().getDimensionPixelSize(R.dimen.gardafen_text_field_label_bottom_padding)
    }

    // FIELD VALUE HANDLER

    override fun getFieldValue(): String? {
        return null
    }

    override fun setFieldValue(fieldValue: Any) {}
    override fun getField(): Field? {
        return tdField
    }

    /* FIELD PROPERTY AWARE */

    override fun applyProperty(property: FieldProperty): Boolean {
        when (property.type) {
            FieldProperty.Type.TEXT -> {
                val propertyText = property.value
                // setText runs before title is updated; the title change and the new accessibility
                // delegate keep the link checks and the spoken text in step with it.
                setText(propertyText)
                tdField!!.title = propertyText
                setFormTextLabelAccessibilityDelegate(tdField)
                return true
            }
            else -> {}
        }
        return false
    }

    override fun onConfigurationChanged() {
        setAppearance()
    }

    /* I FORM TEXT LABEL - CONDITIONAL FIELD CONTRACT */

    override fun conditionalFieldAction() {
        /* Nothing to do here, for the moment. */
    }

    /* Accessibility */
    override fun onCreateContextMenu(menu: ContextMenu) {
        if (ApiInstance.isTalkbackEnabled()) {
            tdField!!.let { field ->
                if (field.links.size > 0) {
                    // This assumes the view was created with an ActivityBase context; any other
                    // context makes the cast throw.
                    val activity = context as ActivityBase
                    activity.contextMenuOpen = true
                    activity.saveAccessibilityFocusView()
                    menu.clear()

                    val tappableLinks =
                        field.links.filter { it.url != "http://bold" }
                    // When only bold links exist, the menu stays empty, but the "menu open"
                    // announcement is still made.
                    if (tappableLinks.isNotEmpty()) {
                        menu.setHeaderTitle("Links".localized())

                        for (link in tappableLinks) {
                            menu.add(link.string)
                                .setOnMenuItemClickListener {
                                    vc!!.openUrl(link.url)
                                    return@setOnMenuItemClickListener true
                                }
                        }

                        menu.add("Close".localized()).setOnMenuItemClickListener {
                            menu.close()
                            return@setOnMenuItemClickListener true
                        }
                    }
                    announceForAccessibility("Links menu open".localized())
                }
            }
        }
        super.onCreateContextMenu(menu)
    }

    /* I LAYOUT AWARE */

    override fun onDraw(canvas: Canvas) {
        // The layout decoration is drawn both under and over the text, with the text drawn in
        // between.
        layoutAwareDelegate.drawLayoutUnder(canvas)
        super.onDraw(canvas)
        layoutAwareDelegate.drawLayoutOver(canvas)
    }

    override fun applyLayout(layout: Layout, animate: Boolean) {
        layoutAwareDelegate.applyLayout(layout, animate)
    }
}
