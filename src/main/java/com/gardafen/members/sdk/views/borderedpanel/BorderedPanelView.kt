/*
 * Builds a form field that draws a rounded, stroked panel and fills it with rows of title,
 * subtitle, details and icon, or with colored divider strips, all described by the field's parsed
 * data. The constructor does all the work. It reads the panel options from the field's params,
 * adds the children in data order, registers header rows, applies the initial collapsed state once
 * every child exists, and finally stores itself on the field. In a collapsible panel, clicking a
 * header animates the parent and flips the visibility of each non-header child through
 * configureItemsVisibility. The field holds no value, and the companion's create builds the view
 * and inserts it into a root.
 */
package com.gardafen.members.sdk.views.borderedpanel

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.transition.AutoTransition
import android.transition.ChangeTransform
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.BorderedPanelData
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.BorderedPanelDataParser
import com.gardafen.members.sdk.utils.colorForColorString
import com.gardafen.members.sdk.utils.dpResToPx
import com.gardafen.members.sdk.utils.dpToPx
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.setPadding
import com.gardafen.members.sdk.views.Padding

class BorderedPanelView: LinearLayout, FieldValueHandler {

    private val field: Field

    override fun getField(): Field = field
    /**
     * No extra bottom spacing is requested, because the panel's own layout params already set a
     * zero bottom margin.
     */
    override fun getBottomMargin(): Int = 0

    private val controllerActions: IFieldControllerActions

    /**
     * Rows registered as collapse headers. configureItemsVisibility skips these views, so headers
     * stay visible while the rest of the panel collapses.
     */
    private val headerItemViews = mutableListOf<View>()

