/*
 * Shows one image for a form field: it loads a drawable named by the field, sizes itself from the
 * field's settings, and can show a captured photo later on. The init block fixes the scale type
 * and layout params before the view is ever laid out. An explicit "image_size" in the field's
 * action data gives a fixed size in dp; otherwise the view fills the width and wraps its content.
 * onMeasure then sets the height from the measured width. setPhoto waits until layout has
 * finished, because PhotoHandler needs measuredWidth. The view reports no value, and its value and
 * configuration hooks do nothing.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.Photo
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.Logger
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.utils.PhotoHandler
import com.gardafen.members.sdk.utils.extensions.ViewUtils
import com.gardafen.ui.NumberUtils
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
class FormImagePreview(context: Context, private val field: Field) : AppCompatImageView(context), FieldValueHandler {
    override fun getField(): Field = field

    private var previewImage: String? = null
    private var previewImageUri: Uri? = null

    init {
        field.view = this
        scaleType = ImageView.ScaleType.CENTER_CROP
        val resId = Misc.getImageResourceId(context, field.image)
        if (resId != 0) {
            setImageResource(resId)
        }

        val sizePair = getImageSize(field)
        val lp = if (sizePair != null) {
            val (imageWidth, imageHeight) = sizePair
            // An explicit size replaces the CENTER_CROP set above, so the whole image fits inside
            // the fixed box instead of being cropped.
            scaleType = ImageView.ScaleType.FIT_CENTER
            LinearLayout.LayoutParams(
                NumberUtils.dpToPx(imageWidth).roundToInt(),
                NumberUtils.dpToPx(imageHeight).roundToInt()
            )
        } else {
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        var leftMargin = resources.getDimensionPixelSize(R.dimen.gardafen_general_horizontal_margin)

        var rightMargin = leftMargin
        // Footer fields drop the shared horizontal margin but keep their own left and right
        // padding.
        if(field.isFooter){
            leftMargin = 0
            rightMargin = 0
        }
        // Each margin is the field's padding converted from dp, plus the side margin; the top gets
        // a fixed extra 10dp.
        lp.setMargins(
            NumberUtils.dpToPx(field.padding.left).roundToInt() + leftMargin,
            NumberUtils.dpToPx(field.padding.top).roundToInt() + NumberUtils.dpToPx(10),
            NumberUtils.dpToPx(field.padding.right).roundToInt() + rightMargin,
            NumberUtils.dpToPx(field.padding.bottom).roundToInt()
        )
        layoutParams = lp

        field.layout?.let { ViewUtils.setCornerRadius(this, it) }

        val hint = field.accessibilityLabel?.takeIf { it.isNotEmpty() }
        if (hint != null) {
            contentDescription = hint
        }
    }

    override fun conditionalFieldAction() {}
    override fun getBottomMargin(): Int {
        return resources.getDimensionPixelSize(R.dimen.gardafen_image_bottom_padding)
    }

    override fun onConfigurationChanged() {
    }

    override fun getFieldValue(): Any? {
        return null
    }

    override fun setFieldValue(value: Any) {
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth
        val ratio = field.layout?.aspectRatio
        if (ratio == null) {
            // With no aspect ratio the view is square, so a 300px width gives a 300px height.
            setMeasuredDimension(width, width)
        }else{
            // Height is width divided by ratio, so a 300px width with ratio 1.5 gives 200px.
            val height = (width / ratio).roundToInt()
            setMeasuredDimension(width, height)
        }
    }

    fun setPhoto(photo: Photo) {
        previewImageUri = photo.uri
        previewImage = photo.pathTo

        // setImage reads measuredWidth, so it runs at once only after a finished layout with none
        // pending. Otherwise a one-shot listener removes itself before loading, so later layout
        // changes do not reload the photo.
        if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
            setImage()
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    setImage()
                }
            })
        }
    }

    private fun setImage() {
        PhotoHandler.setPreviewImage(context, measuredWidth, this, previewImageUri, previewImage)
    }

    companion object {
        const val TYPE = "formImage"

        /**
         * Adds the view at the given position, applies the field's layout params and always
         * returns true.
         */
        fun create(context: Context, root: ViewGroup, field: Field, position: Int): Boolean {
            val view = FormImagePreview(context, field)
            UIFactory.Helpers.addToRootView(view, root, position)
            UIFactory.Helpers.applyFieldLayoutParams(context, field)
            return true
        }
    }

    private fun getImageSize(field: Field): Pair<Float, Float>? {
        // Returns null when there is no action data, no "image_size" key or a blank value, because
        // optString gives an empty string for a missing key.
        val sizeStr = field.action?.data?.optString("image_size")?.takeIf { it.isNotBlank() } ?: return null

        return try {
            // Handles String like: "{135,120}" or "135,120"
            val trimmed = sizeStr.replace("[{}]".toRegex(), "")
            val parts = trimmed.split(",").map { it.toFloat() }

            // Extra numbers are ignored. A single number such as "135" throws an index error,
            // which the catch turns into null, as it does for non-numeric text.
            parts[0] to parts[1]
        } catch (e: Exception) {
            Logger.TDLogE(this, " error parsing image_size: $sizeStr | ${e.message}")
            null
        }
    }
}
