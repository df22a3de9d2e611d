/*
 * Equal-width image tile for a photo picker row that starts as a tinted upload icon and switches
 * to a cropped preview once a bitmap is set. Its rounded chip background also serves as the clip
 * outline, and isErrorStatus swaps between the default and error backgrounds. setImageBitmap and
 * resetPreviewPhoto move the view between its two states and keep isPreviewImageSet in sync.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.utils.ColorUtils
import com.gardafen.members.sdk.utils.accessibility.PhotoPickerAccessibilityDelegate
import com.gardafen.ui.NumberUtils

@SuppressLint("ViewConstructor")
class PhotoPickerImageView(
    context: Context,
    hasRightMargin: Boolean,
    position: Int,
    total: Int
) : AppCompatImageView(context) {

    companion object {
        private val CORNER_RADIUS: Float = NumberUtils.dpToPx(4f)
    }

    private val defaultBackgroundDrawable: GradientDrawable =
        ColorUtils.createChipBackgroundDrawable(CORNER_RADIUS)
    private val errorBackgroundDrawable: GradientDrawable =
        ColorUtils.createChipBackgroundDrawable(CORNER_RADIUS, true)
    private val iconColorStateList: ColorStateList =
        ColorUtils.createChipContentColorStateList()
    private val foregroundDrawable by lazy {
        // Only needed once a preview image is set
        ColorUtils.createForegroundDrawable()
    }


    var isErrorStatus: Boolean = false
        set(isError) {
            field = isError
            background = if (isError) errorBackgroundDrawable else defaultBackgroundDrawable
        }


    var isPreviewImageSet = false

    init {
        // A width of 0 with weight 1 shares the row's width equally among tiles, and
        // hasRightMargin adds a 16dp gap after this tile.
        layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            weight = 1f
            if (hasRightMargin) {
                rightMargin = NumberUtils.dpToPx(16)
            }
        }
        background = defaultBackgroundDrawable
        // Clips the content, including the preview photo, to the background's rounded outline.
        clipToOutline = true
        // Puts the view in its initial icon state, and isPreviewImageSet stays false until a
        // bitmap arrives.
        resetPreviewPhoto()
        ViewCompat.setAccessibilityDelegate(this, PhotoPickerAccessibilityDelegate(this, position, total))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = measuredWidth
        // Height follows the measured width at a fixed ratio
        val height = width * 0.72380954f
        setMeasuredDimension(width, height.toInt())
    }

    // Shows the bitmap as a preview photo
    override fun setImageBitmap(bm: Bitmap) {
        scaleType = ScaleType.CENTER_CROP
        super.setImageBitmap(bm)
        // Setting a photo clears any error background, and the first call creates the lazy
        // foreground.
        isErrorStatus = false
        foreground = foregroundDrawable
        imageTintList = null
        isPreviewImageSet = true
    }

    fun resetPreviewPhoto() {
        setImageResource(R.drawable.ic_pulse_upload)
        foreground = null
        imageTintList = iconColorStateList
        scaleType = ScaleType.CENTER_INSIDE
        isPreviewImageSet = false
    }
}