    /**
     * The panel is display-only: it reports no value and ignores any value set on it.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    constructor(context: Context, field: Field, controllerActions: IFieldControllerActions) : super(context) {
        this.field = field
        this.controllerActions = controllerActions

        // Full width, height wrapping the children, with the same horizontal margin on both sides,
        // the vertical margin on top only, and a bottom margin of zero.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).also {
            val horizontalMargin = context.dpResToPx(R.dimen.gardafen_general_horizontal_margin)
            val verticalMargin = context.dpResToPx(R.dimen.gardafen_bordered_panel_vertical_margin)
            it.setMargins(horizontalMargin, verticalMargin, horizontalMargin, 0)
        }

        orientation = VERTICAL

        val panelData = BorderedPanelDataParser.parseData(field.data)

        background = GradientDrawable().apply {

            // The stroke width is the data's borderWidth converted from dp, or the default
            // dimension when that is absent. Both branches fall back to black when borderColor is
            // null, but a blank borderColor still goes through colorForColorString here.
            panelData.borderWidth?.let {
                setStroke(context.dpToPx(it), panelData.borderColor?.let { color ->
                    context.colorForColorString(color)
                } ?: Color.BLACK)
            } ?: setStroke(context.dpResToPx(R.dimen.gardafen_bordered_panel_default_border_width),
                panelData.borderColor?.let { color ->
                    context.colorForColorString(color)
                } ?: Color.BLACK)

            // The corner radius comes from the data in dp, or from the shared corner dimension
            // when the data has none.
            cornerRadius = panelData.cornerRadius?.let {
                context.dpToPx(it).toFloat()
            } ?: context.dpResToPx(R.dimen.gardafen_border_corner_radius).toFloat()

            // A fill color is set only when the data supplies one; otherwise the drawable keeps
            // its default fill.
            panelData.color?.let {
                setColor(context.colorForColorString(it))
            }
        }

        // The options are matched by exact string; with notCollapsed set, a collapsible panel
        // starts expanded.
        val params: ArrayList<String> = field.params
        val collapsible = params.contains("TDFieldOptionCollapsible")
        val notCollapsed = params.contains("TDFieldOptionNotCollapsed")

        // A null item list leaves the panel empty. Item types other than ITEM and DIVIDER are
        // dropped by the empty else branch.
        panelData.items?.forEach { item ->

            val padding = item.padding?.let { Padding(it) }

            when (item.type) {
                BorderedPanelData.BorderedPanelItemType.ITEM.value -> {
                    val v = BorderedPanelItemView(context, controllerActions = controllerActions).apply {

                        val title = item.title
                        if (title != null) {
                            setTitle(title.text)

                            // A bold title also gets the medium body size, while a bold subtitle
                            // or details line only switches to the medium font.
                            title.params?.let { params ->
                                if (params.contains(TYPEFACE_BOLD))
                                    setTitleFont(TDFonts.mediumFont().withMediumBodySize(context))
                            }

                        } else {
                            setTitleVisible(false)
                        }

                        val subtitle = item.subtitle
                        if (subtitle != null) {
                            setSubtitle(subtitle.text)

                            subtitle.params?.let { params ->
                                if (params.contains(TYPEFACE_BOLD))
                                    setSubtitleFont(TDFonts.mediumFont())
                            }

                            // A blank alignment keeps the current gravity, and an unrecognised
                            // value maps to START through getGravity.
                            subtitle.textAlignment?.let { align ->
                                if (align.isNotBlank())
                                    setSubtitleGravity(getGravity(align))
                            }

                            // ifBlank turns a blank color into null, and the plain let still runs
                            // on null. Null and blank therefore both end up with the gray text
                            // color resource.
                            subtitle.textColor?.ifBlank { null }.let {
                                setSubtitleTextColor(if (!it.isNullOrBlank())
                                        context.colorForColorString(it)
                                    else
                                        ContextCompat.getColor(context, R.color.bordered_panel_gray_text_color))
                            }

                            subtitle.relativeWidth?.let {
                                setSubtitleRelativeWidth(it.toFloat())
                            }
                        } else {
                            setSubtitleVisible(false)
                        }

                        val details = item.details
                        if (details != null) {
                            setDetails(details.text)

                            details.params?.let { params ->
                                if (params.contains(TYPEFACE_BOLD))
                                    setDetailsFont(TDFonts.mediumFont())
                            }

                            details.textAlignment?.let { align ->
                                if (align.isNotBlank())
                                    setDetailsGravity(getGravity(align))
                            }

                            // The same rule as the subtitle applies: a null or blank color gives
                            // the gray resource color.
                            details.textColor?.ifBlank { null }.let {
                                setDetailsTextColor(if (!it.isNullOrBlank())
                                        context.colorForColorString(it)
                                    else
                                        ContextCompat.getColor(context, R.color.bordered_panel_gray_text_color))
                            }

                            // Links are applied only when the list has entries, so an empty list
                            // leaves the details without links.
                            details.links?.let { links ->
                                if (links.isNotEmpty()) {
                                    setDetailsLinks(links)
                                }
                            }

                        } else {
                            setDetailsVisible(false)
                        }

                        val icon = item.icon
                        if (icon != null) {
                            icon.name?.let {
                                setIconFromResourceName(it)
                            }

                            // Only plain integer strings are used: "24" sets a width of 24, while
                            // "24dp" or "" is ignored.
                            icon.width?.let { width ->
                                if (width.toIntOrNull() != null) {
                                    setIconWidth(width.toInt())
                                }
                            }

                            icon.color?.let { color ->
                                if (color.isNotBlank()) {
                                    setIconColorFilter(context.colorForColorString(color))
                                }
                            }

                            // With an icon present, the item's left padding also becomes the start
                            // margin of the title and subtitle. For example, left = 16 passes
                            // dpToPx(16) to both.
                            padding?.let {
                                val pixelsLeft = context.dpToPx(it.left)
                                setTitleStartMargin(pixelsLeft)
                                setSubtitleStartMargin(pixelsLeft)
                            }

                        } else {
                            setIconVisible(false)
                        }

                        // The whole padding is applied to the row itself, whether or not it has an
                        // icon.
                        padding?.let {
                            setPadding(it)
                        }

                        // A row becomes a header only when the panel is collapsible and isHeader
                        // is exactly true; a null value counts as false.
                        if (collapsible && item.isHeader == true) {
                            headerItemViews.add(this)
                            setCarrotIconVisible(true)
                            setCarrotIconColorFilter(ContextCompat.getColor(context, R.color.brandPurpleColor))
                            // This pairs with the initial hide after the loop: with both options
                            // set, the caret starts rotated while the non-header items start
                            // shown.
                            if (notCollapsed) {
                                rotateCarrotIcon()
                            }
                            setOnClickListener {
                                // The transition starts on the parent before the caret rotates and
                                // the items change. This lets the panel's resize and the movement
                                // of the sibling fields animate. The ChangeTransform targets only
                                // the caret view, so its rotation eases in over the same duration.
                                TransitionManager.beginDelayedTransition(this@BorderedPanelView.parent as ViewGroup,
                                    TransitionSet().apply {
                                        addTransition(AutoTransition().apply {
                                            duration = TRANSITION_DURATION
                                        })
                                    }.addTransition(ChangeTransform().apply {
                                        duration = TRANSITION_DURATION
                                        interpolator = AccelerateInterpolator()
                                        addTarget(getCarrotIconView())
                                    })
                                )
                                rotateCarrotIcon()
                                // Every header shares this toggle. A click on any header flips all
                                // non-header children, not only the rows that follow it.
                                configureItemsVisibility(true)
                            }
                        }
                    }
                    addView(v)
                }
                BorderedPanelData.BorderedPanelItemType.DIVIDER.value -> {
                    addView(View(context).also {
                        // The divider height is the item's height in dp, or the default divider
                        // dimension.
                        val height = item.height?.let { height ->
                            context.dpToPx(height)
                        } ?: context.dpResToPx(R.dimen.gardafen_bordered_panel_divider_height)
                        val params = ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, height)

                        // The item's padding becomes the divider's outer margins, each converted
                        // from dp.
                        padding?.let {
                            params.setMargins(
                                context.dpToPx(it.left),
                                context.dpToPx(it.top),
                                context.dpToPx(it.right),
                                context.dpToPx(it.bottom))
                        }

                        it.layoutParams = params
                        // Unlike the background stroke, a blank borderColor is treated as missing
                        // here and gives black.
                        it.setBackgroundColor(panelData.borderColor?.ifBlank { null }?.let { color ->
                            context.colorForColorString(color)
                        } ?: Color.BLACK)
                    })
                }
                else -> {}
            }
        }

        // This runs after all children exist, because it walks the children. A collapsible panel
        // starts collapsed unless it is marked not collapsed, and only when at least one header was
        // registered, so a panel without headers is never left with hidden content.
        if (collapsible && !notCollapsed && headerItemViews.isNotEmpty()) {
            configureItemsVisibility(false)
        }

        // Stores the built view on the field so code holding the field can reach it.
        field.view = this
    }

    /**
     * Maps the data's alignment words to gravity; anything other than center, left or right is
     * treated as left (START).
     */
    private fun getGravity(str: String): Int {
        return when(str) {
            ALIGNMENT_CENTER -> Gravity.CENTER
            ALIGNMENT_LEFT -> Gravity.START
            ALIGNMENT_RIGHT -> Gravity.END
            else -> Gravity.START
        }
    }

