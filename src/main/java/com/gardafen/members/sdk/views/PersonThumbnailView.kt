/*
 * Display-only form row that shows an avatar followed by the field's title in a horizontal,
 * vertically centered LinearLayout. The avatar is an image loaded from field.image when that
 * string is not blank. Otherwise it is a circular purple text view showing the title's initials,
 * sized to the icon dimension with a right margin before the title. The value methods carry
 * nothing: getFieldValue returns null and the setter and hooks do nothing. The companion create
 * adds the row and applies field layout params only for ConstraintLayout roots, and init registers
 * the view on its field.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.data.Field
import com.gardafen.members.sdk.data.TDFont
import com.gardafen.members.sdk.ui.UIFactory
import com.gardafen.members.sdk.utils.DimensionUtils
import com.gardafen.members.sdk.utils.FieldValueHandler
import com.gardafen.members.sdk.utils.TDFonts
import com.gardafen.members.sdk.utils.extensions.getInitials
import com.gardafen.members.sdk.utils.imageloader.ImageLoader

class PersonThumbnailView(
    context: Context,
    private val field: Field
) : LinearLayout(context), FieldValueHandler {

    /**
     * Assigned in exactly one branch of init, either the loaded ImageView or the initials text
     * view, so it is set before addView uses it.
     */
    private var personAvatarView: View
    private var titleTdTextView: TDTextView

    override fun getField(): Field {
        return field
    }

    override fun getFieldValue(): Any? {
        return null
    }

    override fun setFieldValue(o: Any?) {
    }

    override fun conditionalFieldAction() {
    }

    override fun getBottomMargin(): Int {
        return 0
    }

    override fun onConfigurationChanged() {
    }

    companion object {
        const val TYPE = "personThumbnail"
        fun create(context: Context, root: ViewGroup, field: Field, index: Int): Boolean {
            val personThumbnailView = PersonThumbnailView(context, field)

            // Add the view
            UIFactory.Helpers.addToRootView(personThumbnailView, root, index)
            // Other roots keep the LinearLayout params and margins set in init.
            if (root is ConstraintLayout) {
                UIFactory.Helpers.applyFieldLayoutParams(context, field)
            }
            return true
        }
    }

    init {
        // Layout params
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val horizontalMargin = DimensionUtils.dpResToPx(context, R.dimen.gardafen_general_horizontal_margin)
        // Sets horizontal margins on both sides and a top margin but no bottom margin, matching
        // getBottomMargin returning 0.
        layoutParams.setMargins(
            horizontalMargin,
            DimensionUtils.dpResToPx(context, R.dimen.gardafen_person_thumbnail_vertical_margin),
            horizontalMargin,
            0
        )
        setLayoutParams(layoutParams)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val avatarImage = field.image
        // A blank string such as "  " falls through to the initials avatar.
        if (avatarImage.isNotBlank()) {
            val imageView = ImageView(context)
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
            ImageLoader.loadImage(
                context as MainActivity,
                avatarImage,
                imageView,
                null,
                false,
                true
            )
            personAvatarView = imageView
        } else {
            val avatarInitialView = TDTextView(context, null)
            avatarInitialView.setBackground(ContextCompat.getDrawable(context, R.drawable.gardafen_bg_circle_purple))
            avatarInitialView.setGravity(Gravity.CENTER)
            avatarInitialView.setText(field.title.getInitials())
            avatarInitialView.setTextColor(Color.WHITE)
            TDFont.setFont(avatarInitialView, TDFonts.regularFont())
            // The initials are hidden from accessibility services, while the row itself is marked
            // important at the end of init and the title carries the same name.
            avatarInitialView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
            personAvatarView = avatarInitialView
        }
        // Avatar View
        val viewSize = DimensionUtils.dpResToPx(context, R.dimen.gardafen_icon_size)
        val avatarLayoutParams = LayoutParams(viewSize, viewSize)
        avatarLayoutParams.setMargins(0, 0, DimensionUtils.dpResToPx(context, R.dimen.gardafen_person_thumbnail_avatar_horizontal_margin), 0)
        personAvatarView.setLayoutParams(avatarLayoutParams)
        addView(personAvatarView)
        // Text view
        titleTdTextView = TDTextView(context, null)
        titleTdTextView.setText(field.title)
        titleTdTextView.setTextColor(Color.BLACK)
        TDFont.setFont(titleTdTextView, TDFonts.regularFont().withMediumBodySize(context))
        addView(titleTdTextView)

        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)

        // Set view to field
        field.view = this
    }
}
