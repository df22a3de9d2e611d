/*
 * Shows a form field's image, loaded either from an http or https URL through the image loader or
 * from a named app resource, and sizes and places it from the field's options. The companion
 * create builds the view and attaches it to a root view. Construction stores the view on the
 * field, wires clicks, applies inner padding and then runs configureImage. Later updates arrive
 * through applyProperty, which can swap the image or change the tint.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import com.gardafen.members.sdk.ApiInstance
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.field.FieldProperty
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.extensions.FieldActionEventUtil
import com.gardafen.members.sdk.utils.extensions.ViewUtils
import com.gardafen.members.sdk.utils.field.IFieldPropertyAware
import com.gardafen.members.sdk.utils.imageloader.ImageLoader
import kotlin.math.roundToInt

@SuppressLint("AppCompatCustomView", "ViewConstructor")
class TDImage(
    context: Context,
    private val tdField: Field,
    private val controller: BaseViewController):
    ImageView(context), FieldValueHandler, IFieldPropertyAware {

    companion object {
        const val TYPE = "image"

        // Creates the image view and adds it to the root view
        fun create(
            context: Context,
            root: ViewGroup,
            field: Field,
            index: Int,
            controller: BaseViewController): Boolean {
            val view = TDImage(context, field, controller)
            UIFactory.Helpers.addToRootView(view, root, index)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            // Always reports success, even when the image source could not be resolved.
            return true
        }
    }

    init {
        tdField.view = this

        // A click listener is set only when the field has an action or action event states; the
        // listener itself is looked up on each click, so a null one does nothing.
        if (tdField.action != null || FieldActionEventUtil.getActionEventStates(tdField) != null) {
            setOnClickListener { tdField.clickActionListener?.onFieldClicked(tdField) }
        }
        tdField.layout?.innerPadding?.let { ViewUtils.setPadding(this, it)}

        configureImage()
    }

    private fun configureImage() {
        // When the source resolves to neither a URL nor a resource, the method stops here, so no
        // scale type, margins, size, accessibility settings or tint are applied.
        if (!setImage(tdField.image)) {
            return
        }

        // If both options are present, left wins because it is checked first.
        tdField.params?.let { params ->
            if (params.contains("TDFieldOptionLeft")) {
                scaleType = ScaleType.FIT_START
            } else if (params.contains("TDFieldOptionRight")) {
                scaleType = ScaleType.FIT_END
            }
        }

        // Runs after the left and right checks, so edge to edge replaces their scale type and also
        // drops the side margins to zero.
        val hMargin = if (tdField.params.contains("TDFieldOptionEdgeToEdge")) {
            scaleType = ScaleType.FIT_XY
            adjustViewBounds = true
            0
        } else {
            this.context.resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)
        }
        var width = ViewGroup.LayoutParams.MATCH_PARENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        // The parsed size is in density-independent units; for example, 100 by 50 at density 2.0
        // gives 200 by 100 pixels. If parsing yields null, the view keeps full width and wrapped
        // height.
        if (tdField.text.isNotEmpty()) {
            Misc.parseImageSize(tdField.text)?.let {
                width = (it.width() * ApiInstance.density).roundToInt()
                height = (it.height() * ApiInstance.density).roundToInt()
            }
        }
        val imagePadding = LinearLayout.LayoutParams(width,height)
        imagePadding.gravity = Gravity.CENTER_HORIZONTAL
        imagePadding.rightMargin = hMargin
        imagePadding.leftMargin = hMargin
        layoutParams = imagePadding

        // Accessibility settings are left untouched while automated testing is on.
        if (!ApiInstance.isAutomatedTesting) {
            if (tdField.accessibilityLabel != null) {
                contentDescription = tdField.accessibilityLabel
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            } else {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        }
        if (tdField.color.isNotEmpty()) {
            setColorFilter(ColorUtils.colorForColorString(context, tdField.color))
        }
    }

    private fun setImage(imageSource: String?): Boolean {
        // A null source fails both URL checks and is passed to the resource lookup instead. A URL
        // counts as success right away, before the load finishes.
        if (URLUtil.isHttpUrl(imageSource) || URLUtil.isHttpsUrl(imageSource)) {
            loadUrlImage(imageSource ?: "")
        } else {
            val resId = Misc.getImageResourceId(this.context, imageSource)
            // A resource id of 0 means no matching resource was found.
            if (resId != 0) {
                setImageResource(resId)
            } else {
                return false
            }
        }

        return true
    }

    override fun onDraw(canvas: Canvas) {
        // Mirrors the canvas around the view's horizontal centre before the image is drawn, so the
        // whole picture appears flipped.
        if (tdField?.params?.contains("TDFieldOptionImageFlipHorizontally") == true)
        {
            canvas.scale(-1f, 1f, width/2f, height/2f)
        }

        super.onDraw(canvas)
    }

    private fun loadUrlImage(imageUrl: String) {
        // Inside apply, this is the controller's activity, which serves as the loader's context,
        // while this@TDImage is the view that receives the image.
        controller.mainAct.apply {
            ImageLoader.loadImage(this, imageUrl, this@TDImage, null, false)
        }
    }

    override fun onConfigurationChanged() {}
    override fun getBottomMargin(): Int { return 0 }
    override fun conditionalFieldAction() {}
    override fun getField(): Field { return tdField }
    /**
     * An image field holds no value, so setting it does nothing and reading it gives null.
     */
    override fun setFieldValue(o: Any?) { }
    override fun getFieldValue(): Nothing? {
        return null
    }

    override fun applyProperty(property: FieldProperty): Boolean {
        when (property.type) {
            // Reports the property as handled even when the new source cannot be resolved.
            FieldProperty.Type.IMAGE -> {
                setImage(property.value)
                return true
            }
            FieldProperty.Type.TINT_COLOR -> {
                // A null or blank colour leaves the current tint unchanged, yet the property still
                // counts as handled.
                property.value?.takeUnless { it.isBlank() }?.let {
                    setColorFilter(ColorUtils.colorForColorString(context, it))
                }
                return true
            }
            else -> {
                // NO-OP
            }
        }
        return false
    }
}
