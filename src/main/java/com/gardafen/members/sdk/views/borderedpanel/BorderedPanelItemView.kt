/*
 * A ConstraintLayout row, inflated from a layout resource, that holds a title, a subtitle, a
 * details text, an optional icon and a carrot icon, and exposes a small setter for each. The init
 * block binds the child views and gives them default fonts, a medium body size for the title and a
 * regular body size for the subtitle and the details. Link taps in the details text are routed
 * through the controllerActions passed to the constructor. The carrot icon can be turned by half a
 * turn to show an open or closed state.
 */
package com.gardafen.members.sdk.views.borderedpanel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.setLinks
import com.gardafen.members.sdk.views.TDTextView

/**
 * A view which displays a title, subtitle and details text view
 * and an optional icon state image.
 */
class BorderedPanelItemView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        private val controllerActions: IFieldControllerActions
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * These are bound in init right after inflation, so every setter below relies on the inflated
     * layout providing these ids.
     */
    private val titleTdTextView: TDTextView
    private val subtitleTdTextView: TDTextView
    private val detailsTdTextView: TDTextView
    private val iconImageView: ImageView
    private val carrotIconImageView: ImageView

    /**
     * inflate must run before any findViewById, since it attaches the children to this view.
     */
    init {
        inflate(context, R.layout.gardafen_bordered_panel_item, this)
        titleTdTextView = findViewById(R.id.titleTdTextView)
        subtitleTdTextView = findViewById(R.id.subtitleTdTextView)
        detailsTdTextView = findViewById(R.id.detailsTdTextView)
        iconImageView = findViewById(R.id.iconImageView)
        carrotIconImageView = findViewById(R.id.carrotIconImageView)

        // These are the default fonts, and callers can replace each one later through its set…Font
        // method.
        val mediumFont = TDFonts.regularFont().withMediumBodySize(context)
        setTitleFont(mediumFont)
        val regularFont = TDFonts.regularFont().withRegularBodySize(context)
        setSubtitleFont(regularFont)
        val detailsRegularFont = TDFonts.regularFont().withRegularBodySize(context)
        setDetailsFont(detailsRegularFont)
        // Marks the row as important for accessibility, so it gets its own node.
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    // Title

    fun setTitleVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden title gives up its space, and ConstraintLayout
        // collapses any constraints attached to it.
        titleTdTextView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setTitle(title: String?) {
        titleTdTextView.text = title
    }

    fun setTitleFont(font: TDFont) {
        TDFont.setFont(titleTdTextView, font)
    }

    /**
     * Only the existing params are changed and no layout is requested, so the margin is used on
     * the next layout pass.
     */
    fun setTitleStartMargin(marginInPx: Int) {
        (titleTdTextView.layoutParams as ConstraintLayout.LayoutParams).setMarginStart(marginInPx)
    }

    // Subtitle

    fun setSubtitleVisible(visible: Boolean) {
        subtitleTdTextView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setSubtitle(subtitle: String?) {
        subtitleTdTextView.text = subtitle
    }

    fun setSubtitleFont(font: TDFont) {
        TDFont.setFont(subtitleTdTextView, font)
    }

    fun setSubtitleTextColor(@ColorInt color: Int) {
        subtitleTdTextView.setTextColor(color)
    }

    fun setSubtitleGravity(gravity: Int) {
        subtitleTdTextView.gravity = gravity
    }

    /**
     * ConstraintLayout uses this fraction only for a match-constraint width in percent mode, e.g.
     * 0.4 gives 40% of the parent. Reassigning the params and requesting layout makes the change
     * take effect at once.
     */
    fun setSubtitleRelativeWidth(percentage: Float) {
        (subtitleTdTextView.layoutParams as ConstraintLayout.LayoutParams).apply {
            matchConstraintPercentWidth = percentage
            subtitleTdTextView.layoutParams = this
            subtitleTdTextView.invalidate()
            subtitleTdTextView.requestLayout()
        }
    }

    fun setSubtitleStartMargin(marginInPx: Int) {
        (subtitleTdTextView.layoutParams as ConstraintLayout.LayoutParams).setMarginStart(marginInPx)
    }

    // Details

    fun setDetailsVisible(visible: Boolean) {
        // GONE is used here as well, so the details text takes up no space when hidden.
        detailsTdTextView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setDetails(details: String?) {
        detailsTdTextView.text = details
    }

    fun setDetailsFont(font: TDFont) {
        TDFont.setFont(detailsTdTextView, font)
    }

    fun setDetailsTextColor(@ColorInt color: Int) {
        detailsTdTextView.setTextColor(color)
    }

    fun setDetailsGravity(gravity: Int) {
        detailsTdTextView.gravity = gravity
    }

    fun setDetailsLinks(links: List<Link>) {
        // Links are attached by the setLinks extension, which is handed the controller actions
        // this row was built with.
        detailsTdTextView.setLinks(links, controllerActions = controllerActions)
    }

    // Icon

    fun setIconVisible(visible: Boolean) {
        iconImageView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setIconFromResourceName(resourceName: String) {
        // The drawable is looked up by name in the app's own package at run time.
        val resource = resources.getIdentifier(
                resourceName,
                "drawable",
                context.packageName
        )
        // Resource may be 0; if no resource was found
        if (resource != 0) {
            iconImageView.setImageResource(resource)
        }
    }

    fun setIconWidth(widthInDp: Int) {
        // The dp width is converted to pixels and set on the params in place, and no layout is
        // requested here.
        iconImageView.layoutParams.width = DimensionUtils.dpToPx(context, widthInDp.toFloat())
    }

    fun setIconColorFilter(color: Int) {
        // Tints the icon with one color, so it does not change which drawable is shown.
        iconImageView.setColorFilter(color)
    }

    // Carrot icon

    fun getCarrotIconView(): View = carrotIconImageView

    fun setCarrotIconVisible(visible: Boolean) {
        carrotIconImageView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setCarrotIconColorFilter(color: Int) {
        carrotIconImageView.setColorFilter(color)
    }

    fun rotateCarrotIcon() {
        // Flip the carrot icon by half a turn
        carrotIconImageView.rotation = (carrotIconImageView.rotation + 180) % 360
    }
}
