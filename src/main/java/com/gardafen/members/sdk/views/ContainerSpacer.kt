/*
 * A blank view for a field that holds no value and paints only the field's layout through
 * LayoutAwareDelegate. It registers itself as the field's view, draws the layout under and over
 * its own drawing, and tells the delegate to drop size state on every resize. Value, margin,
 * conditional-action and configuration hooks all do nothing or return empty results.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Layout
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.DefaultErrorHandler
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.IErrorHandler
import com.gardafen.members.sdk.utils.layout.ILayoutAware
import com.gardafen.members.sdk.utils.layout.LayoutAwareDelegate

class ContainerSpacer(
    context: Context,

    val tdField: Field,

) : View(context),
    FieldValueHandler,
    ILayoutAware,
    IErrorHandler by DefaultErrorHandler() {

    private val layoutAwareDelegate = LayoutAwareDelegate(this)

    init {
        tdField.view = this
        // The spacer is hidden from accessibility only if there is no click listener at
        // construction. The check is not repeated later.
        if (tdField.clickActionListener == null) {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // The listener is read on each click, so one attached to the field after construction
        // still runs.
        setOnClickListener {
            field.clickActionListener?.onFieldClicked(field)
        }
        // The field's starting layout, if any, goes through the same path as later applyLayout
        // calls.
        tdField.layout?.let { applyLayout(it) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutAwareDelegate.invalidateSize()
    }

    override fun onDraw(canvas: Canvas) {
        // The order matters: the layout's under part is drawn, then the view itself, then the over
        // part on top.
        layoutAwareDelegate.drawLayoutUnder(canvas)
        super.onDraw(canvas)
        layoutAwareDelegate.drawLayoutOver(canvas)
    }

    override fun applyLayout(layout: Layout, animated: Boolean) {
        layoutAwareDelegate.applyLayout(layout, animated)
    }


    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun getBottomMargin(): Int = 0

    override fun getField(): Field = tdField

    override fun conditionalFieldAction() {

    }

    companion object {
        const val TYPE = "containerSpacer"
        fun create(context: Context, root: ViewGroup, field: Field, idx: Int): Boolean {
            // There is no field.view assignment here because the constructor already makes it. The
            // method always returns true.
            val spacer = ContainerSpacer(context, field)
            UIFactory.Helpers.addToRootView(spacer, root, idx)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return true
        }
    }

    override fun onConfigurationChanged() {
    }
}
