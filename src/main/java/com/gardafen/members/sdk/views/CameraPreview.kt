/*
 * Wraps a CameraPreviewView as a page field that holds no value and ignores conditions and
 * configuration changes. Construction sizes the preview from the field layout and then stores it
 * as field.view. create adds the preview to the page and, for ConstraintLayout pages, then applies
 * the field's layout params. So the view must exist before those helpers run.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.extensions.pxValueOrNull
import com.gardafen.videocallui.internal.CameraPreviewView

internal class CameraPreview(
    context: Context,
    private val field: Field,
) : FieldValueHandler {
    override fun getField(): Field = field

    private val cameraPreviewView = CameraPreviewView(context)

    override fun conditionalFieldAction() {
        // Conditional show rules are not supported for camera previews.
    }

    override fun onConfigurationChanged() {
        // Camera previews ignore configuration changes.
    }

    /**
     * Always null, and setFieldValue ignores its argument, so there is no value to save or
     * restore.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {
            // Camera previews do not have a value.
        }

    override fun getBottomMargin(): Int = 0

    init {
        configureLayout()
        field.view = cameraPreviewView
    }

    private fun configureLayout() {
        var width = field.layout?.width?.pxValueOrNull()
        var height = field.layout?.height?.pxValueOrNull()
        // With neither dimension set, the default layout params are kept; otherwise only the given
        // sizes are overwritten, e.g. a width of 200px with no height changes the width alone.
        if (width == null && height == null) return // Do nothing.

        with(cameraPreviewView as View) {
            val lp = layoutParams as FrameLayout.LayoutParams
            width?.let { lp.width = it }
            height?.let { lp.height = it }
            layoutParams = lp
        }
    }

    companion object {
        const val TYPE = "cameraPreview"

        fun create(
            context: Context,
            pageLayout: ViewGroup,
            field: Field,
            fieldPosition: Int,
        ): Boolean {
            val cameraPreview = CameraPreview(context, field)
            // The helper's Boolean is returned unchanged after the optional constraint step.
            var viewAdded = UIFactory.Helpers.addFieldWithParams(
                context,
                pageLayout,
                fieldPosition,
                cameraPreview.cameraPreviewView,
                field
            )

            // Constraint params are applied after insertion, once the view is already in the page.
            if (pageLayout is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return viewAdded
        }
    }
}
