/*
 * Shows a progress spinner as a form field that holds no value. Building the view stores it on its
 * field, and create adds it to the root view at the given screen order and then applies the
 * field's layout parameters. Once attached to a window, it sizes itself from a dimension resource
 * and centers itself horizontally when its parent is a LinearLayout.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.IFieldControllerActions
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

/**
 * Progress spinner shown as a form field.
 **/
class Spinner(
    context: Context,
    private val field: Field,
    val controller: IFieldControllerActions
) : ProgressSpinner(context), FieldValueHandler {
    override fun getField(): Field = field


    init {
        // The field keeps a reference to this view from construction onward.
        field.view = this
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Width and height come from the same dimension, so the spinner is square; layoutParams
        // must be non-null by attach time.
        layoutParams.width = sizePx(context)
        layoutParams.height = sizePx(context)
        UIFactory.Helpers.applyFieldLayoutParams(context, field)

        (layoutParams as? LinearLayout.LayoutParams)?.gravity = Gravity.CENTER_HORIZONTAL
    }

    override fun onConfigurationChanged() {}

    /**
     * Incoming values are ignored and the getter returns null, so this field adds no form data.
     */
    override fun setFieldValue(value: Any?) {}

    override fun getFieldValue(): Any? {
        return null
    }

    override fun conditionalFieldAction() {}

    override fun getBottomMargin(): Int = 0

    companion object {

        fun create(
            context: Context,
            root: ViewGroup,
            field: Field,
            screenOrder: Int,
            controllerActions: IFieldControllerActions
        ): Boolean {

            val spinner = Spinner(context, field, controllerActions)

            with(UIFactory.Helpers) {
                addToRootView(spinner, root, screenOrder)
                applyFieldLayoutParams(context, field)
            }

            // Always reports success.
            return true
        }

        fun sizePx(context: Context) = context.resources.getDimensionPixelSize(R.dimen.gardafen_general_spinner_size)

        var TYPE: String = "spinner"
    }
}
