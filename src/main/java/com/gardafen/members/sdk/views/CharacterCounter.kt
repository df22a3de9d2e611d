package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import androidx.appcompat.widget.AppCompatTextView
import com.gardafen.members.sdk.ui.Typography
import com.gardafen.members.sdk.utils.extensions.setTypography

/**
 * CharacterCounter inherits from TextView and is used to count the number of characters in a text field.
 *
 * @property minLength An optional minimum length for the text field.
 * @property maxLength An optional maximum length for the text field.
 */
internal class CharacterCounter(context: Context, private val minLength: Int? = null, private val maxLength: Int?) : AppCompatTextView(context) {

    /**
     * Shows the starting count of 0 right away, so the counter has text before any input.
     */
    init {
        // Initialize the character count display and set the font.
        updateCount()
        setFont()
    }

    /**
     * Updates the character count display based on the provided number of characters.
     *
     * @param characters The number of characters currently entered.
     */
    @SuppressLint("SetTextI18n")
    fun updateCount(characters: Int = 0) {
        // Examples for 5 typed characters: max 10 gives "5/10", min 3 gives "5/3 min", both give
        // "5 characters (3 min | 10 max)", and neither gives empty text.
        val text = when {
            // Only max length provided.
            minLength == null && maxLength != null -> "$characters/$maxLength"

            // Only min length provided.
            minLength != null && maxLength == null -> "$characters/$minLength min"

            // Both min and max length provided.
            minLength != null && maxLength != null -> "$characters characters (${minLength} min | ${maxLength} max)"

            // Default case when neither minLength nor maxLength is provided.
            else -> ""
        }

        // Set the calculated text to the counter view.
        this.text = text
    }


    /**
     * Sets the font and text color for the character counter.
     */
    fun setFont() {
        setTypography(Typography.Body.SMALL)
        // Fixed opaque gray, not taken from the color palette.
        setTextColor(0xFF565757.toInt())
    }

}