    /**
     * The panel has no configuration-dependent or conditional behavior, so these callbacks do
     * nothing.
     */
    override fun onConfigurationChanged() {}

    override fun conditionalFieldAction() {}

    // Non-header items are toggled when [toggle] is true, otherwise hidden.
    private fun configureItemsVisibility(toggle: Boolean) {
        // When toggling, each child flips on its own state. For example, an item that is VISIBLE
        // becomes GONE, while a divider that is GONE or INVISIBLE becomes VISIBLE. The children
        // therefore move together only while they share a state.
        children.forEach { child ->
            if (!headerItemViews.contains(child)) {
                child.visibility = if (toggle) {
                    if (child.visibility == View.VISIBLE) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                } else {
                    View.GONE
                }
            }
        }
    }

    companion object {

        private const val ALIGNMENT_CENTER = "center"
        private const val ALIGNMENT_LEFT = "left"
        private const val ALIGNMENT_RIGHT = "right"

        /**
         * A public type key, unlike the private constants around it.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        const val TYPE = "borderedPanel"
        private const val TYPEFACE_BOLD = "bold"

        /**
         * In milliseconds; used by both the AutoTransition and the caret's ChangeTransform.
         */
        private const val TRANSITION_DURATION = 200L

        /**
         * Always returns true after inserting the panel at index in root. The field-specific
         * layout params are applied only when the root is a ConstraintLayout.
         */
        fun create(
            context: Context,
            root: ViewGroup,
            field: Field,
            index: Int,
            controllerActions: IFieldControllerActions
        ): Boolean {
            val v = BorderedPanelView(context, field, controllerActions)

            UIFactory.Helpers.apply {
                addToRootView(v, root, index)
                if (root is ConstraintLayout) {
                    applyFieldLayoutParams(context, field)
                }
            }

            return true
        }
    }
}
