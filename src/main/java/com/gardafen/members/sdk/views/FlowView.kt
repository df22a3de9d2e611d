package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.Container
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.ui.UIFactory.Helpers
import com.gardafen.members.sdk.utils.fieldDataObject
import com.gardafen.members.sdk.utils.StringRepresentable
import com.gardafen.members.sdk.utils.enum_.EnumFactory
import com.gardafen.members.sdk.utils.json.JsonDeserializableContainer
import com.gardafen.ui.NumberUtils
import org.json.JSONObject

/**
 * A [view][Flow] class allowing to layout related fields
 * like <name/><lastname/>
 * <s-a/><s-b/>
 * <num.phone/>
 * <num.fax/>
 */
@SuppressLint("ViewConstructor")
class FlowView(
    context: Context,
    private val rootView: ConstraintLayout,
    private val field: Field,
    private val uiFactory: UIFactory
) : Flow(context) {

    init {
        with(field) {
            // Generate the view for container so that we can access it later on the container fields
            view = this@FlowView
        }

        // Layout is set before the referenced ids so the flow's style, gaps and wrap mode are in
        // place when the child views are attached to it.
        initLayout()
        // Referenced ids follow container field order, which is the order the flow lays them out;
        // a field with no container fields gives an empty flow.
        setReferencedIds(createFlowViews().toIntArray())
    }

    /**
     * Populate default layout params
     */
    private fun initLayout() {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_CONSTRAINT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
        }

        setHorizontalStyle(getFlowStyle().value)
        getItemSpacing(HORIZONTAL_SPACING_KEY)?.let { horizontalSpacing ->
            setHorizontalGap(horizontalSpacing)
        }
        getItemSpacing(VERTICAL_SPACING_KEY)?.let { verticalSpacing ->
            setVerticalGap(verticalSpacing)
        }
        // WRAP_CHAIN moves items that do not fit to the next row and chains each row on its own,
        // so the style applies per row.
        setWrapMode(WRAP_CHAIN)
        // With zero bias a packed row starts at the left edge instead of being centred.
        setHorizontalBias(0F)
    }

    /**
     * Read the flow styling attributes from the server
     * @return the [FlowStyle]
     */
    private fun getFlowStyle(): FlowStyle {
        val itemData = field.fieldDataObject(FLOW_STYLE_KEY)

        // If there is a separate child item for the style extract the JSON representation,
        // otherwise get it directly as a String
        val name = when (itemData) {
            is JSONObject -> JsonDeserializableContainer.deserialize<String>(itemData)
            else -> itemData as? String
        }
        // A missing, non-string or unknown style name falls back to SPREAD_INSIDE, so the outer
        // items sit at the row edges.
        return name?.let { FlowStyle.fromStringOrNull(it) } ?: FlowStyle.SPREAD_INSIDE
    }

    /**
     * Read the flow item spacing from the server for a given item
     * @param key the name of the item representing the spacing
     * @return the horizontal or vertical spacing or null if none
     */
    private fun getItemSpacing(key: String): Int? {
        val itemData = field.fieldDataObject(key)

        // If there is a separate child item for the spacing extract the JSON representation,
        // otherwise get it directly as a int
        val spacing = when (itemData) {
            is JSONObject -> JsonDeserializableContainer.deserialize<Int>(itemData)
            else -> itemData as? Int
        }
        // Server spacing is in dp and is converted to pixels; a missing or non-integer value
        // returns null and leaves the flow's default gap alone.
        return spacing?.let { NumberUtils.dpToPx(spacing) }
    }

    /**
     * Generate a view for each field contained into the container item
     * @return A list containing the generated view ids
     */
    private fun createFlowViews(): List<Int> {

        val containerFields = field.fieldLayouts.flatMap { fieldLayout ->
            fieldLayout.containerFields
        }

        // Each child is created inside rootView rather than inside the flow, since a Flow only
        // positions sibling views it references by id.
        return containerFields.map { createFlowView(it) }
    }

    @IdRes
    private fun createFlowView(field: Field): Int {
        uiFactory.createFieldView(rootView, -1, field)
        val viewID = field.view.id

        // For proper display inside the flow, the width must be set to WRAP_CONTENT
        val container = field.view
        // The cast assumes the factory gave the child ConstraintLayout params, which holds because
        // rootView is a ConstraintLayout; other params would throw here.
        val layoutParams = (container.layoutParams as LayoutParams)
        // A MATCH_CONSTRAINT width would stretch each child to the full row and stop WRAP_CHAIN
        // from putting several fields on one line.
        layoutParams.width = LayoutParams.WRAP_CONTENT
        container.layoutParams = layoutParams

        return viewID
    }

    /**
     * Enum for container horizontal styles
     */
    enum class FlowStyle(override val string: String, val value: Int) : StringRepresentable {
        /**
         * Items packed together
         */
        PACKED("packed", CHAIN_PACKED),

        /**
         * Items spread out, the outer ones at the edges
         */
        SPREAD_INSIDE("spread_inside", CHAIN_SPREAD_INSIDE);

        companion object Factory : EnumFactory<FlowStyle>(FlowStyle::class)
    }

    companion object {
        const val TYPE = "flow"
        private const val FLOW_STYLE_KEY = "flow_style"
        private const val HORIZONTAL_SPACING_KEY = "horizontal_spacing"
        private const val VERTICAL_SPACING_KEY = "vertical_spacing"

        fun create(
            context: ActivityBase,
            root: ViewGroup,
            field: Field,
            insertAfterIndex: Int,
            uiFactory: UIFactory
        ): Boolean {
            // A Container root is used as is; any other root gets a new Container added at
            // insertAfterIndex, so the flow and its children always share one ConstraintLayout.
            val containerLayout = if (root !is Container) {
                Container(context, field).also {
                    // Anchoring container to be able to provide anchor
                    // to the containing fields's view constraints
                    Helpers.addToRootView(it, root, insertAfterIndex)
                }
            } else {
                root
            }

            FlowView(context, containerLayout, field, uiFactory).also {
                // Anchoring container to be able to provide anchor
                // to the containing fields's view constraints
                Helpers.addToRootView(it, containerLayout, -1)
                Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }
}
